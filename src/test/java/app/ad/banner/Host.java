package app.ad.banner;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import app.core.Session;
import app.race.Car;
import app.race.Mission;

/**
 * Runs the real MIDlet in-process in MicroEmulator's Headless host and plays it
 * through GameCanvas, as the player does. Surefire gives each test class its own JVM.
 */
public final class Host
{
	public static Device midlet;
	public static GameCanvas canvas;
	// the ids of the views shown, in order, as seen while waiting
	public static final Vector shown = new Vector();
	// what the program asked the phone to open (platformRequest), as the headless host reports it
	public static final Vector requests = new Vector();

	// Starts MIDletEntry and waits for the main menu
	public static Device start()
	{
		// The listener is added before the host starts so no message is missed; every message text
		// goes into requests, not only the opened addresses.
		Message.addListener((level, title, text, error) -> requests.addElement(text));
		// Record stores are kept in memory, so they last only as long as this JVM; the daemon
		// thread lets the JVM end without closing the host.
		Thread host = new Thread(() -> Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "MIDletEntry" }));
		host.setDaemon(true);
		host.start();
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Device);
		return started();
	}

	// Closes the program and starts it again on the same record stores, as the host's launcher does
	public static Device restart() throws Exception
	{
		Device old = midlet;
		// startMidlet is not public, so it is reached by reflection; it is given the old MIDlet's
		// access so the same host and stores are reused.
		Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
		start.setAccessible(true);
		start.invoke(MIDletBridge.getMicroEmulator(), Class.forName("MIDletEntry"), MIDletBridge.getMIDletAccess(old));
		// The old instance may still be current for a while, so the wait is for a different
		// Device.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Device && MIDletBridge.getCurrentMIDlet() != old);
		return started();
	}

	private static Device started()
	{
		midlet = (Device) MIDletBridge.getCurrentMIDlet();
		waitFor(() -> Device.getGameState(midlet) != null);
		// the splash leads to the main menu, or to askbuy when purchased
		waitForView("dyn.view-askbuy");
		canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
		return midlet;
	}

	public static void waitFor(BooleanSupplier condition)
	{
		// Every wait fails the test after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		for (;;)
		{
			View v = Device.view;
			// A view is added only when it differs from the last one, and only views seen during a
			// wait are listed; one shown and left between two 10 ms polls is missed.
			if (v != null && (shown.isEmpty() || !shown.lastElement().equals(v.id)))
				shown.addElement(v.id);
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(10);
		}
	}

	public static void waitForView(String name)
	{
		// A view that is still pending or busy may not take keys yet, so both must be clear.
		waitFor(() -> Device.view != null && Device.view.id == Device.getView(name) && !Device.isViewPending() && !Device.isBusy());
	}

	public static void sleep(long ms)
	{
		// An interrupt is ignored; the sleep then ends early.
		try
		{ Thread.sleep(ms); }
		catch (InterruptedException ex)
		{}
	}

	// A key pressed and released as the phone sends it
	public static void key(int gameAction)
	{
		softKey(canvas.getKeyCode(gameAction));
	}

	public static void softKey(int code)
	{
		canvas.keyPressed(code);
		canvas.keyReleased(code);
		// The pause gives the program time to handle the key before the next one.
		sleep(100);
	}

	// Moves the focus to the entry with the given text and presses FIRE on it
	public static void choose(String text)
	{
		View v = Device.view.target();
		// Presses DOWN at most once per entry; if the text is never found, FIRE still goes to
		// whatever entry has the focus.
		for (int i = 0; i < v.screens.size() && !((Session) v.sessions.elementAt(v.focus)).text.equals(text); i++)
			key(Canvas.DOWN);
		key(Canvas.FIRE);
	}

	// The engine behind the shown game view
	public static Mission engine() throws Exception
	{
		return engine(Device.view.screen(0));
	}

	public static Mission engine(Object game) throws Exception
	{
		// The view keeps its engine in a non-public field named engine.
		Field f = game.getClass().getDeclaredField("engine");
		f.setAccessible(true);
		return (Mission) f.get(game);
	}

	// Starts a new game from the main menu and crashes an enemy onto the ship: the game-over view
	public static Mission playToGameOver(long ms) throws Exception
	{
		choose("${str.new-game}");
		waitForView("view.game");
		Mission game = engine();
		// Lets the game run first, so the score is above zero at the crash.
		sleep(ms);
		waitFor(() -> game.getWave() != null);
		// The wave is changed under the program's inputLock, so the change does not interleave
		// with the program's own work under that lock.
		synchronized (midlet.inputLock)
		{
			Car ship = game.findById(0);
			game.getWave().spawnCar("a.1", ship.posX, ship.posY - 20000);
		}
		waitForView("view.gameover");
		return game;
	}
}
