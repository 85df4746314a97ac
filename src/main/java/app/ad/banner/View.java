/*
 * Keeps a view's entries in three parallel vectors with one shared index: screens, sessions and
 * bounds. Device.build adds the entries; each frame the game thread calls setPaused, update and
 * paint, which cover the first shown entries. Key and pointer events go to the open popup through
 * target(), and otherwise are handled here. The focus starts on the first entry with a non-empty
 * action and moves with UP and DOWN among such entries.
 */
package app.ad.banner;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.core.Session;

/**
 * The view being shown: its entries (screens with their sessions and bounds),
 * the focus, the soft keys ("Label|action"), the popup menu and the timed
 * next action. It is also Device's touch handler.
 */
class View
{
	final int id;
	final Vector screens = new Vector();
	final Vector sessions = new Vector();
	final Vector bounds = new Vector();
	/**
	 * The count of entries that are drawn and receive events. add raises it with each entry; in a
	 * popup, open resets it to 0 and step raises it by one per frame.
	 */
	int shown;
	/**
	 * -1 when no entry has an action; in that case key events reach every shown entry.
	 */
	int focus = -1;
	String left = "";
	String right = "";
	MenuModel popup;
	int nextDelay;
	String nextAction = "";
	/**
	 * Time in ms at which nextAction runs, or 0 for none.
	 */
	long nextAt;
	private boolean paused;
	private AdView touched;
	private boolean dragged;
	private int touchX;
	private int touchY;

	View(int id)
	{
		this.id = id;
	}

	final void add(AdView screen, Session session, int x, int y, int w, int h)
	{
		// Bounds are set before loadImages, so a screen knows its size when it loads.
		screen.onResize(x, y, w, h);
		screen.loadImages(Device.screenWidth, Device.screenHeight, session, Device.isLandscape());
		screens.addElement(screen);
		sessions.addElement(session);
		bounds.addElement(new int[] { x, y, w, h });
		if (focus < 0 && session.action.length() > 0)
		{
			// shown is the new entry's index here, because add raises it by one per entry.
			focus = shown;
			session.focused = true;
		}
		shown++;
	}

	final AdView screen(int i)
	{
		return (AdView) screens.elementAt(i);
	}

	// The popup while it is open, else this view
	final View target()
	{
		return popup != null && popup.isActive() ? popup : this;
	}

	final void show(boolean on)
	{
		for (int i = 0; i < shown; i++)
			screen(i).onShow(on);
		if (on && nextDelay > 0)
			nextAt = System.currentTimeMillis() + nextDelay;
	}

	final void update()
	{
		for (int i = 0; i < shown; i++)
			screen(i).onHide();
	}

	final void setPaused(boolean p)
	{
		if (p == paused)
			return;
		paused = p;
		for (int i = 0; i < shown; i++)
		{
			if (p)
				screen(i).onPause();
			else
				screen(i).onResume();
		}
	}

	final void paint(Graphics g)
	{
		for (int i = 0; i < shown; i++)
			screen(i).paint(g);
	}

	final void key(boolean pressed, int key, int action)
	{
		if (focus >= 0 && pressed && (action == Canvas.UP || action == Canvas.DOWN))
		{
			// move the focus to the next entry with an action, wrapping round
			int n = screens.size();
			// Adding n-1 modulo n steps back one place: with n = 4 and focus 0, UP gives 3. The
			// loop ends at the latest on the focused entry, which has an action.
			int step = action == Canvas.UP ? n - 1 : 1;
			int i = focus;
			do
				i = (i + step) % n;
			while (((Session) sessions.elementAt(i)).action.length() == 0);
			((Session) sessions.elementAt(focus)).focused = false;
			((Session) sessions.elementAt(i)).focused = true;
			focus = i;
			return;
		}
		for (int i = 0; i < shown; i++)
		{
			// When an entry has the focus, only that entry gets key events.
			if (focus >= 0 && i != focus)
				continue;
			if (pressed)
				screen(i).onKeyDown(key, action);
			else
				screen(i).onKeyUp(key, action);
		}
	}

	final void pointerPressed(int x, int y)
	{
		View t = target();
		if (t != this)
		{
			t.pointerPressed(x, y);
			return;
		}
		touched = null;
		dragged = false;
		touchX = x;
		touchY = y;
		// The search runs from the last entry added, so the topmost entry wins where bounds
		// overlap.
		for (int i = shown - 1; i >= 0 && touched == null; i--)
		{
			int[] r = (int[]) bounds.elementAt(i);
			if (x >= r[0] && y >= r[1] && x < r[0] + r[2] && y < r[1] + r[3])
				touched = screen(i);
		}
		if (touched != null)
			touched.onPress(x, y);
	}

	final void pointerDragged(int x, int y)
	{
		View t = target();
		if (t != this)
		{
			t.pointerDragged(x, y);
			return;
		}
		if (touched != null)
		{
			dragged = true;
			touched.onDrag(x, y);
		}
	}

	final void pointerReleased(int x, int y)
	{
		View t = target();
		if (t != this)
		{
			t.pointerReleased(x, y);
			return;
		}
		if (touched != null)
		{
			// The fling is measured from the press point and is sent before onRelease.
			if (dragged)
				touched.onFling(x - touchX, y - touchY);
			touched.onRelease(x, y);
			touched = null;
		}
	}
}
