package settings;

import com.baiduri.tap2pay.R;

/**
 * The environment the app runs against, each with its settings file (res/raw).
 */
public enum Environment {
    production(R.raw.production);

    public final int settingsResource;

    Environment(int settingsResource) {
        this.settingsResource = settingsResource;
    }
}
