/*
 * Unpaid, the splash goes straight to the main menu. The test opens the promo link, goes through
 * ask-to-buy to the store and into the social view, then exits, checking that each link reached
 * the headless host as a request and that the ad view never showed.
 */
package app.ad.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

import ui.FacebookScreen;

public class StoreAndExitTest
{
	@Test
	public void unpaidTheSplashLeadsToTheMainMenuWithoutAdsAndTheStoreAndExitWork() throws Exception
	{
		Host.start();
		assertEquals(Arrays.asList(Device.getView("view.splash"), Device.getView("view.main")), Host.shown);

		Host.choose("${str.more-games}");
		Host.waitForView("view.promo");
		Host.choose("${str.open}");
		Host.waitFor(() -> !Host.requests.isEmpty());
		// The host reports the platform request as message text, so only its tail, the requested
		// link, is matched.
		assertTrue(((String) Host.requests.lastElement()).endsWith(": %PROMO_URL%"));
		Host.choose("${str.back}");
		Host.waitForView("view.main");

		Host.choose("${str.buy}");
		Host.waitForView("view.askbuy");
		Host.choose("${str.yes}");
		Host.waitForView("view.buy");
		Host.choose("${str.store}");
		// The promo link made the first request, so the store link makes it two.
		Host.waitFor(() -> Host.requests.size() == 2);
		Host.choose("${str.back}");
		Host.waitForView("view.main");

		Host.choose("${str.facebook}");
		Host.waitForView("view.facebook");
		assertTrue(Device.view.screen(0) instanceof FacebookScreen);
		Host.choose("${str.back}");
		Host.waitForView("view.main");
		assertFalse(Host.shown.contains(Device.getView("view.ad")));

		Host.choose("${str.exit}");
		Host.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Device));
		assertFalse(Device.active);
	}
}
