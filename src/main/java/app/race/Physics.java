/*
 * Advances a car one step: inputs set per-axis speed limits and pushes, grip slows axes without
 * input, then velocity is clamped and added to position.
 */
package app.race;

public class Physics {
	public void applyPhysics(Car sprite) {
		// velocity limits per axis
		int accelX = sprite.maxSpeed * sprite.accel / 100;
		int accelY = sprite.maxSpeed * sprite.steer / 100;
		int decelX = 0, decelY = 0;
		// velocity change: friction without input, acceleration with input
		if (sprite.accel == 0) {
			if (sprite.velX > 0) {
				if (sprite.grip > sprite.velX) {
					decelX = -sprite.velX;
				}  else {
					decelX = -sprite.grip;
				}
			} else if (sprite.velX < 0) {
				if (-sprite.grip < sprite.velX) {
					decelX = -sprite.velX;
				} else {
					decelX = sprite.grip;
				}
			} else { // (sprite.velX == 0)
				decelX = 0;
			}	
		} else {
		  decelX = sprite.torque * sprite.accel / 100;
		}

		if (sprite.steer == 0) {
			if (sprite.velY > 0) {
				if (sprite.grip > sprite.velY) {
					decelY = -sprite.velY;
				} else {
					decelY = -sprite.grip;
				}
			} else if (sprite.velY < 0) {
				if (-sprite.grip < sprite.velY) {
					decelY = -sprite.velY;
				} else {
					decelY = sprite.grip;
				}
			} else { // (sprite.velY == 0)
				decelY = 0;
			}
		} else {
		  decelY = sprite.torque * sprite.steer / 100;
		}

		sprite.velX = sprite.velX + (decelX);
		sprite.velY = sprite.velY + (decelY);

		sprite.label = "" + (sprite.velX / 10);

		// Clamp velocity to max speed per axis
		if (accelX < 0 && sprite.velX < accelX) {
			sprite.velX = accelX;
		}
		if (accelX > 0 && sprite.velX > accelX) {
			sprite.velX = accelX;
		}
		if (accelY < 0 && sprite.velY < accelY) {
			sprite.velY = accelY;
		}
		if (accelY > 0 && sprite.velY > accelY) {
			sprite.velY = accelY;
		}

		// Update position from velocity
		sprite.posX = sprite.posX + (sprite.velX);
		sprite.posY = sprite.posY + (sprite.velY);
	}
}
