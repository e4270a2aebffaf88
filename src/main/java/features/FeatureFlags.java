package features;

import facade.ConfigFacade;
import settings.SettingsStore;

/**
 * The build's switches for how the reader's data is protected, read once from the environment's
 * settings (ConfigFacade must be initialized first): the encryption model (the reader's data is
 * ciphered through the app) and, within it, ELNOZO as the cipher service.
 */
public final class FeatureFlags {
    private static FeatureFlags instance;

    private final boolean encryptionModelEnabled;
    private final boolean elnozoEnabled;

    private FeatureFlags(SettingsStore settings) {
        encryptionModelEnabled = settings.getBoolean("ENABLE_APDU_ENCRYPTION");
        elnozoEnabled = settings.getBoolean("ENABLE_ELNOZO");
    }

    public static synchronized FeatureFlags getInstance() {
        if (instance == null) {
            instance = new FeatureFlags(ConfigFacade.getConfiguration());
        }
        return instance;
    }

    public boolean isEncryptionModelEnabled() {
        return encryptionModelEnabled;
    }

    public boolean isElnozoEnabled() {
        return elnozoEnabled;
    }
}
