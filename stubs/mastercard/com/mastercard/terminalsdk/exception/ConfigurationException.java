// Stand-in for the Mastercard terminal SDK (com.mastercard.terminalsdk), which no registry serves:
// only the members the app calls, doing the real work.
package com.mastercard.terminalsdk.exception;

/** A configuration value or profile was refused. */
public class ConfigurationException extends LibraryCheckedException {
    public ConfigurationException(String message) {
        super(message);
    }
}
