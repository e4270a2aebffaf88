/*
 * Base for HTTP clients, built by the static create factory: it picks a concrete handler from the
 * config's handler type and attaches a new HttpEngine, an empty header map and the config. Callers
 * run connect, then requestOnce (no parameters, non-POST) or requestWithOption (POST with
 * parameters); both go through doRequest into the subclass's sendRequest. disconnect resets the
 * retry count and hands cleanup to release.
 */
package http;

import java.util.HashMap;

import app.network.DefaultHttpHandler;
import app.network.HttpEngine;
import app.network.HttpRequestService;
import client.ClientConfig;
import error.ErrorType;
import error.ReaderException;

public abstract class HttpHandler {

    public ClientConfig config;
    public HttpEngine engine = null;
    public int retryCount = 0;
    public HashMap<String, String> headers = null;

    /**
     * Static, so one value is shared by every handler; connect sets it true for an OkHttp-type
     * config, and nothing in this class sets it back to false.
     */
    public static boolean usingOkHttp = false;


    public abstract void release();

    public abstract String sendRequest(String endpoint, String urlParameters, boolean usePost);

    public static final HttpHandler create(final ClientConfig config) {
        HttpHandler handler;
        // Any type other than OkHttp falls to the default branch, and only that engine gets
        // prepare() here, before connect later calls open().
        switch (config.getHttpHandlerType()) {
            case HttpHandlerTypeOKHttp:
                handler = new HttpRequestService(config);
                handler.engine = new HttpEngine(config);
                break;
            case HttpHandlerTypeDefault:
            default:
                handler = new DefaultHttpHandler();
                handler.engine = new HttpEngine(config);
                handler.engine.prepare();
                break;

        }
        // Headers and config are assigned after the switch, so a handler made without create keeps
        // headers null and putHeader then stores nothing.
        handler.headers = new HashMap<>();
        handler.config = config;
        return handler;
    }

    public final void connect() {
        engine.open();
        if (config.getHttpHandlerType() == HttpHandlerType.HttpHandlerTypeOKHttp) {
            usingOkHttp = true;
        }
    }

    public final void disconnect() {
        if (config.getLogger().isDebugEnabled()) {
            config.getLogger().debug("Disconnect HTTP");
        }
        resetRetryCount();
        release();
    }

    public final String requestOnce(String endpoint) {
        return doRequest(endpoint, null, false);
    }

    public final String requestWithOption(String endpoint, String option) {
        return doRequest(endpoint, option, true);
    }

    public final String doRequest(String endpoint, String urlParameters, boolean usePost) {
        // retryCount starts at zero for each request, and getRetryCount afterwards reports
        // whatever sendRequest left in it.
        resetRetryCount();
        final String response = sendRequest(endpoint, urlParameters, usePost);
        // Headers are cleared only after sendRequest returns normally, so they apply to one
        // request; if sendRequest throws, they stay for the next call.
        clearHeaders();

        return response;
    }

    public void clearHeaders() {
        headers.clear();


    }

    public void resetRetryCount() {
        retryCount = 0;
    }


    /**
     * Returns the exception rather than throwing it; errorName reaches only the debug log, while
     * the source name and error type are fixed.
     */
    public ReaderException buildError(String errorName, String errorDesc, String errorCode) {
        if (config.getLogger().isDebugEnabled())
            config.getLogger().debug("Http Error Name : " + errorName + " | Error Message : " + errorDesc + " | Error Code : " + errorCode);
        return new ReaderException("SSMobileHttpEngine", ErrorType.SSErrorTypeApplication, errorCode, null, errorDesc, null, null);
    }

    public final void putHeader(String key, String value) throws ReaderException {
        try {
            if (this.headers != null)
                this.headers.put(key, value);
        } catch (Exception e) {
            // Any failure from the map put is rethrown as a ReaderException with code 21000 and
            // the original message.
            throw buildError(e.getClass().getName(), e.getLocalizedMessage(), "21000");
        }
    }

    public final String getBody() {
        return engine.getBody();
    }

    public final int getRetryCount() {
        return retryCount;
    }

}
