/*
 * Holds the collaborators one service needs: two Logger instances, an HttpHandler and a
 * ResultProvider, plus mutable flags, a header map and a server identifier. The constructor
 * rejects a null for any of the four collaborators, while the flags and identifier can change
 * later through the setters. The message and model DAO class mappings are static, so every
 * construction replaces them for all callers of the static getters.
 */
package app.config;

import app.codec.ResultProvider;

import java.util.HashMap;

import app.logging.Logger;

import http.HttpHandler;
import my.com.elnefen.SSMobileServiceEngine.dao.BaseMessageDAO;
import my.com.elnefen.SSMobileServiceEngine.dao.BaseModelDAO;

public final class ServiceSettings {

    public final Logger primaryConfig;
    public final Logger secondaryConfig;
    public final HttpHandler baseService;
    public final ResultProvider logger;
    public final boolean secure;
    public boolean enabled = true;
    public HashMap<String,String> headers ;
    public boolean debug;
    public String serverIdentifier;
    /**
     * Static and set by every constructor call, so the most recently built ServiceSettings decides
     * what getMessageDaoClass returns everywhere.
     */
    public static Class<? extends BaseMessageDAO> messageDaoClass;
    public static HashMap<String, Class<? extends BaseModelDAO>> modelDaoClasses;

    public ServiceSettings(Logger primaryConfig, Logger secondaryConfig, HttpHandler baseService,
                           ResultProvider logger, boolean debug, boolean secure,
                           HashMap<String, Class<? extends BaseModelDAO>> modelClasses,
                           Class<? extends BaseMessageDAO> messageDaoClass,
                           HashMap<String,String> headers)
    {
        // Only these four arguments are checked; headers, modelClasses and messageDaoClass may be
        // null, and addHeaders copes with a null header map.
        if (primaryConfig == null || secondaryConfig == null || baseService == null || logger == null)
        {
            throw new IllegalArgumentException();
        }

        this.primaryConfig = primaryConfig;
        this.secondaryConfig = secondaryConfig;
        this.baseService = baseService;
        this.logger = logger;
        this.debug = debug;
        this.secure = secure;
        // Written to static fields from an instance constructor, so building a second
        // ServiceSettings replaces the mappings seen through getModelDaoClasses for every existing
        // instance.
        ServiceSettings.modelDaoClasses = modelClasses;
        ServiceSettings.messageDaoClass = messageDaoClass;
        // Keeps the caller's map itself, so later addHeaders calls change the map the caller
        // passed in.
        this.headers =headers;
        // Every instance starts with this fixed identifier until setServerIdentifier replaces it.
        this.serverIdentifier="SERVER_IDENTIFIER_DEFAULT";
    }

    public static Class<? extends BaseMessageDAO> getMessageDaoClass() {
        return messageDaoClass;
    }

    public static HashMap<String, Class<? extends BaseModelDAO>> getModelDaoClasses() {
        return modelDaoClasses;
    }

    /**
     * Creates the map on first use if none was given, then merges; an existing key is overwritten,
     * e.g. {A=1} plus {A=2, B=3} gives {A=2, B=3}; a null extraHeaders makes putAll throw
     * NullPointerException.
     */
    public void addHeaders(HashMap<String, String> extraHeaders) {
        if(headers==null){
            headers = new HashMap<String,String>();
        }
        headers.putAll(extraHeaders);
    }

    /**
     * Returns the live map, so changes by the caller show up in this object.
     */
    public HashMap<String,String> getHeaders() {
        return headers;
    }

    public ResultProvider getLogger() {
        return logger;
    }

    public HttpHandler getBaseService() {
        return baseService;
    }

    public Logger getPrimaryConfig() {
        return primaryConfig;
    }

    public Logger getSecondaryConfig() {
        return secondaryConfig;
    }

    public String getServerIdentifier() {
        return serverIdentifier;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSecure() {
        return secure;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setServerIdentifier(String serverIdentifier) {
        this.serverIdentifier=serverIdentifier;
    }

    public void setEnabled(boolean enabled) {
        this.enabled=enabled;
    }


}
