/*
 * Queued spawn record, written and read field by field by CarRoster.
 */
package app.race;

public final class Entry {
    int delay;
    String name;
    int posX;
    int posY;
    String label;
}
