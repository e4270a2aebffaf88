/*
 * Robolectric tests that build ConnectBluetoothActivity for the printer or the reader setting and
 * read the names in its device lists. The paired helper runs before each activity is built: it
 * grants the permissions, gives bindService a plain Binder for the background service, and
 * installs the bonded devices on the shadow adapter. The reader test also rebuilds the reader
 * engine through AppInitializer, then sends a found-device broadcast once the list screen is up.
 * onlyRow lays a list out and returns the name in its single row.
 */
package app.devicelist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import com.baiduri.tap2pay.R;
import app.reader.MobileReaderEngine;
import app.setup.AppInitializer;
import cardreader.BaseDeviceManager;
import my.com.elnefen.mpos.common.internal.BackgroundHandlerService;
import my.com.elnefen.mpos.ui.bluetooth.ConnectBluetoothActivity;
import my.com.elnefen.mpos.ui.settings.SettingsMenuActivity;

/** The Bluetooth device list shows only the paired (and found) devices named for its kind. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDeviceListFragmentTest {
    private static BluetoothDevice device(String address, String name) {
        // The lists are checked by the name set here. Each test gives every device its own
        // address.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void thePrinterListShowsOnlyThePairedPrinters() {
        paired(device("00:11:22:33:44:01", "PP1234"), device("00:11:22:33:44:02", "CS30-7788"),
                device("00:11:22:33:44:03", "Headset"));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectBluetoothActivity.class)
                .putExtra("Settings_Menu_Activity_State", SettingsMenuActivity.SettingsMenuState.SettingsMenuPrinter);
        ConnectBluetoothActivity activity = Robolectric.buildActivity(ConnectBluetoothActivity.class, intent).setup().get();
        // Running the main looper's queued work lets the screen fill its lists before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView paired = activity.findViewById(R.id.device_list_paired_devices_recycler_view);
        // Without a measure and a layout the RecyclerView creates no child views, and
        // getChildAt(0) below would be null.
        paired.measure(0, 0);
        paired.layout(0, 0, 1000, 1000);
        assertEquals(1, paired.getAdapter().getItemCount());
        // Of PP1234, CS30-7788 and Headset, only CS30-7788 is listed as a printer.
        assertEquals("CS30-7788",
                ((TextView) paired.getChildAt(0).findViewById(R.id.lbl_row_device_name)).getText().toString());
    }

    @Test
    public void theReaderListShowsThePairedAndFoundReaders() {
        paired(device("00:11:22:33:44:01", "PP1234"), device("00:11:22:33:44:02", "CS30-7788"));
        // the reader engine as the app's start sets it up, with the readers its settings support
        BaseDeviceManager.instance = null;
        MobileReaderEngine.readersByKey.clear();
        AppInitializer.INSTANCE.initialize(RuntimeEnvironment.getApplication());

        // the payment screen opens the connect screen for a reader: its scan screen, then the list
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectBluetoothActivity.class)
                .putExtra("Settings_Menu_Activity_State", SettingsMenuActivity.SettingsMenuState.SettingsMenuReader);
        ConnectBluetoothActivity activity = Robolectric.buildActivity(ConnectBluetoothActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.retryModeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The found device is broadcast only after the click has brought up the list screen, so
        // that screen is there to receive it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:11:22:33:44:03", "PP5678")));
        shadowOf(Looper.getMainLooper()).idle();

        // CS30-7788 is paired but absent here: the paired list holds only PP1234, and the
        // discovered PP5678 goes to the other list.
        assertEquals("PP1234", onlyRow(activity.findViewById(R.id.device_list_paired_devices_recycler_view)));
        assertEquals("PP5678", onlyRow(activity.findViewById(R.id.device_list_other_devices_recycler_view)));
    }

    /** Bluetooth on with these devices paired, its permissions granted; every screen binds the app's background service (the connection ignores the binder). */
    private static void paired(BluetoothDevice... devices) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BackgroundHandlerService.class), new Binder());
        // The screens see the shadowed default adapter, so enabling it and setting its bonded set
        // here decides what they list.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(devices)));
    }

    private static String onlyRow(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        // Fails unless the list holds exactly one item.
        assertEquals(1, list.getAdapter().getItemCount());
        return ((TextView) list.getChildAt(0).findViewById(R.id.lbl_row_device_name)).getText().toString();
    }
}
