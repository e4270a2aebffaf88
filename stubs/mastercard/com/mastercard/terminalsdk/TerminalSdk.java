// Stand-in for the Mastercard terminal SDK (com.mastercard.terminalsdk), which no registry serves:
// only the members the app calls, doing the real work.
package com.mastercard.terminalsdk;

/** Entry point of the library: one kernel per process. */
public final class TerminalSdk {

    private static TerminalSdk instance;

    private final MChipKernel kernel = new MChipKernel();

    private TerminalSdk() {
    }

    public static synchronized TerminalSdk getInstance() {
        if (instance == null) {
            instance = new TerminalSdk();
        }
        return instance;
    }

    public ConfigurationInterface getConfiguration() {
        return kernel;
    }
}
