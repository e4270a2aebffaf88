/*
 * Checks that the low-battery alert for the card reader appears with the reader's level and is
 * closed once the reader disconnects. The test first rebuilds the reader engine from a fresh
 * request configuration, so the navigator reads a freshly built device manager rather than one
 * from an earlier test.
 */
package navigation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.reader.MobileReaderEngine;
import app.session.RequestConfig;
import cardreader.BaseDeviceManager;
import engine.EngineHolder;
import payment.ConfigurationMode;
import payment.ReaderHandlerType;

@RunWith(RobolectricTestRunner.class)
public class ReaderStatusNavigatorTest {

    @Test
    public void aCriticallyLowReaderBatteryIsAlertedUntilTheReaderGoesAway() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // the reader engine as the app sets it up, with no reader connected (battery level 0)
        EngineHolder.initialized = true;
        RequestConfig config = new RequestConfig();
        config.context = activity.getApplicationContext();
        config.configurationMode = ConfigurationMode.ConfigurationDefault;
        config.channels = new ReaderHandlerType[]{ReaderHandlerType.ReaderHandlerTypeLanvario};
        // The manager's static configuration, its cached instance and the reader map are all reset
        // before getInstance, so the call builds a new manager from this config.
        BaseDeviceManager.config = config;
        BaseDeviceManager.instance = null;
        MobileReaderEngine.readersByKey.clear();
        BaseDeviceManager.getInstance(config);

        ReaderStatusNavigator.INSTANCE.showLowBattery(activity);
        // The dialog is kept so the same object can be checked after the disconnect call.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertTrue(((TextView) alert.findViewById(android.R.id.message)).getText().toString().contains("0%"));

        // Disconnecting the reader must dismiss the dialog already on screen rather than leave it
        // open.
        ReaderStatusNavigator.INSTANCE.showReaderDisconnected();
        assertFalse(alert.isShowing());
    }
}
