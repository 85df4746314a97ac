/*
 * Edits one property. paint shows the expanded text next to the current value of the property
 * named by the session action, framed and highlighted when focused. FIRE or a release inside the
 * bounds puts a TextBox of at most 16 characters over the canvas. OK stores the text through
 * Device.setProperty, so onSettingChanged decides whether it is kept, and both commands return to
 * the canvas.
 */
package app.ad.banner;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import app.core.Session;

/**
 * Shows its text and the value of the property its action names; FIRE or a
 * tap opens a TextBox, whose OK stores the text with setProperty(name, value).
 */
public final class TextInputWidget
implements AdView, CommandListener
{
	static final Command OK = new Command("OK", Command.OK, 1);
	private static final Command BACK = new Command("Back", Command.BACK, 2);
	private Session session;
	private TextBox box;
	private int x;
	private int y;
	private int w;
	private int h;

	public final void loadImages(int screenWidth, int screenHeight, Session session, boolean landscape)
	{
		this.session = session;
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
		Font font = Font.getFont(Font.FACE_SYSTEM, session.focused ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font);
		g.setColor(session.focused ? 0xffff00 : 0xffffff);
		// drawRect covers w+1 by h+1 pixels, so w-1 and h-1 keep the frame inside the bounds.
		g.drawRect(x, y, w - 1, h - 1);
		g.drawString(Device.expand(session.text) + ": " + Device.getProperty(session.action), x + w / 2, y + (h - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
	}

	public final void onKeyDown(int keyCode, int gameAction)
	{
		if (gameAction == Canvas.FIRE)
			open();
	}

	public final void onRelease(int px, int py)
	{
		// The hit test is half-open: x and y are inclusive, x+w and y+h are exclusive.
		if (px >= x && py >= y && px < x + w && py < y + h)
			open();
	}

	private void open()
	{
		// The box opens prefilled with the property's current value.
		box = new TextBox(Device.expand(session.text), Device.getProperty(session.action), 16, TextField.ANY);
		box.addCommand(OK);
		box.addCommand(BACK);
		box.setCommandListener(this);
		Display.getDisplay(Device.instance).setCurrent(box);
	}

	public final void commandAction(Command c, Displayable d)
	{
		// BACK leaves the property unchanged.
		if (c == OK)
			Device.setProperty(session.action, box.getString());
		Display.getDisplay(Device.instance).setCurrent(Device.instance.canvas);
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
