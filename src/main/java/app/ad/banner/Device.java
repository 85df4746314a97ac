/*
 * Loads key=value lines from /app.properties into a property table, lets settings saved in a
 * record store override them, and builds numbered views from property entries. initialize, which
 * needs the canvas to exist, starts a game thread that runs frame about every 40 ms under
 * inputLock. Each frame applies a view queued by showView, steps the popup, fires the timed next
 * action, updates the view and refreshes the soft key labels, then asks the canvas to repaint. Key
 * and touch input go to the shown view or its open popup. Soft keys, menu items and timers all run
 * their actions through runAction.
 */
package app.ad.banner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import app.core.Session;

/**
 * The screen/view framework under the game: properties and settings, record
 * stores, images, the views of /app.properties, input, drawing and the frame
 * loop that GameCanvas shows.
 */
public abstract class Device
extends MIDlet
implements Runnable
{
	/**
	 * NO_VIEW in currentView means no switch is queued; VIEW_ROOT as a switch target makes
	 * changeView end the MIDlet.
	 */
	public static final int NO_VIEW = -2;
	public static final int VIEW_ROOT = -1;
	public static final String storePrefix = "wrace";
	/**
	 * Key codes that handleKey treats as the soft keys: a press runs the left or right soft key
	 * action and never reaches a screen.
	 */
	static final int leftKey = -6;
	static final int rightKey = -7;

	public static int screenWidth;
	public static int screenHeight;
	public static int usableHeight;
	static int statusY;
	static int bgColor = 0x000020;
	static Image bottomBar;
	static Image splashImage;
	static Image splashOverlay;
	static String leftLabel = "";
	static String rightLabel = "";
	static boolean wrongOrientation;
	static boolean active;
	static boolean playing;
	static boolean showHud;
	static boolean skipRelease;
	/**
	 * Written by showView from any thread, then read and cleared by the game thread in frame.
	 */
	static volatile int currentView = NO_VIEW;
	public static Random random;

	static Device instance;
	/**
	 * properties holds every value, whether it came from the file, saved settings or setProperty;
	 * settings holds only the values that are not temporary, which are the ones flushSettings
	 * writes.
	 */
	private static Hashtable properties;
	private static Hashtable settings;
	private static Hashtable images;
	static View view;
	private static View prepared;
	/**
	 * busy is true only while frame applies a queued switch; switches counts the calls to
	 * changeView.
	 */
	private static boolean busy;
	private static int switches;

	Object paintLock;
	Object inputLock;
	View touchHandler;
	GameCanvas canvas;
	private Thread loop;
	private int touchId;

	/**
	 * Each line is trimmed and kept only if it has an '=' after at least one character and does
	 * not start with '#'. Key and value are trimmed, so "a = 1" stores "a" as "1", while "=x" is
	 * skipped because eq is 0. A missing resource or a read error leaves the table empty.
	 */
	protected Device()
	{
		instance = this;
		properties = new Hashtable();
		settings = new Hashtable();
		images = new Hashtable();
		view = null;
		prepared = null;
		currentView = NO_VIEW;
		skipRelease = false;
		try
		{
			InputStream in = getClass().getResourceAsStream("/app.properties");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != -1)
				bytes.write(c);
			in.close();
			// Lines are split on '\n' only; a trailing '\r' from CRLF files is removed by the trim
			// below.
			String[] lines = split(new String(bytes.toByteArray(), "UTF-8"), '\n');
			for (int i = 0; i < lines.length; i++)
			{
				String line = lines[i].trim();
				int eq = line.indexOf('=');
				if (eq > 0 && !line.startsWith("#"))
					properties.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
		catch (Exception ex)
		{}
	}

	// ---- properties and settings

	public static String getProperty(String name)
	{
		return getProperty(name, "");
	}

	public static String getProperty(String name, String def)
	{
		String value = (String) properties.get(name);
		return value == null ? def : value;
	}

	/**
	 * A missing name yields "", which fails to parse, so it returns def, the same as a non-numeric
	 * value.
	 */
	public static int getIntProperty(String name, int def)
	{
		try
		{ return Integer.parseInt(getProperty(name, "").trim()); }
		catch (Exception ex)
		{ return def; }
	}

	/**
	 * The value takes effect at once either way; temporary only decides whether flushSettings will
	 * write it, and it drops any saved value of the name.
	 */
	public static void setProperty(String name, String value, boolean temporary)
	{
		properties.put(name, value);
		if (temporary)
			settings.remove(name);
		else
			settings.put(name, value);
	}

	// A user's change: the MIDlet decides how it is kept
	public static void setProperty(String name, String value)
	{
		instance.onSettingChanged(name, value);
	}

	/**
	 * By default a user's change is applied as temporary and not saved. A value equal to the
	 * current one changes nothing. A name with no value gets null from getProperty, so it is
	 * always stored.
	 */
	protected void onSettingChanged(String name, String value)
	{
		if (!value.equals(getProperty(name, null)))
			setProperty(name, value, true);
	}

	// Writes the values that are not temporary, set since start
	public static void flushSettings()
	{
		// Layout: an int count, then name and value pairs as UTF strings; onStart reads the same
		// layout back from record 1.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			out.writeInt(settings.size());
			for (Enumeration e = settings.keys(); e.hasMoreElements();)
			{
				String name = (String) e.nextElement();
				out.writeUTF(name);
				out.writeUTF((String) settings.get(name));
			}
			writeStore(storePrefix + "_cfg", bytes.toByteArray());
		}
		catch (Exception ex)
		{}
	}

	// Reads the saved settings back
	public void onStart()
	{
		// Record 1 is the single record that writeStore adds to a new store. A missing store gives
		// null and the file values stay.
		byte[] data = readStore(storePrefix + "_cfg", 1);
		if (data == null)
			return;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try
		{
			// Loading with temporary set to false puts each pair back into settings, so the next
			// flush keeps it. A truncated record stops at the first read that fails, and the pairs
			// read before it are kept.
			for (int n = in.readInt(); n > 0; n--)
				setProperty(in.readUTF(), in.readUTF(), false);
		}
		catch (Exception ex)
		{}
	}

	// Replaces each ${name} with the property
	public static String expand(String s)
	{
		// Example with a=1: "${a}-x" becomes "1-x", and an unknown name becomes "". A "${" without
		// a later '}' ends the loop, and the rest is copied unchanged.
		StringBuffer out = new StringBuffer();
		int from = 0;
		int start;
		int end;
		while ((start = s.indexOf("${", from)) >= 0 && (end = s.indexOf('}', start)) > 0)
		{
			out.append(s.substring(from, start)).append(getProperty(s.substring(start + 2, end), ""));
			from = end + 1;
		}
		return out.append(s.substring(from)).toString();
	}

	// ---- record stores, one record each

	public static byte[] readStore(String name, int id)
	{
		try
		{
			// false: a store that does not exist throws, and the method returns null without
			// creating it.
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getRecord(id);
			store.closeRecordStore();
			return data;
		}
		catch (Exception ex)
		{ return null; }
	}

	public static void writeStore(String name, byte[] data)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, true);
			// Each store keeps one record: the first write adds it and later writes overwrite
			// record 1.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception ex)
		{}
	}

	public static void deleteStore(String name)
	{
		try
		{ RecordStore.deleteRecordStore(name); }
		catch (Exception ex)
		{}
	}

	// ---- images

	public static Image getImage(String path)
	{
		return getImage(path, true);
	}

	/**
	 * A cached image is returned without loading. A failed load returns null and is not cached, so
	 * the next call tries again. With cache false, a new image is loaded on each call unless the
	 * path is already cached.
	 */
	public static Image getImage(String path, boolean cache)
	{
		Image image = (Image) images.get(path);
		if (image == null)
		{
			image = instance.loadImage(path);
			if (cache && image != null)
				images.put(path, image);
		}
		return image;
	}

	protected Image loadImage(String path)
	{
		try
		{ return Image.createImage(path); }
		catch (Exception ex)
		{ return null; }
	}

	// ---- views

	public static int getView(String name)
	{
		// Views are referred to by number through name properties, such as view.splash; a missing
		// or non-numeric value gives NO_VIEW.
		return getIntProperty(name, NO_VIEW);
	}

	/**
	 * Only queues the switch, which frame applies on the game thread. A second call before that
	 * frame replaces the first.
	 */
	public static void showView(int id)
	{
		currentView = id;
	}

	public static boolean isViewPending()
	{
		return currentView != NO_VIEW;
	}

	public static boolean isBusy()
	{
		return busy;
	}

	// Builds a view ahead so that showing it is quick
	public static void prepareView(int id)
	{
		// changeView uses this view only when its id matches the target; any switch discards it.
		prepared = build(id);
	}

	public static MenuModel getCurrentMenu()
	{
		View v = view;
		return v == null ? null : v.popup;
	}

	/**
	 * The default returns null, so build skips every entry; subclasses map screen ids to AdView
	 * instances.
	 */
	public AdView createScreen(String id)
	{
		return null;
	}

	/**
	 * The old view gets onShow(false) before the new one is built or shown. The new view also
	 * becomes the touch handler.
	 */
	protected void changeView(int id, int shownId)
	{
		if (id == VIEW_ROOT)
		{
			destroyApp(true);
			notifyDestroyed();
			return;
		}
		switches++;
		if (view != null)
			view.show(false);
		View v = prepared != null && prepared.id == id ? prepared : build(id);
		prepared = null;
		view = v;
		touchHandler = v;
		v.show(true);
	}

	// ID.K=screen-id|x|y|w|h|text|action|if, ID.left, ID.right, ID.next=ms|action, ID.menu.K=Label|action
	private static View build(int id)
	{
		View v = new View(id);
		String prefix = id + ".";
		for (int k = 0; getProperty(prefix + k, null) != null; k++)
		{
			// The appended separators guarantee at least eight fields, so "app.x" alone still
			// yields f[7] as "".
			String[] f = split(getProperty(prefix + k) + "|||||||", '|');
			AdView screen;
			if ((f[7].length() == 0 || getProperty(f[7], "").length() > 0) && (screen = instance.createScreen(f[0])) != null)
				v.add(screen, new Session(f[5], f[6]), size(f[1]), size(f[2]), size(f[3]), size(f[4]));
		}
		v.left = getProperty(prefix + "left", "");
		v.right = getProperty(prefix + "right", "");
		// "2000|5" gives a 2000 ms delay and action "5". With no next property, "0|" gives no
		// delay and an empty action.
		String[] next = split(getProperty(prefix + "next", "0") + "|", '|');
		v.nextDelay = Integer.parseInt(next[0].trim());
		v.nextAction = next[1];
		String menu = prefix + "menu.";
		int n = 0;
		while (getProperty(menu + n, null) != null)
			n++;
		if (n > 0)
		{
			MenuModel m = new MenuModel(id);
			int h = getIntProperty("sz-menu-h", 0);
			// Menu items are stacked and centred in usableHeight. With 3 items of height 30 and
			// usableHeight 290, the first y is (290-90)/2 = 100, then 130 and 160.
			int y = (usableHeight - n * h) / 2;
			for (int k = 0; k < n; k++, y += h)
			{
				String[] f = split(getProperty(menu + k) + "|", '|');
				m.add(instance.createScreen("app.menu-item"), new Session(f[0], f[1]), getIntProperty("sz-menu-x", 0), y, getIntProperty("sz-menu-w", 0), h);
			}
			m.left = getProperty(menu + "left", v.left);
			m.right = getProperty(menu + "right", v.right);
			v.popup = m;
		}
		return v;
	}

	// A sum of numbers and property names
	private static int size(String expr)
	{
		// "sz-top+4" gives the value of sz-top plus 4. Unknown names and empty terms count as 0.
		String[] terms = split(expr, '+');
		int sum = 0;
		for (int i = 0; i < terms.length; i++)
		{
			try
			{ sum += Integer.parseInt(terms[i].trim()); }
			catch (Exception ex)
			{ sum += getIntProperty(terms[i].trim(), 0); }
		}
		return sum;
	}

	// Steps separated by ';': a view id, name=value, open:URL, menu or close
	public static void runAction(String action)
	{
		// The action is expanded once before splitting, so a property value containing ';' adds
		// steps. "menu" toggles the popup. A name=value step goes through the user path via
		// onSettingChanged. Errors from open: are ignored, and a number queues a view switch.
		String[] steps = split(expand(action), ';');
		for (int i = 0; i < steps.length; i++)
		{
			String step = steps[i].trim();
			MenuModel menu = getCurrentMenu();
			int eq = step.indexOf('=');
			if (step.startsWith("open:"))
			{
				try
				{ instance.platformRequest(step.substring(5)); }
				catch (Exception ex)
				{}
			}
			else if (step.equals("menu") && menu != null && !menu.isActive())
				menu.open();
			else if ((step.equals("menu") || step.equals("close")) && menu != null)
				menu.close();
			else if (eq > 0)
				setProperty(step.substring(0, eq), step.substring(eq + 1));
			else if (step.length() > 0)
				showView(Integer.parseInt(step));
		}
	}

	// ---- input

	final void handleKey(boolean pressed, int key)
	{
		// skipRelease is set by pauseGame. The first key event afterwards is swallowed and clears
		// the flag, and until then frame keeps the view paused.
		if (skipRelease)
		{
			skipRelease = false;
			return;
		}
		if (view == null)
			return;
		View t = view.target();
		if (key == leftKey || key == rightKey)
		{
			if (pressed)
			{
				// The action is the part after '|'. Labels are cleared before running it, so frame
				// rebuilds them from whatever view follows.
				String[] soft = split((key == leftKey ? t.left : t.right) + "|", '|');
				resetSoftKeys();
				runAction(soft[1]);
			}
			return;
		}
		int action = 0;
		// 0 is passed when the canvas cannot map the key to a game action.
		try
		{ action = canvas.getGameAction(key); }
		catch (Exception ex)
		{}
		t.key(pressed, key, action);
	}

	final void updateTouch()
	{
		touchHandler = view;
	}

	static int getTouchId(Device d)
	{
		return d.touchId;
	}

	static void setTouchId(Device d, int id)
	{
		d.touchId = id;
	}

	// The number of view switches so far: a touch begun before a switch is ignored after it
	static int nextTouchId()
	{
		return switches;
	}

	static void resetSoftKeys()
	{
		leftLabel = "";
		rightLabel = "";
	}

	// ---- drawing

	static void renderBase(Graphics g)
	{
		g.setColor(bgColor);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	final void renderScene(Graphics g)
	{
		View v = view;
		if (v != null)
			v.paint(g);
	}

	final void renderOverlay(Graphics g)
	{
		Font font = Font.getDefaultFont();
		// The text is centred in usableHeight on a black band that reaches 4 px above and below
		// the font.
		int y = (usableHeight - font.getHeight()) / 2;
		g.setColor(0);
		g.fillRect(0, y - 4, screenWidth, font.getHeight() + 8);
		g.setColor(0xffffff);
		g.setFont(font);
		g.drawString(expand("${str.paused}"), screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
	}

	final void renderHud(Graphics g)
	{
		// The labels are anchored to the bottom edge, over the bottom bar drawn at statusY.
		g.drawImage(bottomBar, 0, statusY, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xffffff);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.drawString(leftLabel, 2, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(rightLabel, screenWidth - 2, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
	}

	final void renderMenu(Graphics g)
	{
		MenuModel m = getCurrentMenu();
		if (m != null && m.isActive())
			m.paint(g);
	}

	// ---- life

	protected void startApp()
	{
		// The canvas is created once, so a restart after pauseApp shows the same one.
		if (canvas == null)
			canvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp()
	{
		pauseGame(this);
	}

	protected void destroyApp(boolean unconditional)
	{
		// Clearing loop stops run at its next check and makes frame return early.
		active = false;
		loop = null;
	}

	static Thread getGameState(Device d)
	{
		return d.loop;
	}

	static void initialize(Device d)
	{
		// The screen size and bottom bar must come first because usableHeight depends on them.
		// onStart runs before the first view is queued, so saved settings apply when it is built.
		// The thread starts last.
		screenWidth = d.canvas.getWidth();
		screenHeight = d.canvas.getHeight();
		bottomBar = getImage("/bottom_bar.png");
		usableHeight = screenHeight - bottomBar.getHeight();
		statusY = usableHeight;
		splashImage = getImage("/splash.png");
		d.onStart();
		active = true;
		playing = true;
		showHud = true;
		showView(getView("view.splash"));
		d.loop = new Thread(d);
		d.loop.start();
	}

	public final void run()
	{
		while (loop == Thread.currentThread())
		{
			long start = System.currentTimeMillis();
			synchronized (inputLock)
			{
				frame();
			}
			GameCanvas.repaintAndFlush(canvas);
			// The frame target is 40 ms with at least 5 ms of sleep: a 30 ms frame sleeps 10 ms
			// and a 50 ms frame sleeps 5 ms.
			long wait = 40 - (System.currentTimeMillis() - start);
			try
			{ Thread.sleep(wait > 5 ? wait : 5); }
			catch (InterruptedException ex)
			{}
		}
	}

	// One frame: the queued view, the popup, the timed next, the per-frame update and the soft key labels
	private void frame()
	{
		// currentView is cleared before changeView, so a showView made during the switch is queued
		// for the next frame.
		if (currentView != NO_VIEW)
		{
			busy = true;
			int id = currentView;
			currentView = NO_VIEW;
			changeView(id, view == null ? NO_VIEW : view.id);
			busy = false;
		}
		View v = view;
		// After destroyApp or a switch to VIEW_ROOT, the frame stops here.
		if (v == null || loop != Thread.currentThread())
			return;
		MenuModel m = v.popup;
		if (m != null)
			m.step();
		// 0 means no timer. It is reset before the action runs, so it fires once per showing.
		if (v.nextAt > 0 && System.currentTimeMillis() >= v.nextAt)
		{
			v.nextAt = 0;
			runAction(v.nextAction);
		}
		// The view is paused while a key is being skipped or the popup is open; setPaused calls
		// the screens only when this changes.
		boolean paused = skipRelease || (m != null && m.isActive());
		v.setPaused(paused);
		if (!paused)
			v.update();
		View t = v.target();
		// A label is the expanded first field of the "Label|action" soft key definition of the
		// view or its open popup.
		leftLabel = expand(split(t.left + "|", '|')[0]);
		rightLabel = expand(split(t.right + "|", '|')[0]);
	}

	static void pauseGame(Device d)
	{
		skipRelease = true;
		View v = view;
		if (v != null)
			v.setPaused(true);
	}

	public static boolean vibrate(int ms)
	{
		// Returns false unless sys.vibration is exactly "on".
		if (!getProperty("sys.vibration", "").equals("on"))
			return false;
		Display.getDisplay(instance).vibrate(ms);
		return true;
	}

	public static boolean isPurchased()
	{
		return Billing.isPaid();
	}

	// ---- helpers

	public static String[] split(String s, char c)
	{
		// split("a||b", '|') gives "a", "", "b", and a trailing separator adds a final "". This is
		// why callers append "|" to be sure that index 1 exists.
		Vector parts = new Vector();
		int from = 0;
		int at;
		while ((at = s.indexOf(c, from)) >= 0)
		{
			parts.addElement(s.substring(from, at));
			from = at + 1;
		}
		parts.addElement(s.substring(from));
		String[] out = new String[parts.size()];
		parts.copyInto(out);
		return out;
	}

	public static int random(int n)
	{
		// >>> 1 clears the sign bit, so for n > 0 the result lies in 0..n-1.
		return (random.nextInt() >>> 1) % n;
	}

	public static boolean isLandscape()
	{
		return screenWidth > screenHeight;
	}

	public static int getMenuPadding()
	{
		return 4;
	}
}
