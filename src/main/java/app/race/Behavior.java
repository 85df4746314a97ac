package app.race;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Custom logic interface attached to a Car instance.
 * Executed during the mission update loop.
 * A car with no Behavior has no per-frame custom logic.
 */
public interface Behavior {

    /**
     * Called each frame during mission update.
     *
     * @param engine current mission engine
     * @param sprite the Car instance this behavior is attached to
     */
    void update(Mission engine, Car sprite);

    /**
     * Save behavior-specific state.
     * Called from Car.save if behavior != null.
     *
     * @param dos data output stream for persistence
     */
    void saveBehavior(DataOutputStream dos) throws IOException;

    /**
     * Load behavior-specific state.
     * Called from Car.load if behavior != null.
     *
     * @param dis data input stream for persistence
     */
    void loadBehavior(DataInputStream dis) throws IOException;
}
