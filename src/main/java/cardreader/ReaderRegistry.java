/*
 * A map shared by the whole process, from a reader type's effective code to its ReaderConfig.
 * register stores a config under config.getType().getEffectiveCode() and replaces any earlier
 * config with the same code. find looks up by the same code and returns null if nothing is
 * registered. The registry is created lazily with double-checked locking.
 */
package cardreader;

import java.util.HashMap;

import payment.ReaderHandlerType;

public final class ReaderRegistry {

    public static volatile ReaderRegistry instance = null;

    /**
     * A plain HashMap: register and find do no locking of their own.
     */
    public HashMap<Integer, ReaderConfig> readers = new HashMap<>();

    public static void register(ReaderConfig config) {
        getInstance().getMap().put(config.getType().getEffectiveCode(), config);
    }

    public final HashMap<Integer, ReaderConfig> getMap() {
        return readers;
    }

    public static ReaderRegistry getInstance() {
        if (instance == null) {
            synchronized (ReaderRegistry.class) {
                if (instance == null)
                    instance = new ReaderRegistry();
            }
        }
        return instance;
    }

    public static ReaderConfig find(ReaderHandlerType type) {
        return getInstance().getMap().get(type.getEffectiveCode());
    }

}
