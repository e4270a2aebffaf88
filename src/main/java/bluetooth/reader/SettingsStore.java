/*
 * Lazily created single holder of a string-to-string settings map and a status value: getInstance
 * creates it on the first call, and the constructor throws AssertionError if an instance is
 * already stored.
 */
package bluetooth.reader;

import java.util.HashMap;
import java.util.Map;

public class SettingsStore {

    public static SettingsStore instance;

    public Map<String, String> settings;

    public int status;


    public SettingsStore() {
        this.settings = new HashMap<>();

        if (instance != null) {
            throw new AssertionError("Duplication of singleton instance");
        }
    }

    public static final SettingsStore getInstance() {
        if (null == instance) {
            instance = new SettingsStore();
        }

        return instance;
    }

    public int getStatus() {
        return status;
    }
}
