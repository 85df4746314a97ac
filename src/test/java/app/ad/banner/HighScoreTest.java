/*
 * Plays a game to the game-over view, types a nickname through the phone's text box, submits the
 * score and checks its hash and the request the headless host reports, then restarts on the same
 * record stores to see the best score and nickname kept.
 */
package app.ad.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;


public class HighScoreTest
{
	@Test
	public void aFinishedGameIsSubmittedWithNicknameScoreAndHashAndTheBestScoreIsKept() throws Exception
	{
		Host.start();
		// Host waits 1500 ms before spawning the crashing enemy; the score must be above zero for
		// the checks below.
		Host.playToGameOver(1500);
		String score = Device.getProperty("game.score");
		assertTrue(Integer.parseInt(score) > 0);

		// the nickname entry has the focus: FIRE opens the phone's text box
		Host.key(Canvas.FIRE);
		Host.waitFor(() -> Display.getDisplay(Host.midlet).getCurrent() instanceof TextBox);
		TextBox box = (TextBox) Display.getDisplay(Host.midlet).getCurrent();
		box.setString("ace");
		// The text box is a native screen that the canvas key helpers cannot reach, so OK goes
		// through MicroEmulator's display access.
		MIDletBridge.getMIDletAccess(Host.midlet).getDisplayAccess().commandAction(TextInputWidget.OK, box);
		Host.waitFor(() -> Display.getDisplay(Host.midlet).getCurrent() == Host.canvas);
		Host.key(Canvas.UP); // the program was hidden: a key continues
		assertEquals("ace", Device.getProperty("hs.nickname"));

		Host.choose("${str.submit}");
		Host.waitForView("view.submit-highscore");
		assertEquals(score, Device.getProperty("hs.score"));
		// The expected hash is the sdbm of salt, score and nickname joined in that order.
		assertEquals("" + sdbm("YOUR_HASH_SALT" + score + "ace"), Device.getProperty("hs.hash"));
		Host.choose("${str.send}");
		Host.waitFor(() -> !Host.requests.isEmpty());
		assertTrue(((String) Host.requests.lastElement()).endsWith("http://localhost:8080/highscore?app=YOUR_APP_ID&nick=ace&score="
				+ score + "&hash=" + Device.getProperty("hs.hash")));
		assertEquals(score, Device.getProperty("hs.high-score"));

		Host.restart();
		assertEquals(score, Device.getProperty("hs.high-score"));
		assertEquals("ace", Device.getProperty("hs.nickname"));
		assertTrue(Device.expand("${str.best} ${hs.high-score}").endsWith(" " + score));
	}

	// the sdbm string hash, for the hash that a run of the game makes
	private static long sdbm(String s)
	{
		// int arithmetic wraps on overflow, and the mask keeps the low 31 bits so the result is
		// never negative; for "a" the loop gives 97.
		int hash = 0;
		for (int i = 0; i < s.length(); i++)
			hash = s.charAt(i) + (hash << 6) + (hash << 16) - hash;
		return hash & 0x7fffffff;
	}
}
