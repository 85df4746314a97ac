/*
 * Draws the level's two-layer tiled background as an AdView that GameScene.createEntity creates,
 * with the second layer moving twice as fast. The scroll offsets are static, so every instance
 * shares one position and it continues when a new instance is built. loadImages sets the start
 * position only while the main offset is zero, and each paint call draws the frame and then
 * advances the offsets unless an active menu is showing. The input and lifecycle callbacks do
 * nothing.
 */
package game.level;

import app.ad.banner.AdView;
import app.ad.banner.Device;
import app.ad.banner.MenuModel;
import app.core.Session;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollingBackground implements AdView {
	private Image backgroundImage;
	private Image layerImage;
	/**
	 * Shared by all instances, so every view continues the same scroll.
	 */
	private static int scrollOffset;
	private static int layerScrollOffset;

	@Override
	public final void onShow(boolean shown) {
	}

	@Override
	public final void onHide() {
	}

	@Override
	public final void loadImages(int screenWidth, int screenHeight, Session session, boolean landscape) {
		// paint returns early when the background is missing, while a missing layer is skipped on
		// its own.
		this.backgroundImage = Device.getImage("/background.png", true);
		this.layerImage = Device.getImage("/backround_layer2.png", true);
		// Offsets are shared between instances, so only the first load positions them
		if (scrollOffset == 0) {
			if (!Device.isLandscape()) {
				// Portrait starts bottom-aligned. For example, a 320 pixel screen and a 480 pixel
				// image give -160. If scrolling later leaves the offset at exactly 0, the next
				// load sets it to this position again.
				scrollOffset = Device.screenHeight - this.backgroundImage.getHeight();
				if (this.layerImage != null) {
					layerScrollOffset = Device.screenHeight - this.layerImage.getHeight();
				}
			} else {
				scrollOffset = 0;
				if (this.layerImage != null) {
					layerScrollOffset = 0;
				}
			}
		}
	}

	@Override
	public final void onResize(int x, int y, int w, int h) {
	}

	@Override
	public final void onPress(int x, int y) {
	}

	@Override
	public final void onRelease(int x, int y) {
	}

	@Override
	public final void onDrag(int x, int y) {
	}

	@Override
	public final void paint(final Graphics g) {
		if (this.backgroundImage == null) {
			return;
		}
		int o = scrollOffset;
		if (Device.isLandscape()) {
			// Tiles fill from the offset to one tile past the screen edge, as in
			// GameScene.renderBackground.
			while (o - this.backgroundImage.getWidth() < Device.screenWidth) {
				g.drawImage(this.backgroundImage, o, 0, Graphics.TOP | Graphics.LEFT);
				o += this.backgroundImage.getWidth();
			}
			if (this.layerImage != null) {
				o = layerScrollOffset;
				while (o - this.layerImage.getWidth() < Device.screenWidth) {
					g.drawImage(this.layerImage, o, 0, Graphics.TOP | Graphics.LEFT);
					o += this.layerImage.getWidth();
				}
			}
		} else {
			while (o + this.backgroundImage.getHeight() > 0) {
				g.drawImage(this.backgroundImage, 0, o, Graphics.TOP | Graphics.LEFT);
				o -= this.backgroundImage.getHeight();
			}
			if (this.layerImage != null) {
				o = layerScrollOffset;
				while (o + this.layerImage.getHeight() > 0) {
					g.drawImage(this.layerImage, 0, o, Graphics.TOP | Graphics.LEFT);
					o -= this.layerImage.getHeight();
				}
			}
		}
		boolean doScroll = true;
		final MenuModel menu = Device.getCurrentMenu();
		// Drawing continues while a menu is active, but the offsets freeze until it closes.
		if (menu != null) {
			doScroll = !menu.isActive();
		}
		if (!doScroll) {
			return;
		}
		// The second layer moves twice as fast for a parallax effect
		if (Device.isLandscape()) {
			--scrollOffset;
			// Landscape wraps to 0 after one full image width. Portrait returns to the
			// bottom-aligned start once the offset passes the screen height.
			if (scrollOffset < -this.backgroundImage.getWidth()) {
				scrollOffset = 0;
			}
			if (this.layerImage != null) {
				layerScrollOffset -= 2;
				if (layerScrollOffset < -this.layerImage.getWidth()) {
					layerScrollOffset = 0;
				}
			}
		} else {
			++scrollOffset;
			if (scrollOffset > Device.screenHeight) {
				scrollOffset = Device.screenHeight - this.backgroundImage.getHeight();
			}
			if (this.layerImage != null) {
				layerScrollOffset += 2;
				if (layerScrollOffset > Device.screenHeight) {
					layerScrollOffset = Device.screenHeight - this.layerImage.getHeight();
				}
			}
		}
	}

	@Override
	public final void onPause() {
	}

	@Override
	public final void onKeyDown(final int keyCode, final int gameAction) {
	}

	@Override
	public final void onKeyUp(final int keyCode, final int gameAction) {
	}

	@Override
	public final void onFling(final int dx, final int dy) {
	}

	@Override
	public final void onResume() {
	}
}
