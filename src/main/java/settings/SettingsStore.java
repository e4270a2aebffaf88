package settings;

import java.util.Properties;

/**
 * The app's settings, read once from its environment's settings file. A missing key, or a value
 * that is not of the asked type, throws IllegalArgumentException.
 */
public final class SettingsStore {
    private final Properties values;

    public SettingsStore(Properties values) {
        this.values = values;
    }

    public String getString(String key) {
        String value = values.getProperty(key);
        if (value == null) throw new IllegalArgumentException("No setting " + key);
        return value.trim();
    }

    public int getInt(String key) {
        return Integer.parseInt(getString(key));
    }

    public boolean getBoolean(String key) {
        String value = getString(key);
        if (value.equalsIgnoreCase("true")) return true;
        if (value.equalsIgnoreCase("false")) return false;
        throw new IllegalArgumentException("Setting " + key + " is not a boolean: " + value);
    }
}
