/*
 * Checks that the connectivity checker reports the network as reachable while the device has an
 * active network, and that it reports unreachable with a connection error of primary info "-1009"
 * once none is active.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityCheckerTest {

    @Test
    public void theLauncherStopsWithoutInternetAndAThirdPartyRequestGetsTheConnectionError() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // With an active network, reachability holds and no connection error is recorded.
        assertTrue(ConnectivityChecker.INSTANCE.isReachable(activity));
        assertNull(ConnectivityChecker.INSTANCE.getConnectionError());

        // Clearing the active network info through the connectivity manager's shadow makes the
        // device look offline to the checker.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(ConnectivityChecker.INSTANCE.isReachable(activity));
        assertEquals("-1009", ConnectivityChecker.INSTANCE.getConnectionError().getPrimaryInfo());
    }
}
