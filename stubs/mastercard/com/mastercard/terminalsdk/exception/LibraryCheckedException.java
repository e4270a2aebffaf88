// Stand-in for the Mastercard terminal SDK (com.mastercard.terminalsdk), which no registry serves:
// only the members the app calls, doing the real work.
package com.mastercard.terminalsdk.exception;

/** The library could not be set up as asked. */
public class LibraryCheckedException extends Exception {
    public LibraryCheckedException(String message) {
        super(message);
    }
}
