/*
 * With billing paid, the splash leads to the ask-to-buy view, and answering no passes through the
 * ad view; Host.shown must hold exactly that order.
 */
package app.ad.banner;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class PaidTest
{
	@Test
	public void paidTheAdViewComesBeforeTheMainMenu() throws Exception
	{
		Billing.setPaid(true);
		Host.start();
		Host.choose("${str.no}");
		Host.waitForView("view.main");
		assertEquals(Arrays.asList(Device.getView("view.splash"), Device.getView("view.askbuy"), Device.getView("view.ad"),
				Device.getView("view.main")), Host.shown);
	}
}
