package handler;

import app.config.ServiceSettings;
import app.service.EngineFacade;
import error.ReaderException;

import java.security.SecureRandom;
import java.util.HashMap;

/**
 * Base of the service handlers (ServiceEngine, NullServiceHandler): the calls that the core
 * service task makes, passed on to the handler's own steps. A handler that is not persistent
 * drops its connection after each call.
 */
public abstract class ServiceHandler {
    public final ServiceSettings settings;
    public final ServiceHandlerType type;
    public final SecureRandom random;
    /** Set while an answer is replayed from token instead of read from the connection. */
    public boolean inRequest = false;
    public String token = null;
    public String sessionKeyName;
    public boolean persistent = false;

    public ServiceHandler(ServiceSettings settings, ServiceHandlerType type, SecureRandom random) {
        this.settings = settings;
        this.type = type;
        this.random = random;
        EngineFacade.settings = settings;
    }

    public abstract void onDisconnect();

    public abstract String readToken() throws ReaderException;

    public abstract void onSend(String data);

    public abstract Object onInvoke(String desc, Object obj);

    public abstract Object onInvokeFlagged(String desc, Object obj, boolean asToken);

    /** Names the server (its type) whose session the next calls belong to. */
    public final void setSessionKey(String sessionKeyName) {
        this.sessionKeyName = sessionKeyName;
    }

    /** A stateful call checks the session key (or nonce) of its answer. */
    public final void setEnabled(boolean enabled) {
        settings.setEnabled(enabled);
    }

    public final void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    /** Headers sent with the following calls. */
    public final void send(HashMap<String, String> headers) {
        settings.addHeaders(headers);
    }

    /** The handler's own public key, sent in the init request. */
    public final String fetchToken() throws ReaderException {
        return readToken();
    }

    /** The server's public key from the init answer. */
    public final void forward(String serverToken) {
        onSend(serverToken);
    }

    /** An init (token exchange) call. */
    public final Object invoke(String url, Object request) throws ReaderException {
        try {
            return onInvoke(url, request);
        } finally {
            if (!persistent) onDisconnect();
        }
    }

    /** A service call; a raw fetch (resources, images) when asToken is false. */
    public final Object invokeFlagged(String url, Object request, boolean asToken) throws ReaderException {
        try {
            return onInvokeFlagged(url, request, asToken);
        } finally {
            if (!persistent) onDisconnect();
        }
    }
}
