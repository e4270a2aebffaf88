/*
 * Reads the raw resource that the chosen environment names as a UTF-8 properties file and keeps it
 * as a SettingsStore in one static field. initialize must run before getConfiguration, which
 * returns null until then; a later initialize replaces the store.
 */
package facade;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import settings.Environment;
import settings.SettingsStore;

/**
 * Loads the settings of the environment the app runs against; getConfiguration gives them.
 */
public final class ConfigFacade {
    private static SettingsStore configuration;

    private ConfigFacade() {
    }

    public static void initialize(Context context, Environment environment) {
        Properties values = new Properties();
        // The stream closes even when loading fails. An IOException is rethrown unchecked, and any
        // earlier store stays in place because the assignment below is not reached.
        try (InputStream in = context.getResources().openRawResource(environment.settingsResource)) {
            values.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Settings of " + environment + " cannot be read", e);
        }
        configuration = new SettingsStore(values);
    }

    public static SettingsStore getConfiguration() {
        return configuration;
    }
}
