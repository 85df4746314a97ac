package app.ad.banner;

/**
 * STAND-IN for the billing (purchase) service, which can't be had here.
 * It answers unpaid. Only a test's own call to setPaid may change that.
 */
public final class Billing
{
	private static boolean paid;

	public static boolean isPaid()
	{
		return paid;
	}

	public static void setPaid(boolean value)
	{
		paid = value;
	}
}
