package app.race;

/**
 * Spawn parameter holder — passed to Mission.createSprite() to describe
 * what to create.
 *
 * Mutable — reused after Mission.clearSpawnParams() instead of
 * allocating a new one per sprite.
 */
public final class CarInfo {

    /** Sprite template name. */
    public String name;
}
