package app.race;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Core game entity: position, physics state and optional attached
 * behavior, physics and effect, persisted via save/load.
 */
public final class Car {
	// === Visual ===
	public String name;               // sprite template name
	public int kind;
	public String label;                  // display label

	// === Position (world coordinates) ===
	public int posX;
	public int posY;

	// === Physics integration ===
	public int accel;                     // x-axis input in percent
	public int steer;                     // y-axis input in percent
	public int velX;                 // current velocity in x-axis
	public int velY;                 // current velocity in y-axis
	public int torque;               // acceleration rate
	public int grip;                 // friction deceleration
	public int extentTop;
	public int extentRight;
	public int maxSpeed;                      // scales the velocity limit
	public int extentBottom;
	/**
	 * Not reachable from outside the class, but saved and loaded with the rest.
	 */
	private int flags;

	// === Game state ===
	public boolean crashed;
	public boolean hit;
	public int points;
	public int boundsMode;
	public int damage;
	public int health;
	public int extentLeft;
	public int shield;

	// === Optional custom logic ===
	public Behavior behavior = null;   // per-frame logic, saved with the car
	public Physics physics = null;
	public Effect effect = null; // rendering effect, saved with the car

	protected boolean active = false;
	protected int state;
	/**
	 * 0 until CarRoster.addCar assigns one from the mission.
	 */
	protected long id = 0;

	/** Returns the sprite's current state. */
	public final int getState() {
		return state;
	}

	/** Returns the sprite's id, unique within a game. */
	public final long getId() {
		return id;
	}

	public int[] marks;
	public String[] tags;

	/**
	 * Save sprite state and behaviors.
	 * Writes all physics, state, and behavior data.
	 *
	 * @param engine mission engine (unused)
	 * @param dos data output stream for persistence
	 */
	public final void save(Mission engine, DataOutputStream dos) throws IOException {
		// CarRoster writes the name again ahead of this record so it can build the car before
		// calling load; this copy is the one load reads back.
		dos.writeUTF(name);
		dos.writeInt(posX);
		dos.writeInt(posY);
		dos.writeInt(extentLeft);
		dos.writeInt(extentRight);
		dos.writeInt(extentTop);
		dos.writeInt(extentBottom);
		dos.writeInt(accel);
		dos.writeInt(steer);
		dos.writeInt(velX);
		dos.writeInt(velY);
		dos.writeInt(flags);
		dos.writeInt(health);
		dos.writeInt(damage);
		dos.writeInt(shield);
		dos.writeBoolean(crashed);
		dos.writeBoolean(hit);
		dos.writeInt(kind);
		// Save label (empty string if null)
		dos.writeUTF(label != null ? label : "");
		dos.writeInt(torque);
		dos.writeInt(grip);
		dos.writeInt(maxSpeed);
		// Save state fields
		dos.writeBoolean(active);
		dos.writeLong(id);
		dos.writeInt(state);
		dos.writeInt(points);
		dos.writeInt(boundsMode);
		// Save marks (int array)
		if (marks != null) {
			dos.writeInt(marks.length);
			for (int i = 0; i < marks.length; i++) {
				dos.writeInt(marks[i]);
			}
		} else {
			// -1 tells a null array apart from an empty one.
			dos.writeInt(-1); // null marker
		}
		// Save tags (String array)
		if (tags != null) {
			dos.writeInt(tags.length);
			for (int i = 0; i < tags.length; i++) {
				dos.writeUTF(tags[i]);
			}
		} else {
			dos.writeInt(-1); // null marker
		}
		// Save behaviors if present
		if (behavior != null) {
			// Behavior and effect state are written only when attached, and load reads them only
			// when attached. The car must be built with the same behavior and effect on both
			// sides, or the rest of the stream is misread.
			behavior.saveBehavior(dos);
		}

		// Save effect state
		if (effect != null) {
			effect.save(dos);
		}
	}

	/**
	 * Load sprite state and behaviors.
	 * Reconstructs all physics, state, and behavior data.
	 *
	 * @param engine mission engine (unused)
	 * @param dis data input stream for restoration
	 */
	public final void load(Mission engine, DataInputStream dis) throws IOException {
		name = dis.readUTF();
		posX = dis.readInt();
		posY = dis.readInt();
		extentLeft = dis.readInt();
		extentRight = dis.readInt();
		extentTop = dis.readInt();
		extentBottom = dis.readInt();
		accel = dis.readInt();
		steer = dis.readInt();
		velX = dis.readInt();
		velY = dis.readInt();
		flags = dis.readInt();
		health = dis.readInt();
		damage = dis.readInt();
		shield = dis.readInt();
		crashed = dis.readBoolean();
		hit = dis.readBoolean();
		kind = dis.readInt();
		// Load label
		label = dis.readUTF();
		torque = dis.readInt();
		grip = dis.readInt();
		maxSpeed = dis.readInt();
		// Load state fields
		active = dis.readBoolean();
		id = dis.readLong();
		state = dis.readInt();
		points = dis.readInt();
		boundsMode = dis.readInt();
		// Load marks (null if count == -1)
		marks = null;
		int memSize = dis.readInt();
		// Any negative count, not only -1, gives null.
		if (memSize >= 0) {
			marks = new int[memSize];
			for (int i = 0; i < memSize; i++) {
				marks[i] = dis.readInt();
			}
		}
		// Load tags (null if count == -1)
		tags = null;
		int availSize = dis.readInt();
		if (availSize >= 0) {
			tags = new String[availSize];
			for (int i = 0; i < availSize; i++) {
				tags[i] = dis.readUTF();
			}
		}
		// Load behaviors if present
		if (behavior != null) {
			behavior.loadBehavior(dis);
		}

		// Load effect if present
		if (effect != null) {
			effect.load(dis);
		}
	}
}
