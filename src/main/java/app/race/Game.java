package app.race;

import javax.microedition.lcdui.Graphics;

import app.ad.banner.AdView;
import app.ad.banner.Device;
import app.core.Session;
import game.level.GameScene;

/**
 * Game entry implementing AdView.
 * Delegates all gameplay to a GameScene.
 */
public final class Game implements AdView {
	private Mission engine = new GameScene();

	private int cameraX, cameraY, viewWidth, viewHeight;
	private long startMillis, pauseMillis;
	private static String hashSalt = "YOUR_HASH_SALT";
	private static String appId = "YOUR_APP_ID";

	public final void loadImages(int screenWidth, int screenHeight, Session session, boolean landscape) {

		// Takes the view from the last onResize; without one before this call, all four values are
		// 0.
		engine.cameraX = cameraX;
		engine.cameraY = cameraY;
		engine.viewHeight = viewHeight;
		engine.viewWidth = viewWidth;
		engine.start();
	}

	public final void onResize(int x, int y, int w, int h) {

		cameraX = x;
		cameraY = y;
		viewWidth = w;
		viewHeight = h;
	}

	public static AdView create(String params) {
		return GameScene.createEntity(params);
	}

	/**
	 * Submit high score and set highscore state params.
	 */
	public final void onShow(boolean shown) {
		// Set score fields so highscore state can work
		Device.setProperty("hs.appid", appId);
		Device.setProperty("hs.score", "" + (engine.getScore()));
		Device.setProperty("game.score", "" + (engine.getScore()));

		// Update high score record
		int highScore = Device.getIntProperty("hs.high-score", 0);
		// The stored high score only ever rises.
		if (engine.getScore() > highScore) {
			Device.setProperty("hs.high-score", "" + (engine.getScore()));
		}
		engine.clearScores();
		if (Mission.hasSave()) {
			Device.setProperty("game.resume", "true");
			Device.setProperty("game.no-resume", "");
		} else {
			Device.setProperty("game.resume", "");
			Device.setProperty("game.no-resume", "true");
		}
	}

	public static void sendHash() {
		Device.setProperty("hs.appid", appId);
		int s = Device.getIntProperty("hs.score", 0);
		String nick = Device.getProperty("hs.nickname");
		// Salt, score and nick are joined in this order; a null nick is appended as "null" by
		// string concatenation.
		Device.setProperty("hs.hash", "" + hashString(hashSalt + s + nick));
	}

	public static void clearScores() {
		Device.setProperty("hs.appid", appId);
		Device.setProperty("hs.score", "");
		Device.setProperty("hs.hash", "");
	}

	public final void onFling(int dx, int dy) {
		cameraX += dx;
		cameraY += dy;
	}

	public final void paint(Graphics g) {
		engine.render(g);
	}

	public final void onKeyDown(int keyCode, int gameAction) {
		engine.onKeyPressed(gameAction);
	}

	public final void onKeyUp(int keyCode, int gameAction) {
		engine.onKeyReleased(gameAction);
	}

	public final void onPress(int x, int y) {
		engine.pressStick(x, y);
	}

	public final void onDrag(int x, int y) {
		engine.dragStick(x, y);
	}

	public final void onRelease(int x, int y) {
		engine.releaseStick(x, y);
	}

	public final void onHide() {
		// Initialize totalTime to non-zero on first timer tick to
		// ensure it's never 0 (avoids "0 is default" ambiguity)
		if (engine.totalTime == 0) {
			engine.totalTime = 1;
			// Anchors the first delta so it is not measured from 0.
			startMillis = System.currentTimeMillis();
		}
		// Handle case where startMillis is 0
		if (startMillis == 0) {
			startMillis = System.currentTimeMillis();
		}
		// Calculate elapsed time (milliseconds)
		long now = System.currentTimeMillis();
		// Real milliseconds since the previous tick; startMillis is reset after tick, so time
		// spent inside tick counts toward the next delta.
		long deltaTime = now - startMillis;
		engine.totalTime = engine.totalTime + deltaTime;
		engine.tick();
		// Reset start time for next frame
		startMillis = System.currentTimeMillis();
	}

	public final void onResume() {
		// Calculate paused time and adjust startMillis to account for it
		long now = System.currentTimeMillis();
		long pausedTime = now - pauseMillis;
		// Moves the anchor forward by the pause, so a 5000 ms pause adds nothing to the next
		// delta.
		startMillis = startMillis + pausedTime;
	}

	public final void onPause() {
		engine.update();
		pauseMillis = System.currentTimeMillis();
	}

	// sdbm-style string hash
	private static long hashString(String str) {
		int hash = 0;
		int i = 0;
		while (i < str.length()) {
  		int c = str.charAt(i);
  		// Equals hash * 65599 + c in 32-bit int arithmetic, wrapping on overflow.
  		hash = c + (hash << 6) + (hash << 16) - hash;
			i += 1;
		}
		// Clears the sign bit so the result is never negative.
		return hash & 0x7fffffff;
	}
}
