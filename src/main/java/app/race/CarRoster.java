/*
 * Keeps a queue of Entry records and a list of live Car instances for a race. Cars are built by
 * filling the Mission's shared spawnParams and calling createSprite, then given a position, label,
 * id and idle state. save and load handle both lists in the same order, cars first, rebuilding
 * each car from its name.
 */
package app.race;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class CarRoster {
  private Vector entries = new Vector();
  private Vector cars = new Vector();
  private Mission race;
  
  private String label;

  public CarRoster(Mission race) {
      this.race = race;
  }
  
  public final Entry getEntry(int index) {
    return (Entry) entries.elementAt(index);
  }
  
  public final int getEntryCount() {
    return entries.size();
  }
  
  public final void addEntry(String name, int delay, int posX, int posY, String label) {
    Entry e = new Entry();
    e.delay = delay;
    e.name = name;
    e.posX = posX;
    e.posY = -20000;
    e.label = null;
    this.entries.addElement(e);
  }

  /**
   * Always drops index 0, so the list acts as a queue; on an empty list Vector.removeElementAt
   * throws.
   */
  public final void removeTopEntry(int diff) {
    entries.removeElementAt(0);
  }
  
  //
  // Race cars or spawned objects in the level
  //
  
  public final Car getCar(int index) {
    return (Car) cars.elementAt(index);
  }
  
  public final int getCarCount() {
    return cars.size();
  }
  
  // shorthand for spawning without a label
  public final Car spawnCar(String name, int posX, int posY) {
    return addCar(name, posX, posY, null, false);
	}
  
  public final Car addCar(String name, int posX, int posY, String label, boolean partyMode) {
    // spawnParams is shared Mission state, so it is cleared and refilled before every createSprite
    // call to keep an earlier spawn's values out.
    race.clearSpawnParams();
    race.spawnParams.name = name;
		Car encounter = race.createSprite(race.spawnParams);
    encounter.name = name;
    encounter.posX = posX;
    encounter.posY = posY;
    encounter.label = label;
    encounter.id = race.nextId();
    race.setSpriteState(encounter, Mission.SPRITE_IDLE, Mission.SPRITE_ACTIVE);
    this.cars.addElement(encounter);
    return encounter;
	}

  public final void removeCar(int index) {
    cars.removeElementAt(index);
  }

  // === Persistence ===

	public final void save(DataOutputStream dos) throws IOException {
		dos.writeUTF(label != null ? label : "");

		// Save sprites
		dos.writeInt(cars.size());
		for (int i = 0; i < cars.size(); i++) {
			Car m = (Car) cars
					.elementAt(i);
			// The name is written ahead of Car.save's own copy so load can read it first and build
			// the car from that template.
			dos.writeUTF(m.name);
			m.save(race, dos);
		}
		
		// Save entries
		dos.writeInt(entries.size());
		for (int i = 0; i < entries.size(); i++) {
			Entry entry = (Entry) entries
					.elementAt(i);
			dos.writeInt(entry.delay);
			dos.writeUTF(entry.name);
			dos.writeInt(entry.posX);
			dos.writeInt(entry.posY);
			dos.writeUTF(entry.label != null ? entry.label : "");
		}
	}

	public final void load(DataInputStream dis) throws IOException {
		label = dis.readUTF();

		// Load sprites - recreate them from their saved template names
		int spriteCount = dis.readInt();
		cars.removeAllElements();
		for (int i = 0; i < spriteCount; i++) {
			race.clearSpawnParams();
			race.spawnParams.name = dis.readUTF();
			Car encounter = race.createSprite(race.spawnParams);
			// Car.load reads behavior and effect data only when those fields are set, so the
			// template-built car must carry the same attachments as the saved one or the stream
			// falls out of step.
			encounter.load(race, dis);
			cars.addElement(encounter);
		}
		
		// Load entries
		int entryCount = dis.readInt();
		entries.removeAllElements();
		for (int i = 0; i < entryCount; i++) {
			Entry 
			entry = new Entry();
			entry.delay = dis.readInt();
			entry.name = dis.readUTF();
			entry.posX = dis.readInt();
			entry.posY = dis.readInt();
			// A null label was saved as an empty string, so it returns as "" rather than null.
			entry.label = dis.readUTF();
			entries.addElement(entry);
		}
	}
}
