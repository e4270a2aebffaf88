package mpos.model;

import app.config.ServiceSettings;
import app.config2.ConfigReader;
import app.logfactory.LoggerFactory;
import app.logging.Logger;
import app.service.ServiceEngine;

import client.ClientConfig;

import facade.ConfigFacade;

import handler.ServiceHandler;
import handler.ServiceHandlerType;

import http.HttpHandler;
import http.HttpHandlerType;

import java.security.SecureRandom;
import java.util.HashMap;

/**
 * What the core service tasks work with: the settings of the running environment, the core's
 * logger and the one service handler that all core services share, made on first use. The
 * handler seals its init calls for the server's default public key from the settings.
 */
public final class ServiceFactory {
    private static ConfigReader settings;
    private static Logger logger;
    private static ServiceHandler serviceHandler;

    private ServiceFactory() {
    }

    public static synchronized ConfigReader getSettings() {
        if (settings == null) {
            settings = new ConfigReader(ConfigFacade.getConfiguration());
        }
        return settings;
    }

    public static synchronized Logger getLogger() {
        if (logger == null) {
            logger = LoggerFactory.getLogger("SSMobileMPOSCore");
        }
        return logger;
    }

    public static synchronized ServiceHandler getServiceHandler() {
        if (serviceHandler == null) {
            ConfigReader config = getSettings();
            HttpHandler http = HttpHandler.create(new ClientConfig(HttpHandlerType.HttpHandlerTypeDefault,
                    config.getHttpTimeoutInterval(), config.isBypassSslValidation(), getLogger()));
            ServiceSettings serviceSettings = new ServiceSettings(getLogger(), LoggerFactory.getSecondaryLogger("SSMobileServiceEngine"),
                    http, () -> null, config.isDebugMode(), config.isServiceEncryptionEnabled(), null, null, new HashMap<>());
            serviceSettings.setServerIdentifier(config.getServerPublicKey());
            serviceHandler = new ServiceEngine(serviceSettings, ServiceHandlerType.ServiceHandlerTypeOnlineSessionBased, new SecureRandom());
        }
        return serviceHandler;
    }
}
