/*
 * Runs one race level as a Java ME game screen: cars are released from numbered waves as game time
 * passes, moved by their own behaviour and physics objects, and free-standing entities are
 * collided against the wave's moving cars. Key, tap and drag input is turned into a stick vector
 * from -100 to 100 per axis, which tick reads according to the single active control mode.
 * Subclasses supply waves, sprites and extra drawing through the protected hooks. start must run
 * before tick and render, since it sets the world-to-screen scale, the world height and the
 * control layout. save and load move the whole state through writeState and readState in matching
 * order.
 */
package app.race;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ad.banner.Device;
import app.ad.banner.MenuModel;

public abstract class Mission
{
  /**
   * Called by start only when no resume property is set, after onReset and after the scale and
   * world height are computed.
   */
  protected void startNew()
  {
  }

  /**
   * Hook returning the roster for wave index n; tick and readState call it. While no wave is held
   * and not all waves are spawned, tick asks for wave 0 again on every tick until a roster comes
   * back.
   */
  protected CarRoster loadWave(int n)
  {
    return null;
  }

  /**
   * Hook that builds a car from spawnParams. spawnEntity and readState use the result straight
   * away, so an override must return a car for each name passed in.
   */
  protected Car createSprite(CarInfo spawnParams)
  {
    return null;
  }

  /**
   * Called by start after the wave, spawn counters and landscape flag are reset, but before the
   * scale is computed and before load or startNew.
   */
  protected void onReset()
  {
  }

  /**
   * Each transition into SPRITE_DONE adds the car's points to the score. Cars that leave the world
   * go to SPRITE_REMOVED instead and earn nothing.
   */
  protected void setSpriteState(Car s, int newState, int oldState)
  {
    s.state = newState;
    if (newState == Mission.SPRITE_DONE)
    {
      score += s.points;
    }
  }

  /**
   * Both cars take the other's damage value; the hit flags set here are cleared at the start of
   * the next tick.
   */
  protected void handleCollision(Car s1, Car s2)
  {
    s1.hit = s2.hit = true;
    applyDamage(s1.damage, s2);
    applyDamage(s2.damage, s1);
  }

  /**
   * The shield absorbs first. Example: shield 5, amount 8 gives shield -3, so health loses 3 and
   * the shield ends at 0. Shield 10, amount 8 leaves shield 2 and returns. Shield 0 takes the full
   * 8 from health.
   */
  private void applyDamage(int amount, Car s)
  {
    if (s.shield > 0)
    {
      s.shield -= amount;
      amount = 0; // the shield took the hit: only what it could not take reaches the health
    }
    if (s.shield > 0)
    {
      return;
    }
    // A negative shield holds the part of the hit it could not absorb.
    if (s.shield < 0)
    {
      s.health -= -s.shield;
      s.shield = 0;
    }
    else
    {
      s.health -= amount;
    }
    // Health at or below zero starts the resolving effect rather than ending the car at once.
    if (s.health <= 0)
    {
      finishSprite(s, true);
    }
  }

  /**
   * With animate set the car goes to RESOLVING, so render keeps asking its effect whether it has
   * finished. Without it the car goes straight to DONE, which credits its points and lets the next
   * tick drop it.
   */
  private void finishSprite(Car s, boolean animate)
  {
    if (animate)
    {
      setSpriteState(s, Mission.SPRITE_RESOLVING, s.state);
    }
    else
    {
      setSpriteState(s, Mission.SPRITE_DONE, s.state);
    }
  }

  /**
   * REMOVED drops the car on the next tick without adding points.
   */
  private void removeSprite(Car s)
  {
    setSpriteState(s, Mission.SPRITE_REMOVED, s.state);
  }

  // Stick values from -100 to 100
  private int stickX = 0;

  /**
   * Same range as stickX. In portrait, UP gives -100 and DOWN gives 100.
   */
  private int stickY = 0;

  /**
   * The mode values are distinct powers of two, but mode is only ever compared for equality, so
   * exactly one mode is in effect.
   */
  private static final int MODE_TAP    = 1;

  private static final int MODE_DRAG   = 2;

  private static final int MODE_TILT   = 4;

  /**
   * Tap until setPlayer switches to tilt. readState restores the saved mode.
   */
  private int               mode        = MODE_TAP;

  /**
   * Set by the FIRE key and cleared at the end of every tick.
   */
  private boolean fireRequested;

  /**
   * Drag-mode control images, loaded in start and drawn at the touch point.
   */
  private Image             stickImage;

  private Image             xAxisImage;

  private Image             yAxisImage;

  // Player movement images
  private Image             leftImage;

  private Image             rightImage;

  /**
   * The layout is computed in start so the axes sit in the bottom-right corner, inset by the stick
   * radius.
   */
  private int               xAxisLeft;

  private int               yAxisTop;

  private int               xAxisWidth;

  private int               yAxisHeight;

  /**
   * Half the stick image width; stays 0 if that image is missing.
   */
  private int               stickRadius;

  /**
   * Last touch point in screen pixels. In drag mode resetStick puts it back at the centre of the
   * axis cross.
   */
  private int               stickTargetX;

  private int               stickTargetY;

  /**
   * Stick units per pixel of the axis image, 100 divided by its length. Example: a 50-pixel axis
   * gives 2.
   */
  private double            xScale;

  private double            yScale;

  /**
   * Set by pressStick and dragStick, cleared by resetControls. Tap and tilt modes only steer while
   * it is set.
   */
  private boolean           stickActive;

  /**
   * Set by setPlayer, or by readState from the loaded entity whose active flag is set.
   */
  private Car               player;

  protected void onAfterUpdate()
  {
  }

  /**
   * Only delegates to onUpdate; the wave and entity simulation runs in tick.
   */
  public final void update()
  {
    onUpdate();
  }

  protected void onUpdate()
  {

  }

  /**
   * Record name shared by save, load and hasSave. start deletes it after deciding whether to
   * resume, so a save resumes at most once.
   */
  private static final String SAVE_NAME = Device.storePrefix + "_mission";

  protected String          name        = "";

  protected String          theme       = "";

  /**
   * Lifecycle: spawned entities go from ACTIVE to MOVING. IDLE cars become MOVING once they
   * overlap the world. RESOLVING lasts while the death effect plays. DONE and REMOVED cars are
   * dropped by the next tick.
   */
  protected static final int SPRITE_ACTIVE    = 0;

  protected static final int SPRITE_IDLE      = 1;
  
  protected static final int SPRITE_MOVING    = 2;

  protected static final int SPRITE_RESOLVING = 3;

  protected static final int SPRITE_DONE      = 4;
  
  protected static final int SPRITE_REMOVED   = 5;

  protected int             cameraX;

  protected int             cameraY;

  protected int             viewWidth;

  protected int             viewHeight;

  private int               score;

  /**
   * Pixels each particle moves per render while no menu is active: leftward in landscape, downward
   * in portrait.
   */
  private int               scrollSpeed = 0;

  /**
   * Size of the particle arrays. They are built on the first render, so a later change only takes
   * effect while particleX is still null.
   */
  private int               particleCount = 0;

  private int[]             particleX;

  private int[]             particleY;

  // Game time, used to time the wave entries
  long totalTime;

  // Counter to assign unique ids to spawned entities
  private long              nextId;

  /**
   * Digit image sets keyed by file prefix. The cache is static, so every mission shares it.
   */
  private static Hashtable  imageCache  = new Hashtable();

  /**
   * The set picked by the last successful loadImages. drawNumber steps by the size of digit 0 for
   * every digit.
   */
  private static Image[]    digitImages = null;

  private static int        digitWidth  = 0;

  private static int        digitHeight = 0;

  // These are the entities to render during play
  private Vector entities                    = new Vector();

  // Set spawn params here for spawning
  CarInfo spawnParams = new CarInfo();

  /**
   * totalTime when the current wave was loaded; entry delays are measured from here.
   */
  private long              lastSpawnTime;

  // Total number of wave we should spawn (-1 means don't stop spawning wave - endless)
  private int               spawnsLeft;

  /**
   * Index of the current wave passed to loadWave, and the count compared against spawnsLeft.
   */
  protected int             spawnIndex;

  // The current wave we are spawning cars for
  private CarRoster              wave;

  // Set when the required cars have been spawned from the wave expression
  private boolean           allSpawned;

  // World size in world units
  public static int worldWidth = 100000;

  /**
   * Set by start and setLandscape from the fixed 100000-unit width and the view's aspect ratio.
   */
  public static int worldHeight;

  /**
   * World units per screen pixel across the view. Example: a 240-pixel view width gives
   * 100000/240, about 416.67.
   */
  private double            scale;

  /**
   * Screen-pixel offset added in toScreenPoint; in this class only readState changes it.
   */
  private int               offsetX;

  private int               offsetY;

  /**
   * When set, the view width and height are swapped, and screen points are rotated when the screen
   * is wider than tall.
   */
  private boolean           landscape;

  /**
   * Runs one step in a fixed order: advance waves, release due entries, turn touch into stick
   * values, update wave cars, update entities and collide them, call onAfterUpdate, then clear
   * fireRequested.
   */
  protected final void tick()
  {
    // Move on to next wave when the current one is finished
    if (spawnsLeft > 0 || spawnsLeft == -1)
    {
      if (wave == null)
      {
        // allSpawned stops the first wave from being loaded again after the last wave has run out.
        if (!allSpawned)
        {
          // First wave
          spawnIndex = 0;
          wave = loadWave(spawnIndex);
          lastSpawnTime = totalTime;
        }
      }
      else
      {
        // Check if the current wave is used up yet
        if (wave.getEntryCount() == 0 && wave.getCarCount() == 0)
        {
          wave = null;
          // Start the next wave
          // Check if we have finished spawning cars
          spawnIndex++;
          // Example: spawnsLeft 3 loads waves 0, 1 and 2. When wave 2 empties, spawnIndex becomes
          // 3, which fails the test, so allSpawned is set.
          if (spawnIndex < spawnsLeft || spawnsLeft == -1)
          {
            wave = loadWave(spawnIndex);
            lastSpawnTime = totalTime;
          }
          else
          {
            allSpawned = true;
          }
        }
      }
    }
    if (wave != null)
    {
      // Delays are offsets from the wave's load time, not from the previous entry.
      long timeGap = totalTime - lastSpawnTime;
      // Fetch some more cars from the current wave
      while (wave.getEntryCount() > 0)
      {
        Entry entry;
        if ((entry = wave.getEntry(0)) != null)
        {
          // Entries are released strictly in order. The first entry that is not yet due stops the
          // loop, so entries behind it wait even if their own delay has passed.
          if (timeGap >= entry.delay)
          {
            wave.addCar(entry.name, entry.posX, entry.posY, entry.label, false);
            wave.removeTopEntry(0);
            continue;
          }
          // The wave entry is later than we have reached in time
          break;
        }
      }
    }
    if (mode == MODE_TAP)
    {
      if (stickActive && player != null)
      {
        // Screen/level touch
        int touchX = stickTargetX;
        int touchY = stickTargetY;
        // Player position on screen
        int[] screenPos = toScreenPoint(player);
        // Take the convert tap x/y and subtract the player's x/y
        int relativeX = touchX - screenPos[0];
        int relativeY = touchY - screenPos[1];
        if (relativeX < 0)
        {
          relativeX = -relativeX;
        }
        if (relativeY < 0)
        {
          relativeY = -relativeY;
        }
        // If the player is very close to the tap point then reset the stick
        if (relativeX <= 20 && relativeY <= 20)
        {
          stickX = 0;
          stickY = 0;
        }
        else
        {
          int[] tapPos = { touchX, touchY };
          // Undoes the rotation in toScreenPoint: view x comes from screen y, and view y is
          // measured from the right screen edge.
          if (landscape && Device.screenWidth > Device.screenHeight)
          {
            tapPos[1] = Device.screenWidth - touchX;
            tapPos[0] = touchY;
          }
          // Tap position adjusted for view scale
          tapPos[0] *= scale;
          tapPos[1] *= scale;
          if (player != null)
          {
            int dx = tapPos[0] - player.posX;
            int dy = tapPos[1] - player.posY;
            int magx = dx;
            int magy = dy;
            if (magx < 0)
            {
              magx = -magx;
            }
            if (magy < 0)
            {
              magy = -magy;
            }
            int ax;
            int ay;
            // The larger axis is pinned to ±100 and the other is scaled in proportion. Example: dx
            // 300, dy -150 gives ax 100 and ay -150*100/300 = -50.
            if (magx == magy)
            {
              // Always diagonal
              ax = dx < 0 ? -100 : 100;
              ay = dy < 0 ? -100 : 100;
            }
            else if (magx > magy)
            {
              ax = dx < 0 ? -100 : 100;
              ay = dy * 100 / magx;
            }
            else
            {
              ay = dy < 0 ? -100 : 100;
              ax = dx * 100 / magy;
            }
            stickX = ax;
            stickY = ay;
          }
        }
      }
    }
    else if (mode == MODE_DRAG)
    {
      // No per-tick handling in drag mode
    }
    else if (mode == MODE_TILT)
    {
      // A touch on either half of the view sets stickX to ±100. A touch exactly on the midline
      // leaves it unchanged. In landscape the view's horizontal axis runs along the screen height,
      // so tapY is tested.
      if (stickActive)
      {
        int tapX = stickTargetX;
        int tapY = stickTargetY;
        if (landscape)
        {
          int midScreen = Device.screenHeight >> 1;
          if (tapY < midScreen)
          {
            stickX = -100;
          }
          else if (tapY > midScreen)
          {
            stickX = 100;
          }
        }
        else
        {
          int midScreen = getViewWidth() >> 1;
          if (tapX < midScreen)
          {
            stickX = -100;
          }
          else if (tapX > midScreen)
          {
            stickX = 100;
          }
        }
      }
    }
    // Update cars
    if (wave != null)
    {
      Car sprite;
      for (int i = 0; i < wave.getCarCount(); i++)
      {
        if ((sprite = wave.getCar(i)) != null)
        {
          sprite.hit = false;
          // Remove cars that have been killed
          if (sprite.state == SPRITE_DONE || sprite.state == SPRITE_REMOVED)
          {
            // Stepping i back keeps the loop on the car that shifted down into this slot.
            wave.removeCar(i);
            i--;
          }
          else
          {
            // Only MOVING cars are bounds-checked for removal and take part in collisions, so an
            // idle car waits here until it overlaps the world.
            if (sprite.state == SPRITE_IDLE)
            {
              if (isOnScreen(sprite))
              {
                // Mark the car as back in play (so we don't remove it straight away)
                setSpriteState(sprite, SPRITE_MOVING, SPRITE_IDLE);
              }
            }
            // Remove the car if it has left the world
            checkBounds(sprite);
            // Apply any behaviour
            if (sprite.behavior != null)
            {
              sprite.behavior.update(this, sprite);
            }
            // Apply any physics
            if (sprite.physics != null)
            {
              sprite.physics.applyPhysics(sprite);
            }
          }
        }
      }
    }
    // Entities are removed and updated the same way as wave cars.
    for (int i1 = 0; i1 < entities.size(); i1++)
    {
      Car entity;
      if ((entity = getEntity(i1)) != null)
      {
        entity.hit = false;
        // Remove killed sprites
        if (entity.state == SPRITE_DONE || entity.state == SPRITE_REMOVED)
        {
          entities.removeElementAt(i1);
          i1--;
        }
        else
        {
          // Remove the entity if it has left the world
          checkBounds(entity);
          // Apply any behaviour
          if (entity.behavior != null)
          {
            entity.behavior.update(this, entity);
          }
          // Apply any physics
          if (entity.physics != null)
          {
            entity.physics.applyPhysics(entity);
          }
          // Handle any collisions - only between moving sprites
          if (entity.getState() == SPRITE_MOVING)
          {
            // Collide against the moving cars of the current wave
            if (wave != null)
            {
              Car s2;
              for (int i = 0; i < wave.getCarCount(); i++)
              {
                if ((s2 = wave.getCar(i)) != null)
                {
                  if (s2.getState() == SPRITE_MOVING)
                  {
                    // Collides when a corner of either sprite is inside the other
                    if (containsPoint(leftEdge(entity), topEdge(entity), s2)
                        || containsPoint(leftEdge(entity), bottomEdge(entity), s2)
                        || containsPoint(rightEdge(entity), topEdge(entity), s2)
                        || containsPoint(rightEdge(entity), bottomEdge(entity), s2)
                        || containsPoint(leftEdge(s2), topEdge(s2), entity)
                        || containsPoint(leftEdge(s2), bottomEdge(s2), entity)
                        || containsPoint(rightEdge(s2), topEdge(s2), entity)
                        || containsPoint(rightEdge(s2), bottomEdge(s2), entity))
                    {
                      // Runs once per overlapping pair per tick, so an entity that overlaps
                      // several cars takes damage from each.
                      handleCollision(entity, s2);
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    onAfterUpdate();
    // Clear state
    fireRequested = false;
  }

  /**
   * boundsMode 0 removes a moving sprite once it no longer overlaps the world rectangle, 1 never
   * removes it, 2 tests only the horizontal span and 3 only the vertical span.
   */
  private void checkBounds(Car s)
  {
    // Only check bounds of sprite that have been marked as 'in play'
    if (s.state == SPRITE_MOVING && s.boundsMode != 1)
    {
      // Remove sprites that are off screen
      if (s.boundsMode == 0)
      {
        if (isOnScreen(s))
        {
          return;
        }
        removeSprite(s);
      }
      else if (s.boundsMode == 2)
      {
        if (leftEdge(s) > worldWidth || rightEdge(s) < 0)
        {
          removeSprite(s);
        }
      }
      else if (s.boundsMode == 3)
      {
        if (topEdge(s) > worldHeight || bottomEdge(s) < 0)
        {
          removeSprite(s);
        }
      }
    }
  }

  /**
   * Strict test: a point on the boundary is outside.
   */
  private boolean containsPoint(int x, int y, Car s)
  {
    if (x > leftEdge(s) && x < rightEdge(s) && y > topEdge(s) && y < bottomEdge(s))
    {
      return true;
    }
    return false;
  }

  /**
   * Returns the current value and then increments it. The counter starts at 0 and is saved, so ids
   * stay unique across save and load.
   */
  protected final long nextId()
  {
    return nextId++;
  }

  protected void renderBackground(Graphics g)
  {

  }

  protected void renderForeground(Graphics g)
  {

  }

  /**
   * Draws in this order: background, wave cars, entities, particles, foreground, then controls.
   * RESOLVING sprites are not painted here; their effect is only asked whether it has finished,
   * and once it has they go to DONE and the next tick drops them.
   */
  protected final void render(Graphics g)
  {
    // Render level background
    renderBackground(g);
    // Render cars
    if (wave != null)
    {
      Car s;
      for (int i = 0; i < wave.getCarCount(); i++)
      {
        if ((s = wave.getCar(i)) != null)
        {
          if (s.state == SPRITE_RESOLVING)
          {
            if (s.effect.isFinished(g, this, s))
            {
              finishSprite(s, false);
            }
          }
          else
          {
            s.effect.paint(g, this, s);
          }
        }
      }
    }
    for (int i = 0; i < entities.size(); i++)
    {
      Car s;
      if ((s = getEntity(i)) != null)
      {
        if (s.effect != null)
        {
          if (s.state == SPRITE_RESOLVING)
          {
            if (s.effect.isFinished(g, this, s))
            {
              finishSprite(s, false);
            }
          }
          else
          {
            s.effect.paint(g, this, s);
          }
        }
      }
    }
    // Particles are created lazily, using the particleCount in effect at the first render.
    if (particleX == null)
    {
      // Create the particle system
      particleX = new int[particleCount];
      particleY = new int[particleCount];
      for (int i = 0; i < particleX.length; i++)
      {
        particleX[i] = Device.random(Device.screenWidth);
        particleY[i] = Device.random(Device.screenHeight);
      }
    }
    // Render particles
    boolean active = true;
    // Only move the particles when no menu is active
    MenuModel menu;
    // While a menu is active the particles are still drawn but do not move.
    if ((menu = Device.getCurrentMenu()) != null)
    {
      active = !menu.isActive();
    }
    // Display particles
    g.setColor(196, 196, 196);
    for (int i = 0; i < particleX.length; i++)
    {
      g.drawLine(particleX[i], particleY[i], particleX[i], particleY[i]);
      if (active)
      {
        // Update particle x and y positions
        if (landscape)
        {
          // Landscape particles drift left and wrap to just past the right edge on a new random
          // row. Portrait particles fall and wrap to just above the top edge.
          particleX[i] -= scrollSpeed;
          if (particleX[i] < 0)
          {
            particleX[i] = Device.screenWidth + 1;
            particleY[i] = Device.random(Device.screenHeight);
          }
        }
        else
        {
          particleY[i] += scrollSpeed;
          if (particleY[i] > Device.screenHeight)
          {
            particleX[i] = Device.random(Device.screenWidth);
            particleY[i] = -1;
          }
        }
      }
    }
    // Render animation over the top
    renderForeground(g);
    // Render touch control
    if (mode == MODE_DRAG)
    {
      // The axis images follow the touch: the x axis is drawn at the touch row, the y axis at the
      // touch column, and the stick at the touch point.
      int cx = stickTargetX;
      int cy = stickTargetY;
      g.drawImage(xAxisImage, xAxisLeft, cy, Graphics.VCENTER | Graphics.LEFT);
      g.drawImage(yAxisImage, cx, yAxisTop, Graphics.HCENTER | Graphics.TOP);
      g.drawImage(stickImage, cx, cy, Graphics.VCENTER | Graphics.HCENTER);
    }
    else if (mode == MODE_TILT)
    {
      // Arrow images are anchored to the left and right screen edges, centred vertically.
      if (leftImage != null)
      {
        g.drawImage(leftImage, 0, Device.screenHeight / 2, Graphics.LEFT | Graphics.VCENTER);
        if (player != null && player.accel < 0)
        {
          g.drawImage(leftImage, 0, Device.screenHeight / 2, Graphics.LEFT | Graphics.VCENTER);
        }
      }
      if (rightImage != null)
      {
        g.drawImage(rightImage, Device.screenWidth, Device.screenHeight / 2, Graphics.RIGHT | Graphics.VCENTER);
        if (player != null && player.accel > 0)
        {
          g.drawImage(rightImage, Device.screenWidth, Device.screenHeight / 2, Graphics.RIGHT | Graphics.VCENTER);
        }
      }
    }
  }

  /**
   * Tests overlap with the world rectangle in world units, with inclusive edges, rather than with
   * the physical screen.
   */
  private boolean isOnScreen(Car s)
  {
    if (leftEdge(s) <= Mission.worldWidth && topEdge(s) <= Mission.worldHeight
        && rightEdge(s) >= 0 && bottomEdge(s) >= 0)
    {
      return true;
    }
    return false;
  }

  /**
   * Extents are measured out from posX/posY. Top is the smaller y and bottom the larger.
   */
  private static int leftEdge(Car s)
  {
    return s.posX - s.extentLeft;
  }

  private static int rightEdge(Car s)
  {
    return s.posX + s.extentRight;
  }

  private static int bottomEdge(Car s)
  {
    return s.posY + s.extentBottom;
  }

  private static int topEdge(Car s)
  {
    return s.posY - s.extentTop;
  }

  // Reset the spawn params before filling them in
  protected final void clearSpawnParams()
  {
    // Only the name is reset; any other CarInfo fields keep their values from the previous spawn.
    spawnParams.name = "";
  }

  /**
   * Uses the literal 100000 rather than worldWidth. Example: width 240 gives scale 416.67.
   */
  private void computeScale(int width)
  {
    scale = 100000d / width;
  }

  public final void start()
  {
    landscape = false;
    loadImages("num");
    wave = null;
    spawnsLeft = 0;
    spawnIndex = 0;
    allSpawned = false;
    onReset();
    computeScale(getViewWidth());
    // Simulate world map to screen size scale
    Mission.worldHeight = (int)(scale * getViewHeight());
    // A non-empty game.resume property selects load over startNew.
    if (Device.getProperty("game.resume", "").length() > 0)
    {
      load();
    }
    else
    {
      startNew();
    }
    // Deleted whether or not it was loaded, so a saved game is resumed only once.
    Device.deleteStore(SAVE_NAME);
    stickImage = Device.getImage("/control_stick.png");
    xAxisImage = Device.getImage("/control_x_axis.png");
    yAxisImage = Device.getImage("/control_y_axis.png");
    if (xAxisImage != null)
    {
      xAxisWidth = xAxisImage.getWidth();
      xScale = 100d / xAxisWidth;
    }
    if (yAxisImage != null)
    {
      yAxisHeight = yAxisImage.getHeight();
      yScale = 100d / yAxisHeight;
    }
    if (stickImage != null)
    {
      stickRadius = stickImage.getWidth() / 2;
    }
    // Computed after load, so any saved axis layout is replaced by values from the current images
    // and screen, and resetStick then clears the restored stick state. A missing image leaves its
    // size at 0 or at its previous value.
    xAxisLeft = Device.screenWidth - stickRadius - xAxisWidth;
    yAxisTop = Device.screenHeight - stickRadius - yAxisHeight;
    resetStick();
    lastSpawnTime = totalTime;
  }

  /**
   * Drag mode returns the stick to the centre of the axis cross. The other modes clear the touch
   * and deactivate the stick.
   */
  private void resetStick()
  {
    if (mode == MODE_TAP)
    {
      resetControls();
    }
    else if (mode == MODE_DRAG)
    {
      stickTargetX = xAxisLeft + (xAxisWidth / 2);
      stickTargetY = yAxisTop + (yAxisHeight / 2);
      stickX = 0;
      stickY = 0;
    }
    else if (mode == MODE_TILT)
    {
      resetControls();
    }
  }

  private void resetControls()
  {
    stickTargetX = 0;
    stickTargetY = 0;
    stickX = 0;
    stickY = 0;
    stickActive = false;
  }

  /**
   * Half-open range, unlike isOnScreen, which accepts both edges.
   */
  public static boolean isInWorld(int x, int y)
  {
    if (x >= 0 && x < Mission.worldWidth && y >= 0 && y < Mission.worldHeight)
    {
      return true;
    }
    return false;
  }

  /**
   * -1 is the endless marker that tick tests, so waves load without limit.
   */
  public final void setEndless(int spawnType)
  {
    spawnsLeft = -1;
  }

  /**
   * Image pixels are converted to world units through scaleToScreen. Example: at scale 416.67 a
   * 25-pixel width gives 10416, so 5208 on each side.
   */
  public final void setSpriteSize(Car s, Image imageSize)
  {
    int scaledWidth = scaleToScreen(imageSize.getWidth());
    int scaledHeight = scaleToScreen(imageSize.getHeight());
    // Set the extents as if the sprite is centered on its position
    s.extentLeft = scaledWidth / 2;
    s.extentRight = s.extentLeft;
    s.extentBottom = scaledHeight / 2;
    s.extentTop = s.extentBottom;
  }

  /**
   * Returns null when there are no tags or n is past the end.
   */
  public static String getSpriteText(Car s, int n)
  {
    if (s.tags != null && n < s.tags.length)
    {
      return s.tags[n];
    }
    return null;
  }

  /**
   * Returns 0 when there are no marks or n is past the end.
   */
  public static int getSpriteValue(Car s, int n)
  {
    if (s.marks != null && n < s.marks.length)
    {
      return s.marks[n];
    }
    return 0;
  }

  /**
   * A value of -1 is left untouched. Any other value is clamped at 0 after subtracting.
   */
  public static void decrementSpriteValue(Car s, int n, int amount)
  {
    if (s.marks != null && n < s.marks.length && s.marks[n] != -1)
    {
      s.marks[n] -= amount;
      if (s.marks[n] < 0)
      {
        s.marks[n] = 0;
      }
    }
  }

  /**
   * Switches to tilt mode and sets the active flag, which readState later uses to pick the player
   * again from the saved entities.
   */
  public final void setPlayer(int id, Car s)
  {
    mode = MODE_TILT;
    this.player = s;
    this.player.active = true;
    // Load the control icons
    leftImage = Device.getImage("/control_left.png");
    rightImage = Device.getImage("/control_right.png");
  }

  public final int getStickX()
  {
    return stickX;
  }

  public final int getStickY()
  {
    return stickY;
  }

  /**
   * Loads the images name_0.png to name_9.png as one set. If any is missing, nothing is cached and
   * digitImages is cleared, so drawNumber draws nothing and the next call tries again. A complete
   * set is cached and becomes the current digits.
   */
  public static boolean loadImages(String name)
  {
    Object cache;
    if ((cache = imageCache.get(name)) == null)
    {
      // Not cached so load images
      Image[] images = new Image[10];
      for (int i = 0; i < 10; i++)
      {
        images[i] = Device.getImage("/" + name + "_" + i + ".png");
        if (images[i] == null)
        {
          images = null;
          break;
        }
      }
      if (images == null)
      {
        digitImages = null;
        // Fail if any images fail to load
        return false;
      }
    else
    {
      imageCache.put(name, images);
      digitImages = images;
      digitWidth = digitImages[0].getWidth();
      digitHeight = digitImages[0].getHeight();
      return true;
    }
    }
    else
    {
      // Already loaded from cache
      digitImages = (Image[])cache;
      digitWidth = digitImages[0].getWidth();
      digitHeight = digitImages[0].getHeight();
      return true;
    }
  }

  /**
   * x and y mark the centre of the drawn number. A minus sign has no image but still advances one
   * digit width. Example: -42 with 8-pixel digits is 24 wide, starts at x-12 and leaves a blank
   * first slot.
   */
  public static void drawNumber(Graphics g, int num, int x, int y, int justify)
  {
    if (digitImages == null)
    {
      return;
    }
    // Draw a number on the screen by splitting it into the digits and using digit images
    String numStr = String.valueOf(num);
    int numWidth = numStr.length() * digitWidth;
    int numHeight = digitHeight;
    final int j = Graphics.TOP | Graphics.LEFT;
    x -= (numWidth / 2);
    y -= (numHeight / 2);
    for (int i = 0; i < numStr.length(); i++)
    {
      switch (numStr.charAt(i))
      {
        case '0' :
          g.drawImage(digitImages[0], x, y, j);
          break;
        case '1' :
          g.drawImage(digitImages[1], x, y, j);
          break;
        case '2' :
          g.drawImage(digitImages[2], x, y, j);
          break;
        case '3' :
          g.drawImage(digitImages[3], x, y, j);
          break;
        case '4' :
          g.drawImage(digitImages[4], x, y, j);
          break;
        case '5' :
          g.drawImage(digitImages[5], x, y, j);
          break;
        case '6' :
          g.drawImage(digitImages[6], x, y, j);
          break;
        case '7' :
          g.drawImage(digitImages[7], x, y, j);
          break;
        case '8' :
          g.drawImage(digitImages[8], x, y, j);
          break;
        case '9' :
          g.drawImage(digitImages[9], x, y, j);
          break;
      }
      x += digitWidth;
    }
    return;
  }

  public final void setScore(int score)
  {
    this.score = score;
  }

  public final int getScore()
  {
    return score;
  }

  // The score has been reported: start counting from zero again
  public final void clearScores()
  {
    score = 0;
  }

  protected final void setTheme(String name)
  {
    theme = name;
  }

  // Wave access
  public final CarRoster getWave()
  {
    return wave;
  }

  // Spawns an entity at the given x and y
  public final Car spawnEntity(String name, int x, int y, String animation)
  {
    clearSpawnParams();
    spawnParams.name = name;
    Car sprite = createSprite(spawnParams);
    sprite.name = name;
    sprite.posX = x;
    sprite.posY = y;
    sprite.label = null;
    sprite.id = nextId();
    // Make sure the car is marked as created and active
    setSpriteState(sprite, SPRITE_MOVING, SPRITE_ACTIVE);
    entities.addElement(sprite);
    return sprite;
  }

  // Find a live car by its id
  public final Car findById(long id)
  {
    Car sprite = null;
    // Check cars that have been created
    for (int i = 0; i < entities.size(); i++)
    {
      Car candidate;
      if ((candidate = (Car)entities.elementAt(i)) != null)
      {
        if (candidate.id == id)
        {
          sprite = candidate;
          break;
        }
      }
    }
    if (sprite == null && wave != null)
    {
      // Check cars in the waves
      for (int i = 0; i < wave.getCarCount(); i++)
      {
        Car candidate = wave.getCar(i);
        if (candidate != null)
        {
          if (candidate.id == id)
          {
            return candidate;
          }
        }
      }
    }
    return sprite;
  }

  private Car getEntity(int n)
  {
    return (Car)entities.elementAt(n);
  }

  /**
   * In landscape the axes are rotated: UP and DOWN drive stickX, and LEFT and RIGHT drive stickY
   * with inverted sign. Tilt mode ignores the vertical keys.
   */
  public final void onKeyPressed(int key)
  {
    // Set up the keys as digital 'stick'
    if (landscape)
    {
      if (Canvas.UP == key)
      {
        stickX = -100;
      }
      if (Canvas.DOWN == key)
      {
        stickX = 100;
      }
      if (mode != MODE_TILT)
      {
        if (Canvas.LEFT == key)
        {
          stickY = 100;
        }
        if (Canvas.RIGHT == key)
        {
          stickY = -100;
        }
      }
    }
    else
    {
      if (Canvas.LEFT == key)
      {
        stickX = -100;
      }
      if (Canvas.RIGHT == key)
      {
        stickX = 100;
      }
      if (mode != MODE_TILT)
      {
        if (Canvas.UP == key)
        {
          stickY = -100;
        }
        if (Canvas.DOWN == key)
        {
          stickY = 100;
        }
      }
    }
    // Set the fire requested value to true if fire is pressed
    if (Canvas.FIRE == key)
    {
      fireRequested = true;
    }
  }

  /**
   * Release clears the matching axis in every mode, including tilt.
   */
  public final void onKeyReleased(int key)
  {
    // Set up the keys as digital 'stick'
    if (landscape)
    {
      if (Canvas.UP == key)
      {
        stickX = 0;
      }
      if (Canvas.DOWN == key)
      {
        stickX = 0;
      }
      if (Canvas.LEFT == key)
      {
        stickY = 0;
      }
      if (Canvas.RIGHT == key)
      {
        stickY = 0;
      }
    }
    else
    {
      if (Canvas.LEFT == key)
      {
        stickX = 0;
      }
      if (Canvas.RIGHT == key)
      {
        stickX = 0;
      }
      if (Canvas.UP == key)
      {
        stickY = 0;
      }
      if (Canvas.DOWN == key)
      {
        stickY = 0;
      }
    }
  }

  /**
   * Press and drag behave the same; tick interprets the target according to the mode.
   */
  public final void pressStick(int cx, int cy)
  {
    stickActive = true;
    stickTargetX = cx;
    stickTargetY = cy;
  }

  public final void dragStick(int cx, int cy)
  {
    stickActive = true;
    stickTargetX = cx;
    stickTargetY = cy;
  }

  /**
   * The release coordinates are not used.
   */
  public void releaseStick(int cx, int cy)
  {
    // Reset the control positions
    resetStick();
  }

  /**
   * A leading timestamp is written, which load reads and skips. Exceptions are caught and the
   * method returns normally.
   */
  public final void save()
  {
    ByteArrayOutputStream rs = new ByteArrayOutputStream();
    DataOutputStream ds = new DataOutputStream(rs);
    try
    {
      ds.writeLong(System.currentTimeMillis());
      writeState(ds);
      Device.writeStore(SAVE_NAME, rs.toByteArray());
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Any exception while reading counts as no save.
   */
  public static boolean hasSave()
  {
    boolean result = false;
    try
    {
      if (Device.readStore(SAVE_NAME, 1) != null)
      {
        result = true;
      }
    }
    catch (Exception ex)
    {
    }
    return result;
  }

  // Read/write game state
  private boolean load()
  {
    byte[] data;
    if ((data = Device.readStore(SAVE_NAME, 1)) != null)
    {
      ByteArrayInputStream rs = new ByteArrayInputStream(data);
      DataInputStream ds = new DataInputStream(rs);
      try
      {
        ds.readLong();
        readState(ds);
        return true;
      }
      catch (Exception ex)
      {
        return false;
      }
    }
    return false;
  }

  /**
   * The field order must match readState exactly. Subclasses that override one of the pair must
   * keep both in the same order.
   */
  protected void writeState(DataOutputStream ds) throws IOException
  {
    ds.writeLong(nextId);
    ds.writeInt(score);
    ds.writeInt(mode);
    // Total game time
    ds.writeLong(totalTime);
    // Write spawn data
    ds.writeLong(lastSpawnTime);
    ds.writeInt(spawnsLeft);
    ds.writeInt(spawnIndex);
    ds.writeBoolean(allSpawned);
    // Write touch data
    ds.writeInt(stickX);
    ds.writeInt(stickY);
    ds.writeBoolean(fireRequested);
    // Write physical stick data
    ds.writeInt(xAxisLeft);
    ds.writeInt(yAxisTop);
    ds.writeInt(xAxisWidth);
    ds.writeInt(yAxisHeight);
    ds.writeInt(stickRadius);
    ds.writeInt(stickTargetX);
    ds.writeInt(stickTargetY);
    ds.writeDouble(xScale);
    ds.writeDouble(yScale);
    // Write offset data that is used by renderers
    ds.writeInt(offsetX);
    ds.writeInt(offsetY);
    ds.writeInt(particleCount);
    ds.writeInt(scrollSpeed);
    ds.writeBoolean(landscape);
    // Write entities
    Car sprite;
    // Each entity is preceded by its name, so readState can rebuild it through createSprite before
    // calling load on it.
    ds.writeInt(entities.size());
    for (int i = 0; i < entities.size(); i++)
    {
      sprite = (Car)entities.elementAt(i);
      ds.writeUTF(sprite.name);
      sprite.save(this, ds);
    }
    // Write cars if there are still some in play
    ds.writeBoolean(wave != null);
    if (wave != null)
    {
      wave.save(ds);
    }
  }

  protected void readState(DataInputStream ds) throws IOException
  {
    nextId = ds.readLong();
    score = ds.readInt();
    mode = ds.readInt();
    // Total game time
    totalTime = ds.readLong();
    // Read spawn data
    lastSpawnTime = ds.readLong();
    spawnsLeft = ds.readInt();
    spawnIndex = ds.readInt();
    allSpawned = ds.readBoolean();
    // Read touch data
    stickX = ds.readInt();
    stickY = ds.readInt();
    fireRequested = ds.readBoolean();
    // Read physical stick data
    xAxisLeft = ds.readInt();
    yAxisTop = ds.readInt();
    xAxisWidth = ds.readInt();
    yAxisHeight = ds.readInt();
    stickRadius = ds.readInt();
    stickTargetX = ds.readInt();
    stickTargetY = ds.readInt();
    xScale = ds.readDouble();
    yScale = ds.readDouble();
    // Read offset data
    offsetX = ds.readInt();
    offsetY = ds.readInt();
    particleCount = ds.readInt();
    scrollSpeed = ds.readInt();
    // Goes through setLandscape so scale and worldHeight are recomputed for the restored
    // orientation.
    setLandscape(ds.readBoolean());
    if (mode == MODE_TILT)
    {
      // Load the control icons
      leftImage = Device.getImage("/control_left.png");
      rightImage = Device.getImage("/control_right.png");
    }
    // Read entities
    Car sprite;
    int count = ds.readInt();
    entities.removeAllElements();
    for (int i = 0; i < count; i++)
    {
      clearSpawnParams();
      spawnParams.name = ds.readUTF();
      sprite = createSprite(spawnParams);
      sprite.load(this, ds);
      // Add persisted entities
      entities.addElement(sprite);
      // If several loaded entities are active, the last one becomes the player.
      if (sprite.active)
      {
        player = sprite;
      }
    }
    // Read cars if some were saved in play
    boolean writeWave = ds.readBoolean();
    // Overwrite any pre-generated wave so it is set to what was saved
    if (this.wave != null)
    {
      this.wave = null;
    }
    if (writeWave)
    {
      // The roster comes from loadWave at the saved index, and its contents are then replaced by
      // the saved data.
      this.wave = loadWave(spawnIndex);
      wave.load(ds);
    }
  }

  // Gets the total game time
  public final long getTotalTime()
  {
    return totalTime;
  }

  /**
   * Recomputes scale and worldHeight because the view width and height swap.
   */
  public final void setLandscape(boolean l)
  {
    landscape = l;
    computeScale(getViewWidth());
    Mission.worldHeight = (int)(scale * getViewHeight());
  }

  private int getViewWidth()
  {
    if (landscape)
    {
      return Device.screenHeight;
    }
    return Device.screenWidth;
  }

  private int getViewHeight()
  {
    if (landscape)
    {
      return Device.screenWidth;
    }
    return Device.screenHeight;
  }

  /**
   * Divides by scale and adds the offset. Example: posX 41667 at scale 416.67 gives 100 + offsetX.
   * In landscape on a 320-wide screen, view point (100, 50) becomes (270, 100).
   */
  public final int[] toScreenPoint(Car s)
  {
    int[] screenPos = { 0, 0 };
    // Convert the world position to screen space and add the offset
    screenPos[0] = (int)(s.posX / scale) + offsetX;
    screenPos[1] = (int)(s.posY / scale) + offsetY;
    if (landscape && Device.screenWidth > Device.screenHeight)
    {
      int temp = screenPos[0];
      screenPos[0] = Device.screenWidth - screenPos[1];
      screenPos[1] = temp;
    }
    return screenPos;
  }

  /**
   * Multiplies by scale, so it converts screen pixels into world units. Example: 24 pixels at
   * 416.67 gives 10000.
   */
  public final int scaleToScreen(int pixels)
  {
    return (int)(pixels * scale);
  }
}
