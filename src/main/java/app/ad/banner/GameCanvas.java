/*
 * Bridges the MIDP Canvas to a Device. The constructor creates the paint and input locks on the
 * Device and seeds the shared Random, and the first showNotify initializes the Device. Key and
 * pointer events are filtered by Device state (orientation, active, playing, open view, busy) and
 * handled under inputLock, going to the loading menu's view or else the touch handler. paint draws
 * an orientation warning, a one-shot splash, or the game layers. Pointer release also maps taps in
 * the bottom bar to the left and right soft keys.
 */
package app.ad.banner;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends Canvas
{
	private final Device game;
	/**
	 * Set on press, read on release: the soft keys only fire when the press also began in the
	 * bottom bar.
	 */
	private boolean bottomTap;
	
	public GameCanvas(Device target)
	{
		this.game = target;

		this.game.paintLock = new Object();
		this.game.inputLock = new Object();

		// 랜덤 라이브러리 초기화
		Device.random = new Random();	
		Device.random.setSeed(System.currentTimeMillis());
	}
	
	public final void showNotify()
	{
		// getGameState null means not yet initialized, so later showNotify calls only show the
		// canvas.
		if (Device.getGameState(this.game) == null)
		{
			setFullScreenMode(true);
			Device.initialize(this.game);
		}
	}
	
	public final void keyPressed(int key)
	{		
		if (Device.wrongOrientation)
			return;
		
		if (!Device.active)
			return;
		
		// Keys are dropped while a view is displayed or the Device is busy.
		if (Device.currentView != Device.NO_VIEW)
			return;
		
		if (Device.isBusy())
			return;
		
		synchronized (this.game.inputLock)
		{
			this.game.handleKey(true, key);
		}
	}
	
	public final void keyReleased(int key)
	{
		if (Device.wrongOrientation)
			return;
		
		if (!Device.active)
			return;
		
		if (Device.currentView != Device.NO_VIEW)
			return;
		
		if (Device.isBusy())
			return;
		
		synchronized (this.game.inputLock)
		{
			this.game.handleKey(false, key);
		}
	}
	
	public final void paint(Graphics gfx)
	{
		synchronized (gfx)
		{
			Device.wrongOrientation = false;
			// Square screens skip the orientation check. The warning shows when the canvas aspect
			// differs from the screen's, e.g. a 240x320 device with a 320x240 canvas.
			if (Device.screenHeight != Device.screenWidth)
			{
				// 세로 화면용 장치
				if (Device.screenHeight > Device.screenWidth)
				{
					// 캔버스가 가로로 길면 방향이 잘못되었다
					if (getWidth() > getHeight())
						Device.wrongOrientation = true;
				}
				else
				{
					// 캔버스가 세로로 길면 방향이 잘못되었다
					if (getWidth() < getHeight())
						Device.wrongOrientation = true;
				}
				
				if (Device.wrongOrientation)
				{
					gfx.setColor(0x00000000);
					gfx.fillRect(0, 0, getWidth(), getHeight());
					
					Image i;
					if ((i = Device.getImage("/wv.png")) != null)
						gfx.drawImage(i, getWidth() >> 1, getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);

					return;
				}
			}
			
			if (Device.splashImage != null)
			{
				gfx.setColor(0);
				gfx.fillRect(0, 0, getWidth(), getHeight());
				gfx.setColor(Device.bgColor);
				gfx.fillRect(0, 0, Device.screenWidth, Device.screenHeight);
				
				gfx.drawImage(Device.splashImage, Device.screenWidth >> 1, Device.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
				if (Device.splashOverlay != null)
					gfx.drawImage(Device.splashOverlay, Device.screenWidth >> 1, Device.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
				// Clearing the splash images makes it draw once; later paints take the playing
				// branch.
				Device.splashImage = null;
				Device.splashOverlay = null;
			}
			else if (Device.playing)
			{
				// 실행중인 그래픽 초기화
				Device.renderBase(gfx);
				
				if (Device.active)
				{
					MenuModel s = Device.getCurrentMenu();
					// While the active menu is still loading, its animated view is drawn over the
					// scene.
					if (s != null && !s.loaded && s.isActive())
					{
						this.game.renderScene(gfx);
						AdView w;
						if ((w = s.getView()) != null)
							w.paint(gfx);
					}
					else
						this.game.renderScene(gfx);
				}
				
				if (Device.skipRelease)
					this.game.renderOverlay(gfx);
				
				if (Device.showHud)
					this.game.renderHud(gfx);
				
				if (Device.active)
					this.game.renderMenu(gfx);
			}
		}
	}
	
	protected final void hideNotify()
	{
		Device.pauseGame(this.game);
		super.hideNotify();
	}
	
	protected final void pointerDragged(int x, int y)
	{
		synchronized (this.game.inputLock)
		{
			if (Device.wrongOrientation)
				return;
			
			if (!Device.active)
				return;
			
			if (!Device.playing)
				return;
			
			// A drag counts only when the id stored at press still matches nextTouchId().
			if (Device.getTouchId(this.game) != Device.nextTouchId())
				return;
			
			this.game.updateTouch();
			
			MenuModel s;
			if (((s = Device.getCurrentMenu()) != null) && s.isActive() && !s.loaded)
			{
				// 활성 메뉴가 여전히 로딩되어진다면 상호작용은 현재 애니메이션된 아이템에 제한한다.
				AdView w;
				if ((w = s.getView()) != null)
					w.onDrag(x, y);
			}
			else if (this.game.touchHandler != null)
				this.game.touchHandler.pointerDragged(x, y);
		}
		
		super.pointerDragged(x, y);
	}
	
	protected final void pointerPressed(int x, int y)
	{
		synchronized (this.game.inputLock)
		{
			// While skipRelease is set, presses are ignored and the next release only clears the
			// flag, swallowing one whole tap.
			if (Device.skipRelease)
				return;
			
			if (Device.wrongOrientation)
				return;
			
			if (!Device.active)
				return;
			
			if (!Device.playing)
				return;
			
			Device.setTouchId(this.game, Device.nextTouchId());
			this.game.updateTouch();
			
			// The bar starts at screenHeight minus the bar image height when statusY is below that
			// height, else at usableHeight.
			int barY = Device.statusY < Device.bottomBar.getHeight() ? Device.screenHeight - Device.bottomBar.getHeight() : Device.usableHeight;
			this.bottomTap = y >= barY;
			
			MenuModel s;
			if (((s = Device.getCurrentMenu()) != null) && s.isActive() && !s.loaded)
			{
				// 활성 메뉴가 여전히 로딩되어진다면 상호작용은 현재 애니메이션된 아이템에 제한한다.
				AdView w;
				if ((w = s.getView()) != null)
					w.onPress(x, y);
			}
			else if (this.game.touchHandler != null)
				this.game.touchHandler.pointerPressed(x, y);
		}
		
		super.pointerPressed(x, y);
	}
	
	protected final void pointerReleased(int x, int y)
	{
		synchronized (this.game.inputLock)
		{
			if (Device.skipRelease)
			{
				Device.skipRelease = false;
				return;
			}
			
			if (Device.wrongOrientation)
				return;
			
			if (!Device.active)
				return;
			
			if (!Device.playing)
				return;
			
			if (Device.getTouchId(this.game) != Device.nextTouchId())
				return;
			
			this.game.updateTouch();
			
			MenuModel s;
			if (((s = Device.getCurrentMenu()) != null) && s.isActive() && !s.loaded)
			{
				// 활성 메뉴가 여전히 로딩되어진다면 상호작용은 현재 애니메이션된 아이템에 제한한다.
				AdView w;
				if ((w = s.getView()) != null)
					w.onRelease(x, y);
			}
			else if (this.game.touchHandler != null)
				this.game.touchHandler.pointerReleased(x, y);
			
			// Soft keys are checked after the touch dispatch, and only when no view is shown and
			// the Device is not busy.
			if (Device.currentView != Device.NO_VIEW)
				return;

			if (Device.isBusy())
				return;
			
			if (this.bottomTap)
			{
				// 터치가 하단의 소프트 버튼 영역에서 눌러졌다.
				if (Device.leftLabel.length() > 0)
				{
					int barY = Device.statusY < Device.bottomBar.getHeight() ? Device.screenHeight - Device.bottomBar.getHeight() : Device.usableHeight;
					// The release must also land in the bar; on a 240-wide screen x below 120
					// fires the left key, above 120 the right, and exactly 120 neither. Only a key
					// press is sent, after resetSoftKeys.
					if (x < (Device.screenWidth / 2) && y >= barY)
					{
						Device.resetSoftKeys();
						this.game.handleKey(true, Device.leftKey);
					}
				}
				
				if (Device.rightLabel.length() > 0)
				{
					int barY = Device.statusY < Device.bottomBar.getHeight() ? Device.screenHeight - Device.bottomBar.getHeight() : Device.usableHeight;
					if (x > (Device.screenWidth / 2) && y >= barY)
					{
						Device.resetSoftKeys();
						this.game.handleKey(true, Device.rightKey);
					}
				}
			}
		}
		
		super.pointerReleased(x, y);
	}

	static void repaintAndFlush(GameCanvas canvas)
	{
		canvas.repaint();
		// serviceRepaints blocks until the queued paint finishes; holding paintLock lets other
		// code that locks it wait for that frame.
		synchronized (canvas.game.paintLock)
		{
			canvas.serviceRepaints();
		}
	}
}
