/*
 * Pauses a running game with the right soft key and with hideNotify, checking that game time
 * stands still and goes on without counting the pause. It then leaves to the main menu, restarts
 * the program, resumes the saved game and compares time, ship position and wave cars with what was
 * saved. A new game after that must start afresh.
 */
package app.ad.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import app.core.Session;
import app.race.Car;
import app.race.Mission;

public class PauseResumeTest
{
	/**
	 * Opens the pause menu with the right soft key and waits until all its items have appeared,
	 * one a frame, so choose() can reach any of them.
	 */
	private static MenuModel pause()
	{
		Host.softKey(Device.rightKey);
		MenuModel menu = Device.getCurrentMenu();
		assertTrue(menu.isActive());
		Host.waitFor(() -> menu.loaded);
		return menu;
	}

	/**
	 * Looks only at the first Device.view.shown entries, those already on screen.
	 */
	private static boolean offersResume()
	{
		for (int i = 0; i < Device.view.shown; i++)
			if (((Session) Device.view.sessions.elementAt(i)).text.equals("${str.resume}"))
				return true;
		return false;
	}

	@Test
	public void pauseStandsStillContinueGoesOnAndResumeBringsBackTheSameGameAfterARestart() throws Exception
	{
		Host.start();
		assertFalse(offersResume());
		Host.choose("${str.new-game}");
		Host.waitForView("view.game");
		Mission game = Host.engine();
		// More than a second of play and at least one enemy, so the save later has cars to
		// compare.
		Host.waitFor(() -> game.getTotalTime() > 1000 && game.getWave().getCarCount() > 0);

		pause();
		long time = game.getTotalTime();
		Host.sleep(300);
		assertEquals(time, game.getTotalTime());
		Host.choose("${str.continue}");
		assertFalse(Device.getCurrentMenu().isActive());
		Host.sleep(150);
		assertTrue(game.getTotalTime() > time && game.getTotalTime() < time + 300); // the pause does not count

		// the phone hides the program: the game pauses the same way and the next key continues
		Host.canvas.hideNotify();
		time = game.getTotalTime();
		Host.sleep(150);
		assertEquals(time, game.getTotalTime());
		Host.key(Canvas.UP);
		Host.sleep(100);
		assertTrue(game.getTotalTime() > time);

		pause();
		time = game.getTotalTime();
		int x = game.findById(0).posX;
		int cars = game.getWave().getCarCount();
		Car first = game.getWave().getCar(0);
		Host.choose("${str.main-menu}");
		Host.waitForView("view.main");
		assertTrue(offersResume());

		Host.restart();
		assertTrue(offersResume());
		// Both calls are made while holding midlet.inputLock, so the hide reaches the program with
		// the resume choice and the loaded game's time stays at the saved value.
		synchronized (Host.midlet.inputLock)
		{
			Host.choose("${str.resume}");
			Host.canvas.hideNotify(); // the phone hides the program as it resumes: the loaded game stands still
		}
		Host.waitForView("view.resume");
		Mission resumed = Host.engine();
		assertTrue(resumed != game);
		assertEquals(time, resumed.getTotalTime());
		assertEquals(x, resumed.findById(0).posX);
		assertEquals(cars, resumed.getWave().getCarCount());
		assertEquals(first.getId(), resumed.getWave().getCar(0).getId());
		assertEquals(first.posX, resumed.getWave().getCar(0).posX);
		// The score follows a tenth of the total time within 5: a saved time of 2340 accepts
		// scores from 229 to 239.
		assertEquals(time / 10, Integer.parseInt(Device.getProperty("game.score")), 5);

		// New game after that starts afresh
		Host.key(Canvas.UP);
		pause();
		Host.choose("${str.main-menu}");
		Host.waitForView("view.main");
		Host.choose("${str.new-game}");
		Host.waitForView("view.game");
		assertTrue(Host.engine().getTotalTime() < 1000);
	}
}
