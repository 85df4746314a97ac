package app.ad.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import app.race.Car;
import app.race.Mission;

public class PlayTest
{
	@Test
	public void newGameSteersTheShipAndACrashEndsInGameOverWithTheScore() throws Exception
	{
		Host.start();
		Host.choose("${str.new-game}");
		Host.waitForView("view.game");
		Mission game = Host.engine();
		Car ship = game.findById(0);
		// The ship starts centred across the world, in its lowest quarter.
		assertEquals(Mission.worldWidth / 2, ship.posX);
		assertTrue(ship.posY > Mission.worldHeight * 3 / 4);

		int left = Host.canvas.getKeyCode(Canvas.LEFT);
		Host.canvas.keyPressed(left);
		Host.sleep(300);
		Host.canvas.keyReleased(left);
		assertTrue(ship.posX < Mission.worldWidth / 2);

		// a held tap on the right half steers right until the edge stops it
		Host.canvas.pointerPressed(Device.screenWidth - 10, 100);
		// 95000 is where the right edge stops the ship.
		Host.waitFor(() -> ship.posX == 95000);
		for (int i = 0; i < 10; i++, Host.sleep(40))
			assertTrue(ship.posX <= 95000 + 700);
		Host.canvas.pointerReleased(Device.screenWidth - 10, 100);

		// an enemy comes down onto the ship; the score it showed last is the one game over shows
		Host.waitFor(() -> game.getWave() != null);
		synchronized (Host.midlet.inputLock)
		{
			game.getWave().spawnCar("a.1", ship.posX, ship.posY - 20000);
		}
		int[] showed = new int[1];
		// The one-element array lets the lambda keep the highest score seen during the wait.
		Host.waitFor(() -> (showed[0] = Math.max(showed[0], game.getScore())) > 0 && Device.view.id == Device.getView("view.gameover"));
		int score = Integer.parseInt(Device.getProperty("game.score"));
		// The final score may be up to 9 above the last one seen.
		assertTrue(score >= showed[0] && score < showed[0] + 10);
	}
}
