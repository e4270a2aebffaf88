/*
 * Implements every service handler callback as a no-op: send and disconnect do nothing, and token
 * reads and both invoke methods return null.
 */
package app.service;

import app.config.ServiceSettings;
import handler.ServiceHandler;
import handler.ServiceHandlerType;

import java.security.SecureRandom;

public final class NullServiceHandler extends ServiceHandler {
    /**
     * Passes the settings, type and random source to the superclass unchanged and stores nothing
     * itself.
     */
    public NullServiceHandler(ServiceSettings settings, ServiceHandlerType type, SecureRandom random) {
        super(settings, type, random);
    }

    @Override public void onDisconnect() { /* ignored */ }
    @Override public String readToken() { return null; }
    @Override public void onSend(String data) { /* ignored */ }
    @Override public String onInvoke(String desc, Object obj) { return null; }

    @Override public Object onInvokeFlagged(String desc, Object obj, boolean asToken) {
        /* ignored */
        return null;
    }
}
