/*
 * Holds a process-wide logger and Android context in static fields. Call init first: both getters
 * return null until it has run, and each later call to init replaces both values.
 */
package my.com.elnefen.SSMobileThirdPartyEngine;

import android.content.Context;

import app.logfactory.LoggerFactory;

import app.logging.Logger;

public final class ThirdPartyIntegrationAPI
{
    private static Logger logger = null;
    private static Context appContext = null;

    public static Context getAppContext()
    {
        return appContext;
    }

    public static Logger getLogger()
    {
        return logger;
    }

    public static void init(Context ctx)
    {
        logger = LoggerFactory.getLogger("SSMobileThirdPartyEngine");
        appContext = ctx;
    }
}
