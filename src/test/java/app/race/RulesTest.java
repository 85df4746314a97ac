/*
 * Checks the race rules without the host: how Physics moves a car's velocity and position each
 * step, how AiDriver cycles through timed manoeuvres, how a Mission spawns wave entries by time
 * and loads the next wave, and how collision damage passes from shield to health and into the
 * score.
 */
package app.race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest
{
	@Test
	public void physicsBrakesByGripWithoutInputAndAcceleratesToTheClampWithIt()
	{
		Physics physics = new Physics();
		Car car = new Car();
		car.grip = 100;
		car.maxSpeed = 1000;
		car.torque = 300;
		car.velX = 250;
		// With no accel, one step takes grip off the speed: 250 − 100 = 150.
		physics.applyPhysics(car);
		assertEquals(150, car.velX);
		physics.applyPhysics(car);
		physics.applyPhysics(car);
		assertEquals(0, car.velX); // friction stops at zero, never past it
		// Braking works from below too: −150 moves up by grip to −50.
		car.velX = -150;
		physics.applyPhysics(car);
		assertEquals(-50, car.velX);

		car.velX = 0;
		car.posX = 0;
		car.accel = -100;
		// Each step adds torque × accel / 100, here −300, and limits speed to maxSpeed × accel /
		// 100, so the velocity runs −300, −600, −900, then holds at −1000.
		physics.applyPhysics(car);
		assertEquals(-300, car.velX);
		for (int i = 0; i < 5; i++)
			physics.applyPhysics(car);
		assertEquals(-1000, car.velX); // mass * accel / 100
		// At accel 50 a step adds 150 and the limit is 500: −1000 becomes −850, and 900 + 150 is
		// cut to 500.
		car.accel = 50;
		physics.applyPhysics(car);
		assertEquals(-850, car.velX);
		car.velX = 900;
		physics.applyPhysics(car);
		assertEquals(500, car.velX);
		// Position gains each step's new velocity, so posX is the sum of the eight velocities of
		// the accelerating steps.
		assertEquals(-300 - 600 - 900 - 1000 * 3 - 850 + 500, car.posX);
	}

	@Test
	public void aiDriverRunsItsManoeuvresInTurnAndWrapsRound()
	{
		Mission mission = new Mission() {};
		Car car = new Car();
		car.state = 2;
		// The pattern holds triples of duration, accel and steer: 100 time units of (4, 10), then
		// 200 of (−6, 20), then round again.
		AiDriver driver = new AiDriver("100,4,10, 200,-6,20", null);
		mission.totalTime = 1;
		driver.update(mission, car);
		assertEquals(4, car.accel);
		assertEquals(10, car.steer);
		mission.totalTime = 101;
		// Started at time 1, the first manoeuvre still holds at 101 and gives way at 102, once
		// more than its duration has passed.
		driver.update(mission, car);
		assertEquals(4, car.accel);
		mission.totalTime = 102;
		driver.update(mission, car);
		assertEquals(-6, car.accel);
		assertEquals(20, car.steer);
		// With marks {5}, decrementSpriteValue by 3 leaves 2 in mark 0.
		car.marks = new int[] { 5 };
		Mission.decrementSpriteValue(car, 0, 3);
		assertEquals(2, Mission.getSpriteValue(car, 0));
		// More than 200 have passed since 102, so the driver wraps back to the first manoeuvre.
		mission.totalTime = 303;
		driver.update(mission, car);
		assertEquals(4, car.accel);
		assertEquals(10, car.steer);

		car.state = 4; // not driving: it stops
		driver.update(mission, car);
		assertEquals(0, car.accel);
		assertEquals(0, car.steer);
	}

	@Test
	public void waveEntriesSpawnInTimeOrderAndTheNextWaveFollowsAnEmptyOne()
	{
		final int[] waves = new int[1];
		// This Mission records the wave number it was asked for and gives three entries due at 0,
		// 100 and 250, at x 10, 20 and 30.
		Mission mission = new Mission()
		{
			protected CarRoster loadWave(int n)
			{
				waves[0] = n;
				CarRoster wave = new CarRoster(this);
				wave.addEntry("a", 0, 10, 0, null);
				wave.addEntry("b", 100, 20, 0, null);
				wave.addEntry("c", 250, 30, 0, null);
				return wave;
			}

			protected Car createSprite(CarInfo info)
			{
				return new Car();
			}
		};
		mission.setEndless(-1);
		mission.totalTime = 1000;
		mission.pressStick(10, 10); // a tap before there is a ship steers nothing
		mission.tick();
		CarRoster wave = mission.getWave();
		// Entry a, due at offset 0, has spawned and left the entry list, so c now sits at index 1.
		assertEquals(1, wave.getCarCount());
		assertEquals("c", wave.getEntry(1).name);
		// 1099 is still short of b's offset 100 from the first tick, so nothing new spawns.
		mission.totalTime = 1099;
		mission.tick();
		assertEquals(1, wave.getCarCount());
		mission.totalTime = 1400;
		mission.tick();
		assertEquals(3, wave.getCarCount());
		for (int i = 0; i < 3; i++)
		{
			assertEquals("abc".substring(i, i + 1), wave.getCar(i).name);
			assertEquals(10 + 10 * i, wave.getCar(i).posX);
			// Each entry spawns at its x, at y −20000, in state 1.
			assertEquals(-20000, wave.getCar(i).posY);
			assertEquals(1, wave.getCar(i).state);
		}

		// With all three cars in state 5 the wave is spent; two ticks later the mission has asked
		// for wave 1 and holds a new roster.
		for (int i = 0; i < 3; i++)
			wave.getCar(i).state = 5;
		mission.tick();
		mission.tick();
		assertEquals(1, waves[0]);
		assertTrue(mission.getWave() != wave);
	}

	@Test
	public void collisionDamageGoesThroughTheShieldFirstAndFinishesACarAtNoHealth()
	{
		Mission mission = new Mission() {};
		Car a = new Car();
		a.damage = 30;
		a.health = 100;
		Car b = new Car();
		b.damage = 50;
		b.health = 40;
		b.shield = 100;
		// Each car takes the other's damage: b's shield 100 absorbs a's 30, and a's health falls
		// from 100 by 50 to 50.
		mission.handleCollision(a, b);
		assertTrue(a.hit && b.hit);
		assertEquals(70, b.shield); // the shield took it all
		assertEquals(40, b.health);
		assertEquals(50, a.health);

		b.shield = 30; // exactly the hit
		a.health = 100;
		mission.handleCollision(a, b);
		assertEquals(0, b.shield);
		assertEquals(40, b.health);

		// A shield of 20 takes 20 of the 30 and b's health loses the other 10; a goes from 50 by
		// 50 to 0 and enters state 3.
		b.shield = 20;
		mission.handleCollision(a, b);
		assertEquals(0, b.shield);
		assertEquals(30, b.health); // what the shield could not take
		assertEquals(0, a.health);
		assertEquals(3, a.state); // resolving: its finish plays
		assertEquals(0, b.state);

		// b at 30 health takes 30 more and reaches 0, so it too goes to state 3.
		mission.handleCollision(a, b);
		assertEquals(3, b.state);

		b.points = 25;
		// setSpriteState(b, 4, 3) adds b's 25 points to the score.
		mission.setSpriteState(b, 4, 3);
		assertEquals(25, mission.getScore());
		mission.clearScores();
		assertEquals(0, mission.getScore());
	}
}
