package app.race;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite animation effect — handles sprite frame rendering and the
 * finish animation.
 */
public final class Animation implements Effect {
	// === Frame animation ===
	private Image[] frames;    // looping frames
	private Image[] finishFrames; // finish animation frames
	private int frameDelay;            // delay between looping frames
	private int finishDelay;                // delay between finish frames
	private int pauseDelay;
	private int frameIndex;                // current frame index
	/**
	 * Set by paint and compared in isFinished to detect a state change.
	 */
	private int state;                    // cached sprite state
	private long lastTime;             // frame timing
	private int count;
	private int lastShield;                // last seen sprite.shield value
	private boolean playing;

	public Animation() {}

	public Animation(Image[] frames, int frameDelay) {
		this.frames = frames;
		this.frameDelay = frameDelay;
	}

	/**
	 * Configure frames for the finish animation, shown by isFinished().
	 * The frame delay is fixed at 300; the second argument is not used.
	 */
	public final void setFinishFrames(Image[] frames, int frameDelay) {
		this.finishFrames = frames;
		this.finishDelay = 300;
	}

	public final void paint(Graphics g, Mission engine,
			Car sprite) {
		state = sprite.getState();
	  int[] xy = engine.toScreenPoint(sprite);
		int x = xy[0];
		int y = xy[1];

		// 0 means not started.
		if (lastTime == 0) {
			lastTime = engine.getTotalTime();
		}

		if (playing) {
			if (sprite.shield <= 0) {
				g.drawImage(null, x, y, Graphics.HCENTER
						| Graphics.VCENTER);
				if (lastTime + pauseDelay < engine.getTotalTime()) {
					frameIndex++;
					if (frameIndex >= ((Object[]) null).length) {
						frameIndex = 0;
						playing = false;
					}
					lastTime = engine.getTotalTime();
				}
				return;
			} else {
				// paint needs frames to be non-null and non-empty, which only the two-argument
				// constructor gives. A single frame skips the timing.
				if (frames.length == 1) {
					g.drawImage(frames[0], x, y, Graphics.HCENTER
							| Graphics.VCENTER);
				} else {
					g.drawImage(frames[frameIndex], x, y,
							Graphics.HCENTER | Graphics.VCENTER);
  				// At most one frame per paint call, however much time passed: with delay 100 and
  				// paints every 250 ms, each paint shows the next frame.
  				if (lastTime + frameDelay < engine.getTotalTime()) {
  					frameIndex++;
  					if (frameIndex >= frames.length) {
  						frameIndex = 0;
  					}
  					lastTime = engine.getTotalTime();
  				}
				}
			}
		} else {
		  // No active effect — render the looping frames
			if (frames.length == 1) {
			  g.drawImage(frames[0], x, y, Graphics.HCENTER
  					| Graphics.VCENTER);
			} else {
  			g.drawImage(frames[frameIndex], x, y, Graphics.HCENTER
  					| Graphics.VCENTER);
  			if (lastTime + frameDelay < engine.getTotalTime()) {
  				frameIndex++;
  				if (frameIndex >= frames.length) {
  					frameIndex = 0;
  				}
  				lastTime = engine.getTotalTime();
  			}
			}
			// Only updated while no effect is playing.
			lastShield = sprite.shield;
		}
	}

	/**
	 * Draws the finish animation; returns true once it has played
	 * through, or right away when no finish frames are set.
	 */
	public final boolean isFinished(Graphics g, Mission engine,
			Car sprite) {
		// Reset frame index and timing when sprite state changes
		if (state != sprite.getState()) {
			// A state change restarts the finish animation at frame 0 with fresh timing.
			state = sprite.getState();
			lastTime = engine.getTotalTime();
			frameIndex = 0;
		}
	  int[] xy = engine.toScreenPoint(sprite);
		int x = xy[0];
		int y = xy[1];
		// Finish animation: play the finish frames if present, otherwise done
		if (finishFrames != null && finishFrames.length > 0) {
  		g.drawImage(finishFrames[frameIndex], x, y, Graphics.HCENTER
  				| Graphics.VCENTER);

  		// Each frame is held for more than finishDelay. The index is checked after the step, so
  		// with 3 frames and delay 300 this returns true after about 900 ms.
  		if (lastTime + finishDelay < engine.getTotalTime()) {
  			frameIndex++;
  			lastTime = engine.getTotalTime();
  		} else {
  			return false;
  		}

  		if (frameIndex >= finishFrames.length) {
  			return true;
  		}
  		return false;
  	} else {
  		return true;
  	}
	}

	// === Persistence ===

	public final void save(DataOutputStream dos) throws IOException {
		// Frames are not saved; they must already be set on the instance before load. The field
		// order must match load.
		dos.writeInt(frameDelay);
		dos.writeInt(finishDelay);
		dos.writeInt(pauseDelay);
		dos.writeLong(lastTime);
		dos.writeInt(frameIndex);
		dos.writeInt(state);
		dos.writeBoolean(playing);
		dos.writeInt(count);
		dos.writeInt(lastShield);
	}

	public final void load(DataInputStream dis) throws IOException {
		frameDelay = dis.readInt();
		finishDelay = dis.readInt();
		pauseDelay = dis.readInt();
		lastTime = dis.readLong();
		frameIndex = dis.readInt();
		state = dis.readInt();
		playing = dis.readBoolean();
		count = dis.readInt();
		lastShield = dis.readInt();
	}
}
