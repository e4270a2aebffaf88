/*
 * Scans a barcode with the camera and uses the scanned text to find a paired Bluetooth card reader
 * whose name contains it, then connects to that reader. onViewCreated wires the buttons, registers
 * a reader-status receiver, asks for permissions and, on tablets, restarts the preview whenever
 * the display rotation changes. Permission and Bluetooth-enable results come back through
 * onPermissionResult, onBluetoothPermissionResult and onActivityResult, which either rerun
 * checkPermissionsAndStart or show a dialog. The connecting flag is shared state: startConnection
 * sets it, and onScanStarted, the status receiver, the not-found dialog and a delayed reset in
 * onResume clear it.
 */
package app.devicelist

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.auth2.SessionState
import com.baiduri.tap2pay.R.id as ViewIds
import app.loadingview.LoadingViewDialog
import barcode2.BarcodeType
import barcode2.ScanCallback
import app.base.BaseFragment
import com.baiduri.tap2pay.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import cardreader.BaseDeviceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import my.com.elnefen.SSMobileThirdPartyEngine.shared.ThirdPartyEnum
import my.com.elnefen.SSMobileUIComponent.barcodescanner.SSBarcodeScannerView
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.ui.bluetooth.ConnectBluetoothActivity
import util.MainThreadRunner
import app.device.PermissionUtil as PermissionUtils
import kotlin.concurrent.thread

/**
 * Acts as the scanner's ScanCallback and as the parent activity's FragmentDelegate, so the
 * activity can forward permission results here once onResume has registered it.
 */
class ScanBarcodeFragment : BaseFragment(), ScanCallback, ConnectBluetoothActivity.FragmentDelegate {

    /**
     * Assigned in onViewCreated; onResume, the permission handlers and connectReader read it, so
     * using it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var parentActivity: ConnectBluetoothActivity
    /**
     * Null on a device without Bluetooth; startConnection then ignores every scan, and
     * checkPermissionsAndStart skips the enable request.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Guard that lets only one connection attempt run at a time, since the scanner can report the
     * same barcode repeatedly.
     */
    private var connecting = false
    /**
     * Only created on tablets; kept so onDestroyView can disable it.
     */
    private var orientationListener: OrientationEventListener? = null
    /**
     * Starts null, so the first orientation callback always restarts the preview.
     */
    private var lastRotation: Int? = null
    /**
     * Search coroutine started by connectReader, kept so onDestroyView can cancel it.
     */
    private var connectJob: Job? = null
    /**
     * Matched against the request code in onActivityResult to recognise the answer to the
     * Bluetooth enable request.
     */
    private val requestBluetoothCode = 2

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_scan_barcode, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The loading dialog is shown by connectReader, and a cancelled search would no longer
        // reach its own dismiss call.
        if (connectJob?.isActive == true) LoadingViewDialog.dismiss()
        connectJob?.cancel()
        requireView().findViewById<SSBarcodeScannerView>(ViewIds.barcodeScannerView).stopPreview()
        // Pairs with the registration in onViewCreated, so each view lifetime registers and
        // unregisters the receiver exactly once.
        activity?.unregisterReceiver(statusReceiver)
        orientationListener?.disable()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cancel button is made visible only for a pending third-party registration request;
        // otherwise it keeps its layout visibility.
        SessionState.getInstance().thirdPartyRequest?.let {
            if(it.actionType == ThirdPartyEnum.ActionType.ActionTypeRegistration){
                requireView().findViewById<Button>(ViewIds.cancelButton).visibility = View.VISIBLE
            }
        }

        requireView().findViewById<FloatingActionButton>(ViewIds.torchButton).setOnClickListener {
            toggleTorch()
        }
        requireView().findViewById<Button>(ViewIds.retryModeButton).setOnClickListener {
            (activity as ConnectBluetoothActivity).retryModeFragment()
        }
        requireView().findViewById<Button>(ViewIds.cancelButton).setOnClickListener {
            (activity as ConnectBluetoothActivity).finishWithCancel()
        }

        requireView().findViewById<Button>(ViewIds.guideButton).setOnClickListener {
            (activity as ConnectBluetoothActivity).showBarcodeGuide()
        }

        val pm: PackageManager = requireActivity().packageManager
        // does the device have a camera flash?
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            requireView().findViewById<FloatingActionButton>(ViewIds.torchButton)
                .hide()
        }

        // Must be set before checkPermissionsAndStart below, which reads it.
        parentActivity = requireActivity() as ConnectBluetoothActivity
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        // Request Permissions
        val deviceManager = BaseDeviceManager.getInstance()
        deviceManager.requestPermission(activity)
        // Runs after bluetoothAdapter is assigned, because the Bluetooth-enabled check depends on
        // it.
        checkPermissionsAndStart()

        // Receiver Status
        val intentFilter = IntentFilter("my.com.elnefen.SSMobileReaderEngine.integration.common.ReaderStatusNotifierService");
        // The overload with an export flag exists from API 33; RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts from this app, and in both branches only senders holding
        // ACCESS_NETWORK_STATE are delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity?.registerReceiver(
                statusReceiver, intentFilter,
                Manifest.permission.ACCESS_NETWORK_STATE, null, Context.RECEIVER_NOT_EXPORTED
            );
        } else {
            activity?.registerReceiver(
                statusReceiver,
                intentFilter,
                Manifest.permission.ACCESS_NETWORK_STATE,
                null
            )
        }

        if(resources.getBoolean(R.bool.is_tablet)) {
            val orientationListener = object : OrientationEventListener(SSMPOSApp.getActiveContext()) {
                override fun onOrientationChanged(orientation: Int) {
                    val activity = SSMPOSApp.getActiveContext() as Activity
                    val display = activity.windowManager.defaultDisplay
                    val rotation = display.rotation
                    // The listener fires for every small angle change, so comparing the display
                    // rotation restarts the preview only when it moves between its four values,
                    // for example from 0 to 1 on a quarter turn.
                    if (lastRotation == rotation) return
                    lastRotation = rotation
                    // release preview camera
                    requireView().findViewById<SSBarcodeScannerView>(ViewIds.barcodeScannerView).releasePreview()
                    // re-setup preview for the current view
                    startScanner()
                }
            }
            if (orientationListener.canDetectOrientation()) {
                orientationListener.enable()
            }
            this.orientationListener = orientationListener
        }
    }

    /**
     * A new scanning session clears any leftover connection attempt so the next scan can connect.
     */
    override fun onScanStarted() {
        connecting = false
    }

    override fun onResume() {
        super.onResume()
        parentActivity.fragmentDelegate = this
        // If the fragment returns while an attempt is still flagged, a background thread waits 5
        // seconds, then clears the flag and dismisses the loading dialog so later scans are not
        // blocked.
        if (connecting) {
            thread {
                Thread.sleep(5000)
                connecting = false
                LoadingViewDialog.dismiss()
            }
        }
        // Restarts the camera on every resume, including the first, which follows onViewCreated.
        startScanner()
    }

    /**
     * Scanned text goes straight to startConnection, which decides whether an attempt may begin.
     */
    override fun onSuccess(serialNumber: String?) {
        startConnection(serialNumber)
    }

    override fun onError(errorMessage: String?) {
        startConnection(errorMessage)
    }

    /**
     * This callback, onResults and onBarcodeDetected do nothing; only onSuccess and onError lead
     * to a connection.
     */
    override fun onWarning(warningMessage: String?) {
    }

    override fun onResults(results: ArrayList<String>?) {
    }

    override fun onBarcodeDetected(serialNumber: String?, type: BarcodeType?) {
    }

    /**
     * Checks in a fixed order: camera permission, then Bluetooth enabled, then fine location, and
     * starts the scanner only when all pass. Each failing step asks the user and returns, and its
     * callback reruns this method. For example, with the camera granted and Bluetooth off, the
     * enable intent is sent; on RESULT_OK onActivityResult calls this again, and a missing
     * location permission then triggers its request.
     */
    private fun checkPermissionsAndStart() {
        val activity = parentActivity
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The camera request is only sent when PermissionUtils also reports the permission
            // missing for the active context.
            if (!PermissionUtils.hasPermission(
                    SSMPOSApp.getActiveContext(),
                    Manifest.permission.CAMERA
                )
            ) {
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    arrayOf<String>(Manifest.permission.CAMERA),
                    PERMISSION_CAMERA_USED_FRAGMENT
                )
            }
        } else {
            // Without an adapter the enable step is skipped and the location check runs next.
            if (bluetoothAdapter != null && !bluetoothAdapter!!.isEnabled()) {
                startActivityForResult(
                    Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                    requestBluetoothCode
                )
            } else if (!PermissionUtils.hasPermission(
                    SSMPOSApp.getActiveContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION),
                    PERMISSION_LOCATION_USED_FRAGMENT
                )
            } else {
                startScanner()
            }
        }
    }

    /**
     * On denial, shows a dialog the user cannot cancel with the camera-permission text; Yes reruns
     * the whole permission chain and No returns the parent activity to its mode fragment.
     */
    override fun onBluetoothPermissionResult(isResult: Boolean) {
        if (isResult) {
            checkPermissionsAndStart()
        } else {
            val listener =
                DialogInterface.OnClickListener { d: DialogInterface, w: Int ->
                    d.dismiss()
                    checkPermissionsAndStart()
                }
            val listener2 =
                DialogInterface.OnClickListener { d: DialogInterface, w: Int ->
                    parentActivity.showModeFragment()
                }
            val builder: AlertDialog.Builder =
                AlertDialog.Builder(activity, R.style.AlertDialogTheme)
            builder.setTitle(
                resources.getString(R.string.SCAN_BARCODE_PERMISSION_REQUEST_CAMERA_TITLE)
            )
                .setMessage(
                    resources.getString(R.string.SCAN_BARCODE_PERMISSION_REQUEST_CAMERA_MSG)
                )
                .setCancelable(false)
                .setPositiveButton(
                    resources.getString(R.string.ALERT_BTN_YES),
                    listener
                )
                .setNegativeButton(
                    resources.getString(R.string.ALERT_BTN_NO),
                    listener2
                )
            builder.create().show()
        }
    }

    /**
     * On denial, shows a dialog with the location-permission text; Yes reruns the permission chain
     * and No finishes the parent activity.
     */
    override fun onPermissionResult(isResult: Boolean) {
        if (isResult) {
            checkPermissionsAndStart()
        } else {
            val listener =
                DialogInterface.OnClickListener { d: DialogInterface, w: Int ->
                    d.dismiss()
                    checkPermissionsAndStart()
                }
            val listener2 =
                DialogInterface.OnClickListener { d: DialogInterface, w: Int ->
                    parentActivity.finish()
                }
            val builder: AlertDialog.Builder =
                AlertDialog.Builder(activity, R.style.AlertDialogTheme)
            builder.setTitle(
                resources.getString(R.string.SCAN_BARCODE_PERMISSION_REQUEST_LOCATION_TITLE)
            )
                .setMessage(
                    resources.getString(R.string.SCAN_BARCODE_PERMISSION_REQUEST_LOCATION_MSG)
                )
                .setCancelable(false)
                .setPositiveButton(
                    resources.getString(R.string.ALERT_BTN_YES),
                    listener
                )
                .setNegativeButton(
                    resources.getString(R.string.ALERT_BTN_NO),
                    listener2
                )
            builder.create().show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful answer to the Bluetooth enable request reruns the chain and restarts
        // discovery; any other request code or result shows the Bluetooth dialog.
        if (requestCode == requestBluetoothCode && resultCode == Activity.RESULT_OK) {
            checkPermissionsAndStart()
            parentActivity.startDiscovery()
        } else {
            val buttonListener =
                DialogInterface.OnClickListener { d: DialogInterface, w: Int ->
                    d.dismiss()
                    checkPermissionsAndStart()
                }
            val buttonBackListener =
                DialogInterface.OnClickListener { d: DialogInterface, w: Int ->
                    activity?.finish()
                }
            val builder =
                AlertDialog.Builder(activity, R.style.AlertDialogTheme)
            builder.setTitle(
                resources.getString(R.string.SCAN_BARCODE_BLUETOOTH_REQUEST_TITLE)
            )
                .setMessage(
                    resources.getString(R.string.SCAN_BARCODE_BLUETOOTH_REQUEST_MSG)
                )
                .setCancelable(false)
                .setPositiveButton(
                    resources.getString(R.string.ALERT_BTN_OK),
                    buttonListener
                )
                .setNegativeButton(
                    resources.getString(R.string.BTN_BACK),
                    buttonBackListener
                )
            builder.create().show()
        }
    }

    /**
     * Ignores the scan while another attempt is running or Bluetooth is missing or off. The
     * scanned value is stored in SessionState as receiptNo after the search is launched.
     */
    private fun startConnection(serialNumber: String?) {
        if (!connecting && bluetoothAdapter != null && bluetoothAdapter!!.isEnabled()) {
            connecting = true
            connectReader(serialNumber)
            SessionState.getInstance().receiptNo = serialNumber
        }
    }

    private fun connectReader(serialNumber: String?) {
        // The loading dialog stays up until onResume's reset, onDestroyView or the not-found path
        // dismisses it.
        LoadingViewDialog.show(SSMPOSApp.getActiveContext(), R.style.Animation_Fade_In)
        GlobalScope.launch(Dispatchers.Default) {
            // Search the device list up to 4 times, waiting 2 seconds after each miss
            var count = 0
            var deviceFound: BluetoothDevice? = null
            // Trace: count starts at 0 and each miss adds 1 before a 2 second delay; after the
            // fourth miss count is 4, the condition count <= 3 fails and the loop ends after about
            // 8 seconds of waiting.
            do {
                val devices = parentActivity.pairedDevices
                // Every paired device is checked, so if several names contain the scanned text the
                // last match is used.
                for (device in devices) {
                    if (device.getName().contains(serialNumber ?: "")) {
                        deviceFound = device
                    }
                }
                if (deviceFound != null) {
                    // Discovery is stopped before connecting, and the connect call is posted to
                    // the main thread.
                    parentActivity.stopDiscovery()
                    val remoteDevice =
                        BaseDeviceManager.getInstance().getRemoteDevice2(
                            deviceFound.getAddress()
                        );
                    // When getRemoteDevice2 returns null no connection is made, and connecting
                    // stays true until onResume's reset or a failure broadcast clears it.
                    if (remoteDevice != null) {
                        MainThreadRunner.runOnMainThread({
                            BaseDeviceManager.getInstance().connectDevice(remoteDevice)
                        })
                    }
                } else {
                    count++
                    ("Device not found, search count: ${count}").toString()
                    delay(2000)
                }
            } while (deviceFound == null && count <= 3)

            // After all passes miss, discovery restarts and the dialog is shown on the main
            // thread; connecting stays true until OK is tapped, so scans are ignored while the
            // dialog is open.
            if (deviceFound == null) {
                parentActivity.startDiscovery()
                LoadingViewDialog.dismiss()
                launch(Dispatchers.Main) {
                    val listener =
                        DialogInterface.OnClickListener { d: DialogInterface, w: Int ->
                            d.dismiss()
                            connecting = false
                        }
                    val builder =
                        AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                    builder.setTitle(
                        resources.getString(R.string.SCAN_BARCODE_BLUETOOTH_REQUEST_BARCODE_SCANNER_TITLE)
                    )
                        .setMessage(
                            resources.getString(R.string.SCAN_BARCODE_BLUETOOTH_REQUEST_BARCODE_SCANNER_MSG)
                        )
                        .setCancelable(false)
                        .setPositiveButton(
                            resources.getString(R.string.ALERT_BTN_OK),
                            listener
                        )
                    builder.create().show()
                }
            }
        }.also { connectJob = it }.invokeOnCompletion {

        }
    }

    private fun startScanner() {
        // The delegate is set again on every start because the orientation listener releases the
        // preview before calling this.
        val ssBarcodeScannerView = requireView().findViewById<SSBarcodeScannerView>(ViewIds.barcodeScannerView)
        ssBarcodeScannerView.setDelegate(this)
        ssBarcodeScannerView.startCameraSource2()
    }

    private fun toggleTorch() {
        val ssBarcodeScannerView =
            requireView().findViewById<SSBarcodeScannerView>(ViewIds.barcodeScannerView)
        val fab =
            requireView().findViewById<FloatingActionButton>(ViewIds.torchButton)
        // The icon follows the state that toggleTorch reports: true shows the torch-off icon,
        // false the torch-on icon.
        if (ssBarcodeScannerView.toggleTorch()) {
            fab.setImageResource(R.drawable.icn_torchlight_off)
        } else {
            fab.setImageResource(R.drawable.icn_torchlight)
        }
    }

    /**
     * Only the "ConnectionFailed" status is handled; it clears connecting so the next scan can
     * start a new attempt, and any other status is ignored.
     */
    private val statusReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Handle Status
            when (intent.getStringExtra("status")) {
                "ConnectionFailed" -> connecting = false
            }
        }
    }

    /**
     * Request codes passed with the camera and location permission requests in
     * checkPermissionsAndStart.
     */
    companion object {
        private const val PERMISSION_LOCATION_USED_FRAGMENT = 10000
        private const val PERMISSION_CAMERA_USED_FRAGMENT = 10005
    }


}
