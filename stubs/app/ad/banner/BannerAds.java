package app.ad.banner;

/**
 * STAND-IN for the ad network, which can't be had here. It only records that
 * an ad was asked for; once one was, two slots are ready and ads can be shown.
 * It draws nothing.
 */
public final class BannerAds
{
	private static boolean shown;

	public static void showDefaultAd()
	{
		shown = true;
	}

	public static void showScaled()
	{
		shown = true;
	}

	public static int getAdSlots()
	{
		return shown ? 2 : 0;
	}

	public static boolean canShowAds()
	{
		return shown;
	}
}
