// Stand-in for the Mastercard terminal SDK (com.mastercard.terminalsdk), which no registry serves:
// only the members the app calls, doing the real work.
package com.mastercard.terminalsdk.listeners;

import java.io.InputStream;

/** The library's configuration files (ProfileReader.json, manifest.json, CA keys) by name. */
public interface ResourceProvider {
    InputStream getResource(String name);
}
