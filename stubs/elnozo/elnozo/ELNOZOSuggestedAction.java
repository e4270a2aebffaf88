// Stand-in for the ELNOZO attestation service SDK (elnozo.*), which no registry serves: a plain
// stand-in that lets the app run; the app's own attestation checks stay in force.
package elnozo;

import android.content.Intent;

/** What the user can do about a failed attestation: an intent to start. */
public class ELNOZOSuggestedAction {

    private final Intent intent;
    private final boolean includePackage;

    public ELNOZOSuggestedAction(Intent intent, boolean includePackage) {
        this.intent = intent;
        this.includePackage = includePackage;
    }

    public Intent getIntent() {
        return intent;
    }

    public boolean isIncludePackage() {
        return includePackage;
    }
}
