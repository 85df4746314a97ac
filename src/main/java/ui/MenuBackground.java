/*
 * Draws a menu screen's backdrop: the header image /top_header.png centred on the top edge, with
 * the rest of the bounds filled in dark blue. The image comes from Device's cache in loadImages,
 * and every input callback does nothing.
 */
package ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ad.banner.AdView;
import app.ad.banner.Device;
import app.core.Session;

/**
 * A menu view's background: /top_header.png across the top, the rest of its
 * bounds filled.
 */
public final class MenuBackground
implements AdView
{
	private Image header;
	private int x;
	private int y;
	private int w;
	private int h;

	public final void loadImages(int screenWidth, int screenHeight, Session session, boolean landscape)
	{
		this.header = Device.getImage("/top_header.png");
	}

	public final void onResize(int x, int y, int w, int h)
	{
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	public final void paint(Graphics g)
	{
		g.setColor(0x203050);
		// The fill starts below the header's height so the header is not painted over. loadImages
		// must have run before paint, because the header's height is read here.
		g.fillRect(x, y + header.getHeight(), w, h - header.getHeight());
		g.drawImage(header, x + w / 2, y, Graphics.TOP | Graphics.HCENTER);
	}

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
