/*
 * Draws one entry, menu item or text line, and runs its action. The FIRE key and a release inside
 * the bounds both pass the action to Device.runAction. The /menu_bg.png background is loaded only
 * when the action is non-empty, so an entry without an action draws as plain text and ignores
 * input. Focus, kept by View in the session, switches the text to bold yellow.
 */
package ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ad.banner.AdView;
import app.ad.banner.Device;
import app.core.Session;

/**
 * A menu entry: /menu_bg.png with its expanded text, highlighted when focused;
 * FIRE or a tap runs its action. Without an action it is a line of text.
 */
public final class MenuItemWidget
implements AdView
{
	private Session session;
	private Image background;
	private int x;
	private int y;
	private int w;
	private int h;

	public final void loadImages(int screenWidth, int screenHeight, Session session, boolean landscape)
	{
		this.session = session;
		if (session.action.length() > 0)
			this.background = Device.getImage("/menu_bg.png");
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
		// The background is centred in the bounds, and the text is centred vertically by font
		// height: with h = 30 and a 14 px font, the text top is at y + 8.
		if (this.background != null)
			g.drawImage(this.background, x + w / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
		Font font = Font.getFont(Font.FACE_SYSTEM, session.focused ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font);
		g.setColor(session.focused ? 0xffff00 : 0xffffff);
		g.drawString(Device.expand(session.text), x + w / 2, y + (h - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
	}

	public final void onKeyDown(int keyCode, int gameAction)
	{
		if (gameAction == Canvas.FIRE && session.action.length() > 0)
			Device.runAction(session.action);
	}

	public final void onRelease(int px, int py)
	{
		// Only the release is tested, so a drag that starts elsewhere and ends inside the bounds
		// still runs the action.
		if (px >= x && py >= y && px < x + w && py < y + h && session.action.length() > 0)
			Device.runAction(session.action);
	}

	public final void onShow(boolean shown) {}
	public final void onHide() {}
	public final void onPress(int px, int py) {}
	public final void onDrag(int px, int py) {}
	public final void onPause() {}
	public final void onKeyUp(int keyCode, int gameAction) {}
	public final void onFling(int dx, int dy) {}
	public final void onResume() {}
}
