package ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.ad.banner.AdView;
import app.core.Session;

/**
 * STAND-IN for the social network sign-in, which can't be had here: it draws
 * that the network is not reachable.
 */
public final class FacebookScreen
implements AdView
{
	private int x;
	private int y;
	private int w;
	private int h;

	public final void onResize(int x, int y, int w, int h)
	{
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	public final void paint(Graphics g)
	{
		g.setColor(0x3b5998);
		g.fillRect(x, y, w, h);
		g.setColor(0xffffff);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.drawString("Facebook is not reachable here", x + w / 2, y + h / 2, Graphics.BASELINE | Graphics.HCENTER);
	}

	public final void loadImages(int screenWidth, int screenHeight, Session session, boolean landscape) {}
	public final void onShow(boolean shown) {}
	public final void onHide() {}
	public final void onPress(int px, int py) {}
	public final void onRelease(int px, int py) {}
	public final void onDrag(int px, int py) {}
	public final void onPause() {}
	public final void onKeyDown(int keyCode, int gameAction) {}
	public final void onKeyUp(int keyCode, int gameAction) {}
	public final void onFling(int dx, int dy) {}
	public final void onResume() {}
}
