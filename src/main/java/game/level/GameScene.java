/*
 * Runs an endless scrolling level in which a player ship dodges rows of enemy sprites while
 * pickups raise or lower a shared speed factor, and that factor sets enemy speed and wave spacing.
 * loadWave builds each wave through createSprite, setupEnemy and setupSpeedPickup. The scene is
 * also the player's Behavior and Effect: update turns stick input into the ship's motion, and
 * paint draws the ship through an Animation with a short shake after a hit. writeState and
 * readState move the level state in one fixed field order, with sprite references stored as ids.
 * Game over is raised when the player sprite finishes with no health, and the game over view is
 * shown only once the ad slots report ready.
 */
package game.level;

import app.ad.banner.AdView;
import app.ad.banner.BannerAds;
import app.ad.banner.Device;
import app.ad.banner.MenuModel;
import app.race.AiDriver;
import app.race.Animation;
import app.race.Behavior;
import app.race.Car;
import app.race.CarInfo;
import app.race.CarRoster;
import app.race.Effect;
import app.race.Mission;
import app.race.Physics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves as the level, the player's Behavior and the player's Effect, so the player sprite's
 * callbacks come back into this object.
 */
public final class GameScene extends Mission implements Behavior, Effect {
	private Image backgroundImage;
	private Image layerImage;
	private int bgOffset;
	private int layerOffset;
	private Image scoreBarImage;
	/**
	 * Background pixels moved per frame. The second layer moves scrollStep << 1, which is twice as
	 * far.
	 */
	private int scrollStep=1;
	/**
	 * Scales enemy speed and wave spacing. applySpeedFactor lowers it to 0.8 if it falls below
	 * that, but the small steps in releaseStick and setupEnemy are not clamped.
	 */
	private double speedFactor=1.0d;
	/**
	 * Total-time value after which update may next roll for a pickup. Each roll sets it 2000
	 * ahead.
	 */
	private long nextSpawnTime;
	private int spawnTimer=40000;
	/**
	 * Static, so it is shared by all instances. It is still saved and restored with each scene's
	 * state.
	 */
	private static int score;
	private Car playerEntity;
	/**
	 * The player's Animation, set when the player sprite is created. paint and isFinished delegate
	 * to it, so it must exist before the player is drawn.
	 */
	private Effect spriteRenderer;
	private int difficultyLevel;
	private int gapSize=400;
	private long elapsedTime;
	private int fireRate=-1;
	/**
	 * Paint calls left in the hit shake. handleCollision sets it to 8, and each shaken paint
	 * lowers it by one.
	 */
	private int shakeFrames;
	private Car leftEntity;
	private Car rightEntity;
	private boolean gameOver;
	private boolean ended;
	private boolean bonusFlag;
	private int spawnCount;
	private int lastRow;
	private int streak;
	/**
	 * Flipped once per loadWave call. A whole wave is either diagonal sets or random rows, and
	 * consecutive waves alternate between the two.
	 */
	private static boolean spawnToggle;
	/**
	 * Flipped per diagonal set, so sets alternate between starting at y 5000 going up and starting
	 * at 95000 going down.
	 */
	private static boolean sideToggle;

	/**
	 * Matches the key exactly. Any other key returns null.
	 */
	public static AdView createEntity(final String scene) {
		ScrollingBackground entity = null;
		if (scene.compareTo("app.scrolling-bg") == 0) {
			entity = new ScrollingBackground();
		}
		return entity;
	}

	@Override
	protected final void onReset () {
		this.setTheme("green");
		this.scoreBarImage = Device.getImage("/score_bar.png");
		this.backgroundImage = Device.getImage("/background.png");
		this.layerImage = Device.getImage("/backround_layer2.png");
		if (Device.isLandscape()) {
			this.bgOffset = 0;
			if (this.layerImage != null) {
				this.layerOffset = 0;
			}
		} else {
			this.bgOffset = Device.screenHeight - this.backgroundImage.getHeight();
			if (this.layerImage != null) {
				this.layerOffset = Device.screenHeight - this.layerImage.getHeight();
			}
		}
	}

	@Override
	protected final void startNew() {
		this.name = "";
		this.gameOver = false;
		this.ended = false;
		if (Device.isLandscape()) {
			this.setLandscape(true);
		}
		this.setEndless(-1);
		this.playerEntity = this.spawnEntity("player", this.worldWidth / 2, this.worldHeight - 20000, null);
		this.setPlayer(4, this.playerEntity);
		GameScene.sideToggle = false;
		GameScene.spawnToggle = false;
	}

	@Override
	protected final void onAfterUpdate () {
		super.onAfterUpdate();
		// Showing the view needs three things together: game over is flagged, no view is already
		// pending, and the ad slot count is exactly 2.
		if (this.gameOver && !Device.isViewPending() && BannerAds.getAdSlots() == 2) {
			Device.showView(Device.getView("view.gameover"));
		}
	}

	@Override
	protected final void writeState(final DataOutputStream data) throws IOException {
		data.writeInt(this.spawnTimer);
		data.writeInt(GameScene.score);
		data.writeInt(this.gapSize);
		data.writeLong(this.elapsedTime);
		data.writeInt(this.fireRate);
		data.writeInt(this.shakeFrames);
		data.writeBoolean(this.gameOver);
		data.writeBoolean(this.ended);
		data.writeBoolean(this.bonusFlag);
		data.writeInt(this.difficultyLevel);
		data.writeInt(this.spawnCount);
		data.writeInt(this.lastRow);
		data.writeInt(this.streak);
		// Sprite ids are written after the base state, so readState can resolve them with findById
		// once the base class has rebuilt its sprites.
		super.writeState(data);
		data.writeLong(this.playerEntity.getId());
		if (this.leftEntity != null) {
			data.writeLong(this.leftEntity.getId());
		} else {
			// -1 marks an absent side sprite, so the record always has three ids and stays the
			// same length.
			data.writeLong(-1L);
		}
		if (this.rightEntity != null) {
			data.writeLong(this.rightEntity.getId());
		} else {
			data.writeLong(-1L);
		}
		// This trailing string is the last value readState consumes, where it is read into name.
		data.writeUTF("checksum");
	}

	@Override
	protected final void readState(final DataInputStream data) throws IOException {
		this.spawnTimer = data.readInt();
		GameScene.score = data.readInt();
		this.gapSize = data.readInt();
		this.elapsedTime = data.readLong();
		this.fireRate = data.readInt();
		this.shakeFrames = data.readInt();
		this.gameOver = data.readBoolean();
		this.ended = data.readBoolean();
		this.bonusFlag = data.readBoolean();
		this.difficultyLevel = data.readInt();
		this.spawnCount = data.readInt();
		this.lastRow = data.readInt();
		this.streak = data.readInt();
		super.readState(data);
		// Ids are resolved against sprites restored by super.readState, so this must follow that
		// call.
		this.playerEntity = this.findById(data.readLong());
		this.leftEntity = this.findById(data.readLong());
		this.rightEntity = this.findById(data.readLong());
		this.name = data.readUTF();
		// Derive gap size and fire rate from the restored difficulty level
		if (this.difficultyLevel == 0) {
			this.gapSize = 300;
			this.fireRate = -1;
		} else if (this.difficultyLevel == 1) {
			this.gapSize = 230;
			this.fireRate = -1;
		} else if (this.difficultyLevel == 2) {
			this.gapSize = 160;
			this.fireRate = -1;
		} else if (this.difficultyLevel == 3) {
			this.gapSize = 100;
			this.fireRate = -1;
		} else if (this.difficultyLevel == 4) {
			this.gapSize = 100;
			this.fireRate = 4;
		} else if (this.difficultyLevel == 5) {
			this.gapSize = 100;
			this.fireRate = 3;
		} else if (this.difficultyLevel == 6) {
			this.gapSize = 100;
			this.fireRate = 2;
		} else if (this.difficultyLevel >= 7) {
			this.gapSize = 100;
			this.fireRate = 1;
		}
	}

	@Override
	protected final void onUpdate () {
		// Saves on every update while play is running. It stops once the game is over or ended, so
		// the saved state is the last one before that.
		if (!this.gameOver && !this.ended) {
			this.save();
		}
	}

	@Override
	protected final void setSpriteState(final Car sprite, final int newState, final int oldState) {
		super.setSpriteState(sprite, newState, oldState);
		if (newState == SPRITE_DONE && sprite.health <= 0 && !this.gameOver && sprite.name.compareTo("player") == 0) {
			if (!this.gameOver) {
				BannerAds.showScaled();
			}
			this.gameOver = true;
			Device.prepareView(Device.getView("view.gameover"));
		}
		if (newState == SPRITE_DONE) {
			// A kind 2 sprite reaching done raises the factor by 0.1 and a kind 3 sprite lowers
			// it. For example, 0.85 - 0.1 = 0.75, which applySpeedFactor raises to 0.8.
			if (sprite.kind == 2) {
				this.speedFactor += 0.1;
				this.applySpeedFactor();
			} else if (sprite.kind == 3) {
				this.speedFactor -= 0.1;
				this.applySpeedFactor();
			}
		}
	}

	@Override
	protected final void handleCollision(final Car sprite, final Car other) {
		if (other.kind == 1 && sprite.getState() == SPRITE_MOVING && sprite.posY < other.posY) {
			this.shakeFrames = 8;
			Device.vibrate(80);
			other.behavior = null;
			other.steer = 130;
			if (sprite.posX < other.posX) {
				// This sprite is left of the enemy, so the enemy accelerates with +50. From the
				// other side it gets -50.
				other.accel = 50;
			} else {
				other.accel = -50;
			}
		} else {
			super.handleCollision (sprite, other);
			if (sprite.getState() == SPRITE_RESOLVING) {
				// A longer vibration when the base handling leaves the sprite resolving.
				Device.vibrate(600);
			}
		}
	}

	@Override
	protected final void renderForeground(final Graphics g) {
		g.drawImage(this.scoreBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		if (!this.gameOver) {
			// The score is total time divided by 10, for example 12345 becomes 1234. It stops
			// updating once the game is over, which freezes the final score.
			this.setScore((int) (this.getTotalTime() / 10L));
		}
		this.drawNumber(g, this.getScore(), Device.screenWidth / 2, this.scoreBarImage.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
		if (this.gameOver) {
			g.drawImage(Device.getImage("/gameover.png"), Device.screenWidth >> 1, Device.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
		// The same bar image is drawn again, anchored to the screen bottom, as a frame for the
		// name.
		g.drawImage(this.scoreBarImage, 0, Device.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("" + this.name, Device.screenWidth >> 1, Device.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
	}

	@Override
	protected final void renderBackground(final Graphics g) {
		// With no background image the screen is filled with color 0 and nothing scrolls.
		if (this.backgroundImage == null) {
			g.setColor(0);
			g.fillRect(0, 0, Device.screenWidth, Device.screenHeight);
			return;
		}
		int o = this.bgOffset;
		if (Device.isLandscape()) {
			// Tiles are laid rightward from the offset while a tile's left edge is below
			// screenWidth plus one tile width, so the screen stays covered as the offset moves
			// left.
			while (o - this.backgroundImage.getWidth() < Device.screenWidth) {
				g.drawImage(this.backgroundImage, o, 0, Graphics.TOP | Graphics.LEFT);
				o += this.backgroundImage.getWidth();
			}
			if (this.layerImage != null) {
				o = this.layerOffset;
				while (o - this.layerImage.getWidth() < Device.screenWidth) {
					g.drawImage(this.layerImage, o, 0, Graphics.TOP | Graphics.LEFT);
					o += this.layerImage.getWidth();
				}
			}
		} else {
			// Tiles are laid upward from the offset while a tile's bottom is below the top edge.
			// For example, with offset 100 and a 480 pixel image, tiles are drawn at 100 and -380.
			while (o + this.backgroundImage.getHeight() > 0) {
				g.drawImage(this.backgroundImage, 0, o, Graphics.TOP | Graphics.LEFT);
				o -= this.backgroundImage.getHeight();
			}
			if (this.layerImage != null) {
				o = this.layerOffset;
				while (o + this.layerImage.getHeight() > 0) {
					g.drawImage(this.layerImage, 0, o, Graphics.TOP | Graphics.LEFT);
					o -= this.layerImage.getHeight();
				}
			}
		}
		boolean doScroll = true;
		final MenuModel menu = Device.getCurrentMenu();
		if (menu != null) {
			// Scrolling pauses while a menu is active, but the current frame is still drawn.
			doScroll = !menu.isActive();
		}
		if (!doScroll) {
			return;
		}
		if (Device.isLandscape()) {
			this.bgOffset -= this.scrollStep;
			// In landscape the offset wraps to 0 once it has moved a full image width left, which
			// gives a seamless repeat.
			if (this.bgOffset < -this.backgroundImage.getWidth()) {
				this.bgOffset = 0;
			}
			if (this.layerImage != null) {
				this.layerOffset -= this.scrollStep << 1;
				if (this.layerOffset < -this.layerImage.getWidth()) {
					this.layerOffset = 0;
				}
			}
		} else {
			this.bgOffset += this.scrollStep;
			// In portrait, once the offset passes the screen height it is reset to the
			// bottom-aligned start. For example, with a 320 screen and a 480 image it goes from
			// 321 back to -160.
			if (this.bgOffset > Device.screenHeight) {
				this.bgOffset = Device.screenHeight - this.backgroundImage.getHeight();
			}
			if (this.layerImage != null) {
				this.layerOffset += this.scrollStep << 1;
				if (this.layerOffset > Device.screenHeight) {
					this.layerOffset = Device.screenHeight - this.layerImage.getHeight();
				}
			}
		}
	}

	@Override
	public final void releaseStick(final int x, final int y) {
		super.releaseStick(x, y);
		// Only releases within the top 100 pixels count. The left half slows by 0.001 and the
		// right half speeds up by the same amount, with no clamp applied here.
		if (y < 100) {
			if (x < Device.screenWidth / 2) {
				this.speedFactor -= 0.001;
			} else {
				this.speedFactor += 0.001;
			}
		}
	}

	@Override
	protected final CarRoster loadWave(final int index) {
		final CarRoster wave = new CarRoster(this);
		if (!this.gameOver) {
			// Starting value of the running spawn coordinate. Each set advances it, and another
			// 600 / speedFactor separates sets.
			int nextSetY = 1000;
			GameScene.spawnToggle = !GameScene.spawnToggle;
			for (int j = 0; j < 8; ++j) {
				if (GameScene.spawnToggle) {
					int a = nextSetY;
					// Two random slots are skipped, which leaves gaps. If both draws match, only
					// one slot is skipped.
					final int startSkip = Device.random(7);
					final int endSkip = Device.random(7);
					final int type = Device.random(5) + 1;
					int y = 5000;
					int ya = 12800;
					// The assignment flips sideToggle before testing it. Sets that start at 95000
					// step -12800 per slot.
					if (GameScene.sideToggle = !GameScene.sideToggle) {
						y = 95000;
						ya = -12800;
					}
					for (int k = 0; k < 7; ++k) {
						if (k != startSkip && k != endSkip) {
							wave.addEntry("a." + type, a, y, -20000, null);
						}
						// At speedFactor 1.0, a set starting at 1000 uses 1000 through 1600 and
						// ends at 1700, and the next set starts at 2300. Its y values run 5000,
						// 17800, and so on up to 81800.
						a += (int) (100.0 / this.speedFactor);
						y += ya;
					}
					nextSetY = a;
				} else {
					nextSetY = this.spawnRow(wave, nextSetY);
				}
				nextSetY += (int) (600.0 / this.speedFactor);
			}
		} else if (!Device.isViewPending()) {
			// Give the ads a few seconds to become ready before showing the game over view
			if (BannerAds.getAdSlots() != 2) {
				try {
					// At most four polls of 1100 ms each, all on the calling thread. An interrupt
					// ends the wait early.
					for (int k = 0; k < 4; ++k) {
						Thread.sleep(1100L);
						if (BannerAds.getAdSlots() == 2) {
							break;
						}
					}
				} catch (Exception ex) {}
			}
			// This is checked again because a view may have become pending during the wait.
			if (!Device.isViewPending()) {
				Device.showView(Device.getView("view.gameover"));
			}
		}
		return wave;
	}

	/**
	 * Only sprites in the current wave that are moving or idle are rescaled. For example, factor
	 * 1.2 gives maxSpeed 3120, torque 1560 and velY 3120.
	 */
	private void applySpeedFactor() {
		if (this.speedFactor < 0.8) {
			this.speedFactor = 0.8;
		}
		final CarRoster roster = this.getWave();
		if (roster != null) {
			for (int k = 0; k < roster.getCarCount(); ++k) {
				final Car sprite = roster.getCar(k);
				if (sprite != null) {
					if (sprite.getState() == SPRITE_MOVING || sprite.getState() == SPRITE_IDLE) {
						sprite.maxSpeed = (int) (2600.0 * this.speedFactor);
						sprite.torque = sprite.maxSpeed / 2;
						sprite.velY = sprite.maxSpeed;
					}
				}
			}
		}
	}

	/**
	 * Lays 20 slots, advancing x by 200 / speedFactor each time, and returns the next free x. At
	 * factor 1.0, a start of 1000 returns 5000. Two random slots are left empty.
	 */
	private int spawnRow(final CarRoster wave, final int startX) {
		int x = startX;
		final int startSkip = Device.random(20);
		final int endSkip = Device.random(20);
		final int type = Device.random(5) + 1;
		int lastY = 0;
		for (int k = 0; k < 20; ++k) {
			int y = Device.random(90000) + 5000;
			int ya = y - lastY;
			if (ya < 0) {
				ya = -ya;
			}
			if (k == startSkip || k == endSkip) {
			} else {
				// Keep consecutive entries at least 20000 apart
				while (ya < 20000) {
					y = Device.random(90000) + 5000;
					ya = y - lastY;
					if (ya < 0) {
						ya = -ya;
					}
				}
				wave.addEntry("am." + type, x, y, -20000, null);
			}
			// lastY also takes a skipped slot's unchecked y, so spacing is measured from that slot
			// too.
			lastY = y;
			x += (int) (200.0 / this.speedFactor);
		}
		return x;
	}

	@Override
	protected final Car createSprite(final CarInfo info) {
		final String id = info.name;
		final Car sprite = new Car();
		sprite.name = id;
		if (id.compareTo("player") == 0) {
			sprite.grip = 1400;
			sprite.maxSpeed = 2800;
			sprite.torque = 700;
			sprite.crashed = true;
			sprite.damage = 800;
			sprite.health = 1;
			sprite.physics = new Physics();
			sprite.effect = this;
			sprite.behavior = this;
			final Image[] shipImages = new Image[8];
			shipImages[0] = Device.getImage("/ship1_0.png");
			shipImages[1] = Device.getImage("/ship1_1.png");
			shipImages[2] = Device.getImage("/ship1_2.png");
			shipImages[3] = Device.getImage("/ship1_3.png");
			shipImages[4] = Device.getImage("/ship1_4.png");
			shipImages[5] = Device.getImage("/ship1_5.png");
			shipImages[6] = Device.getImage("/ship1_6.png");
			shipImages[7] = Device.getImage("/ship1_7.png");
			final Image[] frameImages = new Image[4];
			frameImages[0] = Device.getImage("/shipexplosion1_0.png");
			frameImages[1] = Device.getImage("/shipexplosion1_1.png");
			frameImages[2] = Device.getImage("/shipexplosion1_2.png");
			frameImages[3] = Device.getImage("/shipexplosion1_3.png");
			final Animation animation = new Animation(shipImages, 100);
			animation.setFinishFrames(frameImages, 300);
			// Each player creation replaces the shared renderer, so paint always draws with the
			// latest ship animation.
			this.spriteRenderer = animation;
			this.setSpriteSize(sprite, shipImages[0]);
		} else if (id.compareTo("a.1") == 0) {
			this.setupEnemy(sprite, 1, false);
		} else if (id.compareTo("a.2") == 0) {
			this.setupEnemy(sprite, 2, false);
		} else if (id.compareTo("a.3") == 0) {
			this.setupEnemy(sprite, 3, false);
		} else if (id.compareTo("a.4") == 0) {
			this.setupEnemy(sprite, 4, false);
		} else if (id.compareTo("a.5") == 0) {
			this.setupEnemy(sprite, 5, false);
		} else if (id.compareTo("am.1") == 0) {
			this.setupEnemy(sprite, 1, true);
		} else if (id.compareTo("am.2") == 0) {
			this.setupEnemy(sprite, 2, true);
		} else if (id.compareTo("am.3") == 0) {
			this.setupEnemy(sprite, 3, true);
		} else if (id.compareTo("am.4") == 0) {
			this.setupEnemy(sprite, 4, true);
		} else if (id.compareTo("am.5") == 0) {
			this.setupEnemy(sprite, 5, true);
		} else if (id.compareTo("s.up") == 0) {
			this.setupSpeedPickup(sprite, true);
		} else if (id.compareTo("s.down") == 0) {
			this.setupSpeedPickup(sprite, false);
		}
		return sprite;
	}

	private void setupEnemy (final Car sprite, final int type, final boolean mob) {
		sprite.kind = 1;
		sprite.grip = 100;
		// Enemies take their speed from the factor at creation time. Later changes reach them only
		// through applySpeedFactor.
		sprite.maxSpeed = (int) (2600.0 * this.speedFactor);
		sprite.torque = sprite.maxSpeed / 2;
		sprite.crashed = true;
		sprite.velY = sprite.maxSpeed;
		sprite.steer = 100;
		sprite.accel = 0;
		sprite.health = 100;
		sprite.damage = 100;
		sprite.boundsMode = 3;
		sprite.physics = new Physics();
		final Image[] carImages = new Image[4];
		carImages[0] = Device.getImage("/enemy" + type + "_0.png");
		carImages[1] = Device.getImage("/enemy" + type + "_1.png");
		carImages[2] = Device.getImage("/enemy" + type + "_2.png");
		carImages[3] = Device.getImage("/enemy" + type + "_3.png");
		sprite.effect = new Animation(carImages, 200);
		sprite.behavior = null;
		// Scripted movement is given only to row enemies (mob) of types 2 to 5. Type 1 and every
		// diagonal enemy keep a null behavior and just move with their set speed.
		if (mob) {
			if (type == 2) {
				sprite.behavior = new AiDriver ("1000,4,100", null);
			}
			if (type == 3) {
				sprite.behavior = new AiDriver ("1000,-4,100", null);
			}
			if (type == 4) {
				sprite.behavior = new AiDriver ("500,-6,100, 1000,6,100, 500,-6,100", null);
			}
			if (type == 5) {
				sprite.behavior = new AiDriver ("1000,10,100, 2000,-10,100, 1000,10,100", null);
			}
		}
		this.setSpriteSize(sprite, carImages[0]);
		// Each extent is reduced by 1500, which makes the collision box smaller than the image on
		// every side.
		sprite.extentLeft -= 1500;
		sprite.extentRight -= 1500;
		sprite.extentTop -= 1500;
		sprite.extentBottom -= 1500;
		// Every enemy built raises the factor by 0.001, so the level speeds up as waves are
		// generated.
		this.speedFactor += 0.001;
	}

	private void setupSpeedPickup(final Car sprite, final boolean goesUp) {
		sprite.kind = (goesUp ? 2 : 3);
		sprite.grip = 100;
		// Pickups use a fixed speed that is not scaled by the factor. Their damage of 0 lets them
		// be collected without harming the player.
		sprite.maxSpeed = 2500;
		sprite.torque = sprite.maxSpeed / 2;
		sprite.crashed = true;
		sprite.steer = 100;
		sprite.accel = 0;
		sprite.health = 1;
		sprite.damage = 0;
		sprite.boundsMode = 3;
		sprite.physics = new Physics();
		final Image[] rocketImages = new Image[3];
		if (goesUp) {
			rocketImages[0] = Device.getImage("/speedup1_0.png");
			rocketImages[1] = Device.getImage("/speedup1_1.png");
			rocketImages[2] = Device.getImage("/speedup1_2.png");
		} else {
			rocketImages[0] = Device.getImage("/speeddown1_0.png");
			rocketImages[1] = Device.getImage("/speeddown1_1.png");
			rocketImages[2] = Device.getImage("/speeddown1_2.png");
		}
		sprite.effect = new Animation(rocketImages, 200);
		sprite.behavior = null;
		this.setSpriteSize(sprite, rocketImages[0]);
		sprite.extentLeft -= 200;
		sprite.extentRight -= 200;
		sprite.extentTop -= 200;
		sprite.extentBottom -= 200;
	}

	@Override
	public final void update(final Mission model, final Car sprite) {
		// Stick X drives accel and stick Y drives steer.
		sprite.accel = model.getStickX();
		sprite.steer = model.getStickY();
		// The ship is held within x 5000 to 95000. At an edge its sideways motion stops and the
		// device gives a short buzz.
		if (sprite.posX < 5000) {
			sprite.posX = 5000;
			sprite.velX = 0;
			sprite.accel = 0;
			Device.vibrate(10);
		}
		if (sprite.posX > 95000) {
			sprite.posX = 95000;
			sprite.velX = 0;
			sprite.accel = 0;
			Device.vibrate(10);
		}
		if (sprite.getState() == SPRITE_MOVING)
		{
			// At most one pickup roll per 2000 units of total time, and only while the ship is
			// moving.
			if (this.nextSpawnTime < this.getTotalTime()) {
				final int rand = Device.random(7);
				// A roll of 1 spawns a slow-down pickup, but only when the factor is above 1.1, so
				// speed is not pushed further down near the floor. A roll of 2 spawns a speed-up
				// pickup.
				if (this.speedFactor > 1.1 && rand == 1) {
					final CarRoster wave = this.getWave();
					if (wave != null) {
						wave.spawnCar("s.down", Device.random(90000) + 5000, -20000);
					}
				}
				if (rand == 2) {
					final CarRoster wave = this.getWave();
					if (wave != null) {
						wave.spawnCar("s.up", Device.random(90000) + 5000, -20000);
					}
				}
				this.nextSpawnTime = this.getTotalTime() + 2000L;
			}
		}
	}

	@Override
	public final void paint(final Graphics g, final Mission model, final Car sprite) {
		if (this.shakeFrames > 0) {
			// Jitter the sprite position while the hit shake lasts
			final int xs = sprite.posX;
			final int ys = sprite.posY;
			// The offset is shifted only for this draw and restored right after, so the jitter
			// never reaches physics or collisions.
			sprite.posX += this.scaleToScreen(-1 + Device.random(3));
			sprite.posY += this.scaleToScreen(-1 + Device.random(3));
			this.spriteRenderer.paint(g, model, sprite);
			sprite.posX = xs;
			sprite.posY = ys;
			--this.shakeFrames;
		} else {
			this.spriteRenderer.paint(g, model, sprite);
		}
	}

	@Override
	public final boolean isFinished(final Graphics g, final Mission model, final Car sprite) {
		// The player finishes when its Animation has finished, including the explosion frames.
		return this.spriteRenderer.isFinished(g, model, sprite);
	}

	/**
	 * The player's behavior keeps no state of its own. The scene's fields travel through
	 * writeState and readState instead.
	 */
	public final void saveBehavior(final DataOutputStream s) {
	}

	public final void loadBehavior(final DataInputStream s) {
	}

	public final void save(final DataOutputStream s) {
	}

	public final void load(final DataInputStream s) {
	}
}
