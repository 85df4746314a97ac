/*
 * Starts the program and checks that the main menu opens focused on its first entry, that DOWN
 * moves the focus to the second and flips both focused flags, and that an image loads from the
 * plain path.
 */
package app.ad.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import app.core.Session;

public class MainMenuTest
{
	@Test
	public void splashLeadsToTheMainMenuWhereKeysMoveTheFocus() throws Exception
	{
		Host.start();
		View main = Device.view;
		Session first = (Session) main.sessions.elementAt(main.focus);
		assertEquals("${str.new-game}", first.text);
		Host.key(Canvas.DOWN);
		Session next = (Session) main.sessions.elementAt(main.focus);
		assertEquals("${str.settings}", next.text);
		assertTrue(next.focused && !first.focused);
		// an image that the style folder does not hold comes from the plain path
		assertNotNull(Host.midlet.loadImage("/splash.png"));
	}
}
