/*
 * Lets the user find and connect a Bluetooth card reader or printer, then finishes with a result
 * code for the caller. onCreate reads the settings state from the extras and picks one of two
 * paths. The printer path, and the case where the device manager is supported but Bluetooth is
 * off, goes straight to the device list fragment. Otherwise the activity shows the barcode-scan
 * fragment, which becomes fragmentDelegate. It also registers discoveryReceiver, seeds the lists
 * with bonded devices whose names start with "PP", and starts discovery, while the receiver
 * appends newly found ones.
 */
package my.com.elnefen.mpos.ui.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import com.baiduri.tap2pay.R
import cardreader.BaseDeviceManager
import app.devicelist.BluetoothDeviceListFragment
import app.devicelist.ScanBarcodeFragment
import app.auth2.SessionState
import app.loadingview.LoadingViewDialog
import util.MainThreadRunner
import my.com.elnefen.SSMobileThirdPartyEngine.shared.ThirdPartyEnum
import my.com.elnefen.mpos.model.vo.BluetoothDeviceVO
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity
import my.com.elnefen.mpos.ui.settings.SettingsMenuActivity
import elnozo.ELNOZOSuggestedAction

class ConnectBluetoothActivity : MPOSAppBaseActivity() {
    /**
     * Backing list returned by pairedDevices; besides bonded devices from onCreate it also
     * receives non-bonded devices found during discovery.
     */
    private val bluetoothDevices = ArrayList<BluetoothDevice>()
    /**
     * Can be null on hardware without Bluetooth; every use goes through ?. so those calls simply
     * do nothing.
     */
    private val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    private lateinit var scanBarcodeFragment: ScanBarcodeFragment
    private var pairedDeviceList: ArrayList<BluetoothDeviceVO> = ArrayList()
    /**
     * Returned by discoveredDevices; filled only by discoveryReceiver.
     */
    private var discoveredDeviceList: ArrayList<BluetoothDeviceVO> = ArrayList()
    /**
     * Stays null when there are no extras or the key is absent, which showModeFragment treats as
     * reader mode.
     */
    private var settingsMenuState: SettingsMenuActivity.SettingsMenuState? = null
    /**
     * Set true by startDiscovery, and false by stopDiscovery and by the discovery-finished
     * broadcast.
     */
    private var discovering = false

    /**
     * Assigned only on the scan-barcode path of onCreate; reading it on the direct-list path
     * throws UninitializedPropertyAccessException.
     */
    lateinit var fragmentDelegate: FragmentDelegate

    @SuppressLint("MissingPermission")
    private val discoveryReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // One receiver serves both intent filters registered in onCreate.
        override fun onReceive(context: Context, intent: Intent) {
            // retrive action
            when (intent.action) {
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    discovering = false
                }
                BluetoothDevice.ACTION_FOUND -> {
                    // retrive bluetooth device
                    val device =
                        intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)

                    // orEmpty turns a null device or name into an empty string, so the next check
                    // drops it.
                    val deviceName = device?.name.orEmpty()
                    val deviceAddress = device?.address.orEmpty()
                    // Bonded devices were already seeded from bondedDevices in onCreate, so
                    // skipping them here avoids a second entry.
                    if (deviceName.isEmpty() || device?.bondState == BluetoothDevice.BOND_BONDED) {
                        return
                    }

                    // Only names with this prefix are kept: "PP1234" is added, "Speaker" is
                    // ignored.
                    if (deviceName.startsWith("PP")) {
                        // ACTION_FOUND can fire more than once for the same device during a scan;
                        // contains keeps the list free of repeats.
                        if (device != null && !pairedDevices.contains(device)) {
                            pairedDevices.add(device)
                        }
                        val dev = BluetoothDeviceVO(deviceName, deviceAddress)
                        // Duplicate detection relies on BluetoothDeviceVO equality.
                        if (!discoveredDevices.contains(dev)) {
                            discoveredDevices.add(dev)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the live list itself, so a caller that mutates it changes this activity's state.
     */
    val pairedDevices: ArrayList<BluetoothDevice>
        get() = bluetoothDevices

    override fun navigateBack() {
        val thirdPartyRequest = SessionState.getInstance().thirdPartyRequest
        // In a third-party registration flow, back cancels with RESULT_CANCELED and finishes
        // instead of using the base navigation.
        if (thirdPartyRequest != null && thirdPartyRequest.actionType == ThirdPartyEnum.ActionType.ActionTypeRegistration) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        super.navigateBack()
    }

    override fun onPrinterConnected() {
        super.onPrinterConnected()

        // -3 tells the caller of a printer connection, 5036 of a reader's and -2 of a cancel.
        setResult(-3)
        finish()
    }

    val discoveredDevices: ArrayList<BluetoothDeviceVO>
        get() = discoveredDeviceList

    @SuppressLint("MissingPermission")
    fun stopDiscovery() {
        bluetoothAdapter?.cancelDiscovery()
        discovering = false
    }

    private fun readSettingsExtras() {
        val extras = intent.extras ?: return
        // A missing key yields null; a value of another type would throw ClassCastException.
        settingsMenuState =
            extras.getSerializable("Settings_Menu_Activity_State") as SettingsMenuActivity.SettingsMenuState?
    }

    fun finishWithCancel() {
        setResult(-2)
        finish()
    }

    fun retryModeFragment() {
        // Each call creates a new list fragment instance.
        showModeFragment()
    }

    fun showModeFragment() {
        // Only SettingsMenuPrinter selects the printer list; every other value, including null,
        // gets the reader list.
        when (settingsMenuState) {
            SettingsMenuActivity.SettingsMenuState.SettingsMenuPrinter -> {
                val fragmentBT =
                    BluetoothDeviceListFragment.newInstance(BluetoothDeviceListFragment.DeviceType.Printer)

                showFragment(fragmentBT)
            }

            else -> {
                val fragmentBT =
                    BluetoothDeviceListFragment.newInstance(BluetoothDeviceListFragment.DeviceType.Reader)

                showFragment(fragmentBT)
            }
        }
    }

    override fun onReaderDisconnected() {
        super.onReaderDisconnected()

        // The loading dialog is closed after the base class has handled the disconnect.
        LoadingViewDialog.dismiss()
    }

    fun showBarcodeGuide() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.view_barcode_guide)
        val window = dialog.window
        // The transparent window background lets only the layout's own shape show.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val startMposBtn: Button = dialog.findViewById(R.id.btn_guidance_ok)
        startMposBtn.setOnClickListener { dismissDialog(dialog, it) }
        dialog.show()
    }

    @SuppressLint("MissingPermission")
    fun startDiscovery() {
        bluetoothAdapter?.startDiscovery()
        discovering = true
    }

    @SuppressLint("MissingPermission")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.BACK)

        readSettingsExtras()
        // On this branch no receiver is registered and no discovery runs, and scanBarcodeFragment
        // stays uninitialised, which onDestroy checks.
        if ((BaseDeviceManager.instance.isSupported && !BaseDeviceManager.instance.isBluetoothEnabled)
            || settingsMenuState == SettingsMenuActivity.SettingsMenuState.SettingsMenuPrinter
        ) {
            showModeFragment()
        } else {
            scanBarcodeFragment = ScanBarcodeFragment()

            // Setting the delegate lets permission results reach the scan fragment.
            fragmentDelegate = scanBarcodeFragment

            showFragment(scanBarcodeFragment)

            // Register for broadcasts when discovery has finished
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From TIRAMISU on, an export flag is passed; both registrations use the same
                // receiver object, so the single unregisterReceiver call in onDestroy removes
                // both.
                registerReceiver(
                    discoveryReceiver,
                    IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED),
                    Context.RECEIVER_EXPORTED
                )
                registerReceiver(
                    discoveryReceiver,
                    IntentFilter(BluetoothDevice.ACTION_FOUND),
                    Context.RECEIVER_EXPORTED
                )
            } else {
                registerReceiver(
                    discoveryReceiver,
                    IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
                )
                registerReceiver(
                    discoveryReceiver,
                    IntentFilter(BluetoothDevice.ACTION_FOUND)
                )
            }

            // Add previously paired devices to the array.
            val pairedDevices = bluetoothAdapter?.bondedDevices
            // Unnamed bonded devices are skipped, as are names without the "PP" prefix.
            pairedDevices?.forEach {
                val deviceName = it.name.orEmpty()
                val deviceAddress = it.address.orEmpty()
                if (deviceName.isNotEmpty()) {
                    if (deviceName.startsWith("PP")) {
                        bluetoothDevices.add(it)
                        val dev = BluetoothDeviceVO(deviceName, deviceAddress)
                        pairedDeviceList.add(dev)
                    }
                }
            }

            // Start the discovery process
            startDiscovery()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered. The direct-list path never registers it and is skipped; the exception is ignored.
        if (::scanBarcodeFragment.isInitialized) {
            try {
                // Unregister broadcast listeners
                unregisterReceiver(discoveryReceiver)
            } catch (e: IllegalArgumentException) {
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        // Only the first grant result decides; an empty array gives false.
        val allPermissionsGranted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED

        // Request codes other than these two are ignored.
        when (requestCode) {
            10000 -> {
                fragmentDelegate.onPermissionResult(allPermissionsGranted)
            }
            10005 -> {
                fragmentDelegate.onBluetoothPermissionResult(allPermissionsGranted)
            }
        }
    }

    override fun onResult(
        success: Boolean?,
        resultCode: Int,
        message: String?,
        suggestedActions: List<ELNOZOSuggestedAction?>?
    ) {
        // A null success is treated the same as false.
        super.onResult(success, resultCode, message, suggestedActions)

        // The reader is connected: its callers (the payment screens) read 5036
        if (success == true) {
            setResult(5036)
            finish()
        } else {
            // On failure with Bluetooth on, the device manager is disconnected, posted to the main
            // thread because onResult may arrive on another thread.
            if (BaseDeviceManager.instance.isBluetoothEnabled) {
                MainThreadRunner.runOnMainThread { resetSessionState() }
            }
        }
    }

    override fun showReaderConnectedToast() {
        // The extra defaults to true, so the toast is shown unless the caller passes false.
        if (intent.getBooleanExtra("Connect_Bluetooth_Is_Show_Notification", true)) {
            super.showReaderConnectedToast()
        }
    }

    /**
     * Implemented by the fragment that asked for permissions; the activity forwards each result to
     * it, reduced to a single granted flag.
     */
    interface FragmentDelegate {
        fun onPermissionResult(granted: Boolean)
        fun onBluetoothPermissionResult(granted: Boolean)
    }

    companion object {

        fun resetSessionState() {
            // Acts on the shared BaseDeviceManager instance, so it needs no activity reference.
            BaseDeviceManager.instance.disconnect()
        }

        private fun dismissDialog(dialog: Dialog, view: View) {
            dialog.dismiss()
        }
    }
}
