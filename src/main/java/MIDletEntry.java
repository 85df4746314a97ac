/*
 * Customises the shared Device runtime for a racing game. onStart clears cached tokens, points
 * image loading at a style folder, derives layout size properties from the screen and header and
 * menu images, and restores the nickname and high score from a record store. changeView reroutes
 * navigation through an ad view when isPurchased() is true, keeping the requested view in
 * savedView so the next change request shows it. createScreen maps screen ids to widgets, and
 * onSettingChanged persists settings and rewrites the high-score record, which onStart reads back
 * in the same field order.
 */
import app.ad.banner.AdView;
import app.ad.banner.BannerAds;
import app.ad.banner.Device;
import app.ad.banner.TextInputWidget;

import ui.FacebookScreen;
import ui.MenuBackground;
import ui.MenuItemWidget;

import app.race.Game;
import app.race.Mission;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public class MIDletEntry
extends Device
{
	/**
	 * View to show after the ad view; NO_VIEW means no ad detour is pending, and any other value
	 * makes the next changeView call show it instead of the requested id.
	 */
	private int savedView;
	private static String buyNowUrl;
	private static String promoUrl;
	
	static
	{
		buyNowUrl = "";
		promoUrl = "%PROMO_URL%";
	}
	
	public MIDletEntry()
	{
		savedView = Device.NO_VIEW;
	}
	
	protected final void changeView(int id, int shownId)
	{
		// Both high-score branches run before the ad routing below, so they fire for the requested
		// id even when the ad view is what gets shown.
		if (id == Device.getIntProperty("view.update-highscore", 0))
		{
			Game.clearScores();
			
			// 하이 스코어 갱신 뷰를 동적 속성에 복사한다.
			String template = Device.getProperty("view.update-highscore");
			Device.setProperty("dyn.view.update-highscore", template, true);
		}
		
		if (id == Device.getIntProperty("view.submit-highscore", 0))
		{
			Game.sendHash();
			
			// 하이 스코어 갱신 뷰를 동적 속성에 복사한다.
			String template = Device.getProperty("view.update-highscore");
			Device.setProperty("dyn.view.update-highscore", template, true);
		}
		
		int viewId = id;
		
		// Ad routing is a two-call cycle: the first call saves a target and substitutes the ad
		// view, and the next call ignores its id and shows the saved target.
		if (Device.isPurchased())
		{
			if (this.savedView == Device.NO_VIEW)
			{
				this.savedView = Device.NO_VIEW;
				if (id == Device.getIntProperty("view.main", 0))
					this.savedView = id;
				
				// 루트 뷰 이면 특별 처리
				if (id == Device.VIEW_ROOT)
				{
					// The root view gets an ad only when the view being left is not splash, promo,
					// askbuy or buy; leaving those goes straight to the root.
					if (shownId == Device.getIntProperty("view.splash", 0) ||
						shownId == Device.getIntProperty("view.promo", 0) ||
						shownId == Device.getIntProperty("view.askbuy", 0) ||
						shownId == Device.getIntProperty("view.buy", -1))
					{
					}
					else
					{
						this.savedView = Device.VIEW_ROOT;
						Device.setProperty("dyn.view-after-ad", "-1", true);
					}
				 }
					
				// 저장된 뷰가 있으면 먼저 광고 뷰를 표시한다
				if (this.savedView != NO_VIEW)
				{
					viewId = Device.getIntProperty("view.ad", 0);
					BannerAds.showDefaultAd();
					// With any slot count other than 2, the ad stays up for 2.5 seconds before the
					// ad view is shown; an interrupted sleep is ignored.
					if (BannerAds.getAdSlots() != 2)
					{
						try
						{ Thread.sleep(2500L); }
						catch (Exception ex) {}
					}
				}
			}
			else
			{
				// 광고 뒤에 저장된 뷰를 표시하고 저장된 뷰를 비운다
				viewId = this.savedView;
				this.savedView = Device.NO_VIEW;
				// When ads cannot be shown, the root view is also requested, besides the saved
				// view chosen above.
				if (!BannerAds.canShowAds())
					Device.showView(Device.VIEW_ROOT);
			}
		}
		
		super.changeView(viewId, shownId);
	}
	
	protected final Image loadImage(String path)
	{
		// With style.folder "/style-old", "/menu_bg.png" is tried first as
		// "/style-old/menu_bg.png"; any load failure, or an empty folder, falls back to the plain
		// path.
		String extended = getProperty("style.folder", "") + path;
		
		if (getProperty("style.folder", "").length() > 0)
		{
			try
			{ return Image.createImage(extended); }
			catch (Exception ex)
			{}
		}
		
		return super.loadImage(path);
	}
	
	public final AdView createScreen(String id)
	{
		AdView w;
		// Screens that Game.create builds take precedence over every id below; both "app.result"
		// and "app.game" produce a new Game.
		if ((w = Game.create(id)) == null)
		{
			if (id.compareTo("app.menu-item") == 0)
				w = new MenuItemWidget();
			else if (id.compareTo("app.menu-bg") == 0)
				w = new MenuBackground();
			else if (id.compareTo("pharo.ex.textinput") == 0)
				w = new TextInputWidget();
			else if(id.compareTo("app.result") == 0)
				w = new Game();
			else if(id.compareTo("app.game") == 0)
				w = new Game();
			else if(id.compareTo("app.facebook") == 0)
				w = new FacebookScreen();
			else
				w = super.createScreen(id);
		}
		
		return w;
	}
	
	public final void onStart()
	{
		// 캐쉬된 토큰들 제거
		Device.deleteStore(Device.storePrefix + "_lc_vc");
		// The cached stores are removed before super.onStart so startup never reads them.
		Device.deleteStore(Device.storePrefix + "_lc_inv");

		super.onStart();
		
		// 스타일 폴더 설정
		Device.setProperty("style.folder", "/style-old", true);
		
		// Runs after style.folder is set, so the size properties are computed once the folder is
		// in place.
		computeLayoutSizes();
		
		byte[] buffer;
		// Record 1 holds the nickname then the high score as two UTF strings, the order
		// saveHighScores writes. A missing record stores defaults; a read failure is ignored,
		// leaving the nickname set if only the score failed.
		if ((buffer = Device.readStore(Device.storePrefix + "_st", 1)) == null)
		{
			// 디폴트 하이 스코어 설정
			setProperty("hs.nickname", "", false);
			setProperty("hs.high-score", "", false);
			
			// 그리고 저장한다.
			saveHighScores();
		}
		else
		{
			DataInputStream streamIn = new DataInputStream(new ByteArrayInputStream(buffer));
			try
			{					
				setProperty("hs.nickname", streamIn.readUTF(), false);
				setProperty("hs.high-score", streamIn.readUTF(), false);
			}
			catch (Exception ex)
			{}
		}
		
		if (Mission.hasSave())
		{
			Device.setProperty("game.resume", "true", true);
			Device.setProperty("game.no-resume", "", true);
		}
		
		// 너비가 높이보다 클 때
		if (Device.screenWidth > Device.screenHeight)
		{
			// In landscape the controls and sides strings are replaced by their "-r" variants.
			Device.setProperty("str.controls", Device.getProperty("str.controls-r"), true);
			Device.setProperty("str.sides", Device.getProperty("str.sides-r"), true);
		}
		
		// URL 저장
		Device.setProperty("buynow.url", buyNowUrl, true);
		Device.setProperty("promo.url", promoUrl, true);

		BannerAds.showDefaultAd();
			
		// 구매되지 않은 경우 askbuy 뷰를 메인 뷰로 지정한다.
		if (!isPurchased())
			Device.setProperty("dyn.view-askbuy", Device.getProperty("view.main"), true);
	}
	
	private static void computeLayoutSizes()
	{
		// Percent steps truncate: a 176-pixel width gives szw-30 = 5280 / 100 = 52. Later entries
		// read earlier ones back, so szh-100 and sz-body-x must be set before the values derived
		// from them.
		int w = Device.screenWidth;
		int h = Device.usableHeight;
		
		for (int i = 10; i <= 100; i += 10)
		{
			int v = w * i / 100;
			Device.setProperty("szw-" + i, "" + v, false);
		}
		for (int i = 10; i <= 100; i += 10)
		{
			int v = h * i / 100;
			Device.setProperty("szh-" + i, "" + v, false);
		}

		Device.setProperty("sz-full-h", "" + Device.screenHeight, false);	
		Image ui = Device.getImage("/top_header.png", true);
		Device.setProperty("sz-header-w", "" + ui.getWidth(), false);
		Device.setProperty("sz-header-h", "" + ui.getHeight(), false);
		int bodyXOff = 4;
		Device.setProperty("sz-body-x", "" + bodyXOff, false);
		// Body width leaves the x offset on both sides: a 240-pixel screen gives 240 - 2*4 = 232.
		Device.setProperty("sz-body-w", "" + (Device.screenWidth - (Device.getIntProperty("sz-body-x", 0) << 1)), false);
		Device.setProperty("sz-body-y", "" + (ui.getHeight() + 1), false);
		Device.setProperty("sz-body-h", "" + (Device.usableHeight - Device.getIntProperty("sz-body-y", 0) - 1), false);
		Device.setProperty("sz-menu-y", "" + (ui.getHeight() + Device.getMenuPadding()), false);
		ui = Device.getImage("/menu_bg.png", true);	
		Device.setProperty("sz-menu-x", "" + (Device.screenWidth / 2 - ui.getWidth() / 2), false);
		Device.setProperty("sz-menu-w", "" + ui.getWidth(), false);
		Device.setProperty("sz-menu-h", "" + ui.getHeight(), false);
		Device.setProperty("sz-menubottom", "" + (Device.getIntProperty("sz-menu-h", 0) - 2), false);
		Device.setProperty("sz-menufull-h", "" + (Device.usableHeight - Device.getIntProperty("sz-menu-y", 0) - Device.getMenuPadding()), false);
		Device.setProperty("sz-menumain-y", "" + (Device.getMenuPadding()), false);
		Device.setProperty("sz-menumainfull-h", "" + (Device.usableHeight - Device.getIntProperty("sz-menumain-y", 0) - Device.getMenuPadding()), false);
		Device.setProperty("sz-ad-x", "0", false);
		Device.setProperty("sz-ad-h", "" + Device.getImage("/menu_bg.png", false).getHeight(), false);
		Device.setProperty("sz-ad-w", "" + Device.screenWidth, false);
		// Places the ad strip at the bottom of the usable height, one menu-background image tall.
		Device.setProperty("sz-ad-y", "" + (Device.getIntProperty("szh-100", 0) - Device.getIntProperty("sz-ad-h", 0)), false);
		Device.setProperty("sz-hs-h", "" + (Device.getIntProperty("sz-body-h", 0) - Device.getIntProperty("sz-ad-h", 0)), false);
		int off = 30;
		// Text-box margin is 10 on screens up to 240 wide, else 30. On 240x320 with a 40-pixel
		// menu image, sz-tb-h = 320 - 20 - 80 = 220 and sz-tb-w = 240 - 20 = 220.
		if (Device.screenWidth <= 240)
			off = 10;
		Device.setProperty("sz-tb-x", "" + off, false);
		Device.setProperty("sz-tb-y", "10", false);
		Device.setProperty("sz-tb-h", "" + (Device.screenHeight - (off << 1) - (Device.getImage("/menu_bg.png", false).getHeight() << 1)), false);
		Device.setProperty("sz-tb-w", "" + (Device.screenWidth - (off << 1)), false);
	}
	
	protected final void onSettingChanged(String name, String value)
	{
		// Vibration and sound are stored, persisted, and mirrored as item-select "1" for "on" and
		// "2" for any other value; every name, handled or not, is still passed to super.
		if (name.compareTo("sys.vibration") == 0)
		{
			// 진동 설정 저장
			Device.setProperty(name, value, false);
			
			// 나중을 위해  저장
			saveHighScores();
			
			// vibration.item-select 갱신한다
			if (value.compareTo("on") == 0)
			{
				setProperty("vibration.item-select", "1", false);
				
				// 진동을 켰으면 진동한다.
				vibrate(1000);
			}
			else
				setProperty("vibration.item-select", "2", false);
		}
		else if (name.compareTo("sys.sound") == 0)
		{
			// 음성 설정 저장
			Device.setProperty(name, value, false);
			
			// 나중을 위해 저장
			saveHighScores();
			
			// sound.item-select 갱신한다
			if (value.compareTo("on") == 0)
			{
				setProperty("sound.item-select", "1", false);
			}
			else
				setProperty("sound.item-select", "2", false);
		}
		else if ((name.compareTo("hs.nickname") == 0))
		{
			Device.setProperty(name, value, false);
			saveHighScores();
		}
		else if ((name.compareTo("hs.high-score") == 0))
		{
			Device.setProperty(name, value, false);
			saveHighScores();
		}
		
		super.onSettingChanged(name, value);
	}
	
	private static void saveHighScores()
	{		
		// Settings are flushed first, so a toggle and the high-score record are written together;
		// write or encoding errors are swallowed.
		Device.flushSettings();
		ByteArrayOutputStream streamOut;
		DataOutputStream out = new DataOutputStream(streamOut = new ByteArrayOutputStream());
		
		try
		{
			out.writeUTF(getProperty("hs.nickname", ""));
			out.writeUTF(getProperty("hs.high-score", ""));
		
			Device.writeStore(Device.storePrefix + "_st", streamOut.toByteArray());
		}
		catch (Exception ex)
		{}
	}
}
