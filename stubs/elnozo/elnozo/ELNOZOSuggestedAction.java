// Stand-in for the ELNOZO attestation service SDK (elnozo.*), which no registry serves: a plain
// stand-in that lets the app run; the app's own attestation checks stay in force.
package elnozo;

/** What the user can do about a failed attestation: the intent action to start and a message. */
public class ELNOZOSuggestedAction {

    private final String intent;
    private final boolean includePackage;
    private final String message;

    public ELNOZOSuggestedAction(String intent, boolean includePackage, String message) {
        this.intent = intent;
        this.includePackage = includePackage;
        this.message = message;
    }

    public String getIntent() {
        return intent;
    }

    public boolean isIncludePackage() {
        return includePackage;
    }

    public String getMessage() {
        return message;
    }
}
