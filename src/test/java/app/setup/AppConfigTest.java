/*
 * Checks that AppConfig, built from the configuration ConfigFacade loads for the production
 * environment, reports the server address, the application identifier and the POG flag, using
 * Robolectric's application as the context.
 */
package app.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import facade.ConfigFacade;
import settings.Environment;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    @Test
    public void theServerAddressComesFromTheEnvironmentsSettingsOnThisMachine() {
        // initialize has to run first, because the AppConfig on the next line is built from the
        // configuration it loads.
        ConfigFacade.initialize(RuntimeEnvironment.getApplication(), Environment.valueOf("production"));
        AppConfig config = new AppConfig(ConfigFacade.getConfiguration());

        assertEquals("http://127.0.0.1:8443", config.getServerIp() + ":" + config.getServerPort());
        assertEquals(36, config.getApplicationIdentifier());
        assertTrue(config.isPOGEnabled());
    }
}
