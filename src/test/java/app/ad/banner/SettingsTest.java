/*
 * Switches vibration off in the settings view, checks the stored sys.vibration value and that
 * vibrate() refuses, restarts to see the setting kept and the entry text expand to it, switches
 * back on, then checks that the help view expands its entries to the control texts.
 */
package app.ad.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.core.Session;

public class SettingsTest
{
	@Test
	public void vibrationSwitchedOffStaysOffAfterARestartAndHelpShowsTheControls() throws Exception
	{
		Host.start();
		assertTrue(Device.vibrate(10));
		Host.choose("${str.settings}");
		Host.waitForView("view.settings");
		Host.choose("${str.off}");
		assertEquals("off", Device.getProperty("sys.vibration"));
		assertFalse(Device.vibrate(10));

		Host.restart();
		Host.choose("${str.settings}");
		Host.waitForView("view.settings");
		// Entry texts are kept unexpanded; Device.expand fills each ${...} from the properties,
		// giving "Vibration: off".
		assertEquals("${str.vibration} ${sys.vibration}", ((Session) Device.view.sessions.elementAt(1)).text);
		assertEquals("Vibration: off", Device.expand(((Session) Device.view.sessions.elementAt(1)).text));
		assertFalse(Device.vibrate(10));
		Host.choose("${str.on}");
		assertTrue(Device.vibrate(10));

		Host.choose("${str.back}");
		Host.waitForView("view.main");
		Host.choose("${str.help}");
		Host.waitForView("view.help");
		assertEquals(Device.getProperty("str.controls"), Device.expand(((Session) Device.view.sessions.elementAt(1)).text));
		assertEquals(Device.getProperty("str.sides"), Device.expand(((Session) Device.view.sessions.elementAt(2)).text));
	}
}
