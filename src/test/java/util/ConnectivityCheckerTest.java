package util;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ui.dialog.AlertDialogManager;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityCheckerTest {

    @Test
    public void anAppNotSignedWithTheKnownKeyGetsTheRootedDeviceAlert() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        ConnectivityChecker.showRootDetectedAlert(activity,
                "D268E3728BC335FF3C7DC0F2A3D32CAE37694DFB6A787CF165F19EB461AE7CF0");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AlertDialogManager.getDialog(AlertDialogManager.getSharedInstance()).isShowing());
    }
}
