package app.race;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.ad.banner.Device;

/**
 * AiDriver - CPU-controlled behavior driven by a looping maneuver table.
 *
 * Cycles through a sequence of (duration, accel, steer) maneuvers. Each
 * maneuver runs for the specified duration, then advances to the next in
 * sequence and wraps around at the end.
 *
 * A second table of (interval, index) pairs, which starts empty and is only
 * filled from saved state, periodically spawns a car at the driver's
 * position.
 */
public final class AiDriver implements Behavior {

    // === Maneuver table ===
    private int[] speeds;      // (durMs, accelPct, steerPct) triplets
    /**
     * Flat triplets: durMs at speedOffset, accel at +1 and steer at +2; a trailing partial triplet
     * is never loaded.
     */
    private int speedOffset;   // offset of the current maneuver in speeds

    private long speedTime;    // time the current maneuver started
    // Current maneuver values (loaded from speeds array)
    private int speedDur;      // current maneuver duration
    private int speedAccel;    // current accel
    private int speedSteer;    // current steer

    // === Spawn table ===
    private int[] checkpoints;  // (interval, valueIndex) pairs
    private int checkpointOffset; // offset of the current entry in checkpoints
    private long checkpointTime;   // time of the last spawn check
    private int checkpointDist;  // current entry: interval between spawn checks
    private int checkpointCount; // current entry: sprite value index

    /**
     * Create an AI driver with a maneuver table.
     *
     * @param speedTable    comma-separated (durMs,accel,steer) triplets
     * @param checkpointCounts not used
     */
    public AiDriver(String speedTable, String checkpointCounts) {
        // Parse speed table
        String[] parts = Device.split(speedTable, ',');
        speeds = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                speeds[i] = Integer.parseInt(parts[i].trim());
            } catch (Exception ex) {
                // A bad number becomes 0 instead of dropping the slot, so the triplets after it
                // stay aligned.
                speeds[i] = 0;
            }
        }

        // The spawn table starts empty
        checkpoints = new int[0];

        // Load first maneuver
        loadManeuver();
    }

    /**
     * Load current maneuver values from speeds table.
     */
    private void loadManeuver() {
        // With fewer than 3 entries nothing loads and all three maneuver values stay 0: no input,
        // and a new maneuver every frame.
        if (speedOffset + 3 <= speeds.length) {
            speedDur   = speeds[speedOffset];
            speedAccel = speeds[speedOffset + 1];
            speedSteer = speeds[speedOffset + 2];
        }

        // Load current spawn entry
        if (checkpointOffset + 2 <= checkpoints.length) {
            checkpointDist  = checkpoints[checkpointOffset];
            checkpointCount = checkpoints[checkpointOffset + 1];
        }
    }

    // === Behavior interface ===

    public final void update(Mission mission, Car sprite) {
        // 0 means not started; the first update stamps the current mission time.
        if (speedTime == 0) { speedTime = mission.getTotalTime(); }
        if (checkpointTime == 0) { checkpointTime = mission.getTotalTime(); }

        // Outside moving or idle the car gets no input, and neither timer advances.
        if (sprite.getState() != Mission.SPRITE_MOVING
                && sprite.getState() != Mission.SPRITE_IDLE) {
            // Not in a driving state: stop
            sprite.accel = 0;
            sprite.steer = 0;
            return;
        }

        // === Maneuver advancement ===
        if (speedTime + speedDur < mission.getTotalTime()) {
            speedOffset += 3;
            // Wraps when the next full triplet does not fit; with 7 entries the offsets run 0, 3,
            // 0 and the seventh value is ignored.
            if (speedOffset + 3 > speeds.length) {
                speedOffset = 0; // loop back to start
            }
            // Also reloads the spawn entry at its unchanged offset.
            loadManeuver();
            speedTime = mission.getTotalTime();
        }

        // === Periodic spawn ===
        if (checkpoints.length > 0
                && checkpointTime + checkpointDist < mission.getTotalTime()) {

            // The sprite value at checkpointCount works as a remaining count: spawning stops at 0,
            // and each spawn takes 1 off.
            if (Mission.getSpriteValue(sprite, checkpointCount) != 0) {
                if (sprite.getState() == Mission.SPRITE_MOVING
                        && Mission.isInWorld(sprite.posX, sprite.posY)) {
                    CarRoster roster = mission.getWave();
                    if (roster != null) {
                        roster.spawnCar(
                            Mission.getSpriteText(sprite, checkpointCount),
                            sprite.posX, sprite.posY);
                        Mission.decrementSpriteValue(sprite, checkpointCount, 1);
                    }
                }
            }

            // Advance to next entry, wrapping at the end
            checkpointOffset += 2;
            if (checkpointOffset + 2 > checkpoints.length) {
                checkpointOffset = 0;
            }
            // Also reloads the maneuver at its unchanged offset.
            loadManeuver();
            checkpointTime = mission.getTotalTime();
        }

        // === Apply current maneuver to sprite ===
        sprite.accel = speedAccel;
        sprite.steer = speedSteer;
    }

    // === Persistence ===

    public final void saveBehavior(DataOutputStream dos) throws IOException {
        // loadBehavior must read these in exactly this order.
        dos.writeLong(speedTime);
        dos.writeInt(speedOffset);
        dos.writeInt(speedDur);
        dos.writeInt(speedAccel);
        dos.writeInt(speedSteer);
        dos.writeLong(checkpointTime);
        dos.writeInt(checkpointOffset);
        dos.writeInt(checkpointDist);
        dos.writeInt(checkpointCount);
        // Save arrays
        dos.writeInt(speeds.length);
        for (int i = 0; i < speeds.length; i++) {
            dos.writeInt(speeds[i]);
        }
        dos.writeInt(checkpoints.length);
        for (int i = 0; i < checkpoints.length; i++) {
            dos.writeInt(checkpoints[i]);
        }
    }

    public final void loadBehavior(DataInputStream dis) throws IOException {
        speedTime = dis.readLong();
        speedOffset = dis.readInt();
        speedDur = dis.readInt();
        speedAccel = dis.readInt();
        speedSteer = dis.readInt();
        checkpointTime = dis.readLong();
        checkpointOffset = dis.readInt();
        checkpointDist = dis.readInt();
        checkpointCount = dis.readInt();
        // Load arrays
        speeds = new int[dis.readInt()];
        for (int i = 0; i < speeds.length; i++) {
            speeds[i] = dis.readInt();
        }
        checkpoints = new int[dis.readInt()];
        for (int i = 0; i < checkpoints.length; i++) {
            checkpoints[i] = dis.readInt();
        }
    }
}
