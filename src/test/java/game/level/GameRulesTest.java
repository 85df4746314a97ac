/*
 * Checks game-level rules inside the running program, whose images, properties and record stores
 * these tests use: speed pickups changing the enemies' pace, the ship's collisions with enemies
 * below and above, saving and loading a game with a wave in play, and the high-score and hash
 * properties written when a game is left. Each Game is built directly, sized to the screen and
 * stepped by calling onHide, the per-frame call.
 */
package game.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import app.ad.banner.Device;
import app.ad.banner.Host;
import app.race.Car;
import app.race.CarRoster;
import app.race.Game;
import app.race.Mission;

public class GameRulesTest
{
	// The program runs beside: images, properties and record stores come from it
	@BeforeClass
	public static void host()
	{
		Host.start();
	}

	private static Game newGame(String resume)
	{
		// game.resume decides whether the new Game loads the saved game ("true") or starts afresh
		// ("").
		Device.setProperty("game.resume", resume, true);
		Game game = new Game();
		game.onResize(0, 0, Device.screenWidth, Device.screenHeight);
		game.loadImages(Device.screenWidth, Device.screenHeight, null, false);
		return game;
	}

	// A new game after its first tick, which loads the first wave
	private static GameScene playing() throws Exception
	{
		Game game = newGame("");
		game.onHide();
		return (GameScene) Host.engine(game);
	}

	@Test
	public void speedPickupsChangeThePaceOfTheWaveAndSlowDownStopsAtFourFifths() throws Exception
	{
		GameScene scene = playing();
		CarRoster wave = scene.getWave();
		Car enemy = wave.spawnCar("a.1", 50000, 0);
		int before = enemy.maxSpeed;
		// Finishing an s.up pickup through setSpriteState raises an enemy's maxSpeed by about 262,
		// within 2, and sets its velY to the new top speed.
		scene.setSpriteState(wave.spawnCar("s.up", 10000, 0), 4, 3);
		assertEquals(262, enemy.maxSpeed - before, 2);
		assertEquals(enemy.maxSpeed, enemy.velY);
		// Five s.down pickups in a row cannot take maxSpeed below 2080.
		for (int i = 0; i < 5; i++)
			scene.setSpriteState(wave.spawnCar("s.down", 10000, 0), 4, 3);
		assertEquals(2080, enemy.maxSpeed);
	}

	@Test
	public void anEnemyComingDownDestroysTheShipAndOneTouchedFromAboveIsKnockedAside() throws Exception
	{
		GameScene scene = playing();
		Car ship = scene.findById(0);
		// An enemy 5000 below the ship is knocked aside: its behavior is cleared and it gets steer
		// 130 and accel 50, while the ship is left at health 1 in state 2.
		Car below = scene.getWave().spawnCar("am.2", ship.posX + 100, ship.posY + 5000);
		scene.handleCollision(ship, below);
		assertNull(below.behavior);
		assertEquals(130, below.steer);
		assertEquals(50, below.accel);
		assertEquals(1, ship.health);
		assertEquals(2, ship.getState());

		// An enemy 5000 above, coming down, finishes both: ship and enemy go to state 3.
		Car above = scene.getWave().spawnCar("a.3", ship.posX, ship.posY - 5000);
		scene.handleCollision(ship, above);
		assertEquals(3, ship.getState());
		assertEquals(3, above.getState());
	}

	@Test
	public void aSavedGameWithAWaveInPlayLoadsBackAsItWas() throws Exception
	{
		Game game = newGame("");
		game.onHide();
		GameScene scene = (GameScene) Host.engine(game);
		CarRoster wave = scene.getWave();
		wave.spawnCar("am.4", 30000, 1000);
		wave.spawnCar("s.up", 60000, 2000);
		// Five more frames, 30 ms apart, run before the save.
		for (int i = 0; i < 5; i++, Host.sleep(30))
			game.onHide();
		scene.setScore(1234);
		scene.save();

		// game.resume "true" makes the new Game load what save() wrote; each car's name, position,
		// velY, id and state must match.
		GameScene loaded = (GameScene) Host.engine(newGame("true"));
		assertEquals(1234, loaded.getScore());
		assertEquals(scene.getTotalTime(), loaded.getTotalTime());
		assertEquals(scene.findById(0).posX, loaded.findById(0).posX);
		assertEquals(wave.getCarCount(), loaded.getWave().getCarCount());
		assertEquals(wave.getEntryCount(), loaded.getWave().getEntryCount());
		for (int i = 0; i < wave.getCarCount(); i++)
		{
			Car a = wave.getCar(i);
			Car b = loaded.getWave().getCar(i);
			assertEquals(a.name, b.name);
			assertEquals(a.posX, b.posX);
			assertEquals(a.posY, b.posY);
			assertEquals(a.velY, b.velY);
			assertEquals(a.getId(), b.getId());
			assertEquals(a.getState(), b.getState());
		}
		assertTrue("a loaded game is not kept twice", !Mission.hasSave());
	}

	@Test
	public void onlyABetterScoreBecomesTheHighScoreAndAnEmptyNicknameStillHashes() throws Exception
	{
		// This Game is neither sized nor given images; only its engine's score and onShow(false)
		// are used.
		Game game = new Game();
		Mission engine = Host.engine(game);
		Device.setProperty("hs.high-score", "500");
		engine.setScore(400);
		// Leaving the view writes the score to hs.score and to hs.high-score only when it beats
		// it: 400 leaves 500, while 600 replaces it.
		game.onShow(false);
		assertEquals("500", Device.getProperty("hs.high-score"));
		assertEquals("400", Device.getProperty("hs.score"));
		engine.setScore(600);
		game.onShow(false);
		assertEquals("600", Device.getProperty("hs.high-score"));
		assertEquals(0, engine.getScore()); // reported, then cleared

		// sendHash reads hs.score and hs.nickname and writes hs.hash; an empty nickname still
		// yields a hash.
		Device.setProperty("hs.score", "123");
		Device.setProperty("hs.nickname", "");
		Game.sendHash();
		assertEquals("1548531895", Device.getProperty("hs.hash"));
		Device.setProperty("hs.nickname", "ace");
		Game.sendHash();
		assertEquals("1967356204", Device.getProperty("hs.hash"));
	}
}
