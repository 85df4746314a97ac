package app.ad.banner;

import app.core.Session;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that stands in one entry of a view. Device calls, per entry of a
 * view being shown: onResize, loadImages, then onShow(true); every frame
 * onHide() unless paused, and paint; onShow(false) when the view is left.
 */
public interface AdView {
	void onShow(boolean shown);
	void onHide();
	void loadImages(int screenWidth, int screenHeight, Session session, boolean landscape);
	void onResize(int x, int y, int w, int h);
	void onPress(int x, int y);
	void onRelease(int x, int y);
	void onDrag(int x, int y);
	void paint(Graphics g);
	void onPause();
	void onKeyDown(int keyCode, int gameAction);
	void onKeyUp(int keyCode, int gameAction);
	void onFling(int dx, int dy);
	void onResume();
}
