/*
 * Lists Bluetooth card readers or printers, plus attached USB devices, and starts a connection to
 * whichever row the user taps. onCreateView wires three RecyclerViews to shared lists, registers a
 * broadcast receiver for discovery and calls ensureBluetoothReady. ensureBluetoothReady moves
 * through a chain: ask to turn Bluetooth on, then ask for fine location permission, then load
 * bonded devices and start discovery. The results of those prompts come back through
 * onActivityResult and onPermissionResult, and both call ensureBluetoothReady again. Discovery
 * broadcasts fill the discovered list until the finished broadcast brings the scan button back,
 * and a row tap calls connectToDevice or connectUsbDevice.
 */
package app.devicelist

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.auth2.SessionState
import app.base.BaseFragment
import cardreader.BaseDeviceManager
import cardreader.BluetoothController
import app.pelrefen.setOnSafeClickListener
import app.loadingview.LoadingViewDialog
import util.MainThreadRunner
import app.device.PermissionUtil
import com.baiduri.tap2pay.R
import com.google.android.material.button.MaterialButton
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.model.vo.BluetoothDeviceVO
import my.com.elnefen.mpos.model.vo.USBDeviceVO
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity
import my.com.elnefen.mpos.ui.bluetooth.ConnectBluetoothActivity

/**
 * Implements the activity's FragmentDelegate so the host can pass permission results back here;
 * onResume makes this instance the activity's delegate.
 */
class BluetoothDeviceListFragment : BaseFragment(), ConnectBluetoothActivity.FragmentDelegate {

    companion object Factory {
        /**
         * Sets deviceType directly on the new instance rather than through fragment arguments; an
         * instance built any other way keeps deviceType null, and onCreateView then hides the
         * Bluetooth section.
         */
        fun newInstance(fragmentType: DeviceType): BluetoothDeviceListFragment {
            val fragment = BluetoothDeviceListFragment()
            fragment.deviceType = fragmentType
            return fragment
        }
    }

    /**
     * Selects the name prefix filter (PP for readers, CS30 for printers), the connect target in
     * connectToDevice, and whether the Bluetooth UI also needs BaseDeviceManager's
     * isBluetoothEnabled flag, which applies to readers only.
     */
    enum class DeviceType {
        Reader,
        Printer
    }

    /**
     * Request code for the enable-Bluetooth intent; onActivityResult matches on it to pick out
     * this prompt's result.
     */
    private val requestEnableCode: Int = 1

    /**
     * Null until newInstance sets it; a null value falls to the else branches, so no Bluetooth
     * list is built, the filters accept no device and connectToDevice connects nothing.
     */
    private var deviceType: DeviceType? = null

    /**
     * Null on hardware without Bluetooth; every use below goes through a null check or a safe
     * call.
     */
    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    /**
     * The adapters hold these same list instances, so code changes the lists in place and then
     * calls notifyDataSetChanged instead of handing new lists to the adapters.
     */
    private val pairedDevices = ArrayList<BluetoothDeviceVO>()
    /**
     * Filled only by discoveryReceiver and never cleared, so entries build up across repeated
     * scans for the fragment's lifetime.
     */
    private val discoveredDevices = ArrayList<BluetoothDeviceVO>()
    /**
     * Rebuilt from scratch by every loadUsbDevices call.
     */
    private val usbDevices = ArrayList<USBDeviceVO>()

    private lateinit var parentActivity: ConnectBluetoothActivity

    private lateinit var pairedDevicesRecyclerView: RecyclerView
    private lateinit var pairedDevicesAdapter: RecyclerView.Adapter<PairedDevicesAdapter.PairedDeviceViewHolder>
    private lateinit var pairedDevicesLayoutManager: RecyclerView.LayoutManager

    private lateinit var discoveredDevicesRecyclerView: RecyclerView
    private lateinit var discoveredDevicesAdapter: RecyclerView.Adapter<DiscoveredDevicesAdapter.DiscoveredDeviceViewHolder>
    private lateinit var discoveredDevicesLayoutManager: RecyclerView.LayoutManager

    private lateinit var usbDevicesRecyclerView: RecyclerView
    private lateinit var usbDevicesAdapter: RecyclerView.Adapter<UsbDevicesAdapter.UsbDeviceViewHolder>
    private lateinit var usbDevicesLayoutManager: RecyclerView.LayoutManager


    /**
     * Registered in onCreateView once for each of the two actions and unregistered once in
     * onDestroy; a single unregisterReceiver call removes every filter registered for this
     * receiver.
     */
    private val discoveryReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    // The extra can be null; name and address then fall back to empty strings, and
                    // an empty name causes the device to be skipped.
                    val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    val deviceName: String = device?.name ?: ""
                    val deviceAddress: String = device?.address ?: ""

                    // loadPairedDevices already lists bonded devices, so excluding them here keeps
                    // each device in only one of the two lists.
                    if (deviceName != "" && device?.bondState != BluetoothDevice.BOND_BONDED) {
                        // Uses the same prefix rule as loadPairedDevices: a device named PP-1
                        // passes only when deviceType is Reader, CS30-2 passes only when it is
                        // Printer, and with deviceType null nothing passes.
                        val canAddDevice: Boolean = when {
                            (deviceType == DeviceType.Reader && deviceName.startsWith("PP")) -> true
                            (deviceType == DeviceType.Printer && deviceName.startsWith("CS30")) -> true
                            else -> false
                        }
                        if (canAddDevice) {
                            val deviceVO = BluetoothDeviceVO(deviceName, deviceAddress)
                            // Discovery can report the same device more than once; whether a
                            // repeat is skipped depends on how BluetoothDeviceVO equality compares
                            // the name and address pair.
                            if (!discoveredDevices.contains(deviceVO)) {
                                discoveredDevices.add(deviceVO)
                                discoveredDevicesAdapter?.notifyDataSetChanged()
                            }
                        }
                    }
                }
                // Discovery has ended, so the spinner shown by the scan button is swapped back for
                // the button; the view is null-checked because the receiver stays registered until
                // onDestroy, which runs after the view is gone.
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    view?.findViewById<ProgressBar>(R.id.device_list_progress_view)?.visibility =
                        View.GONE
                    view?.findViewById<MaterialButton>(R.id.device_list_scan_button)?.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Ignored; this fragment acts only on onPermissionResult.
     */
    override fun onBluetoothPermissionResult(granted: Boolean) {}

    /**
     * Delegate callback for a permission result. Granted resumes the ensureBluetoothReady chain.
     * Denied shows a non-cancelable dialog: Yes runs the chain again, which asks again if the
     * permission is still missing, and No finishes the activity.
     */
    override fun onPermissionResult(granted: Boolean) {
        if (granted) {
            ensureBluetoothReady()
        } else {
            val alertDialog = AlertDialog.Builder(
                activity,
                R.style.AlertDialogTheme
            )
            alertDialog.setTitle(resources.getString(R.string.SCAN_BARCODE_PERMISSION_REQUEST_LOCATION_TITLE))
                .setMessage(resources.getString(R.string.SCAN_BARCODE_PERMISSION_REQUEST_LOCATION_MSG))
                .setCancelable(false)
                .setPositiveButton(resources.getString(R.string.ALERT_BTN_YES)) { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                    ensureBluetoothReady()
                }
                .setNegativeButton(resources.getString(R.string.ALERT_BTN_NO)) { _: DialogInterface?, _: Int -> activity?.finish() }
            alertDialog.create().show()
        }
    }

    /**
     * Only requestEnableCode is handled. RESULT_OK reruns ensureBluetoothReady, which then moves
     * on to the permission check. Any other result shows a dialog whose OK reruns it, raising the
     * enable prompt again, and whose Back finishes the activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            requestEnableCode -> if (resultCode == RESULT_OK) {
                ensureBluetoothReady()
            } else {
                val alertDialog = AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                alertDialog.setTitle(resources.getString(R.string.SCAN_BARCODE_BLUETOOTH_REQUEST_TITLE))
                    .setMessage(resources.getString(R.string.SCAN_BARCODE_BLUETOOTH_REQUEST_MSG))
                    .setCancelable(false)
                    .setPositiveButton(resources.getString(R.string.ALERT_BTN_OK)) { dialog: DialogInterface, _: Int ->
                        dialog.dismiss()
                        ensureBluetoothReady()
                    }
                    .setNegativeButton(resources.getString(R.string.BTN_BACK)) { _: DialogInterface?, _: Int -> parentActivity.finish() }
                alertDialog.create().show()
            }
        }
    }

    // ******************************************************
    // Overriding methods for Fragment/Activity life cycle
    // ******************************************************

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        parentActivity = activity as ConnectBluetoothActivity
        parentActivity.setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.BACK)
        val view = inflater.inflate(R.layout.fragment_device_list, container, false)

        // Readers also need BaseDeviceManager to report Bluetooth enabled, while printers get set
        // up in the next branch either way. Both branches build the same two lists and register
        // the same receiver; the printer branch also relabels the section headings.
        if (BaseDeviceManager.instance.isBluetoothEnabled && deviceType == DeviceType.Reader) {
            // Get list of paired devices
            pairedDevicesLayoutManager = LinearLayoutManager(parentActivity)
            pairedDevicesAdapter = PairedDevicesAdapter(pairedDevices)

            pairedDevicesRecyclerView = view.findViewById<RecyclerView>(R.id.device_list_paired_devices_recycler_view).apply {
                // use this setting to improve performance if you know that changes
                // in content do not change the layout size of the RecyclerView
                setHasFixedSize(true)

                // use a linear layout manager
                layoutManager = pairedDevicesLayoutManager

                // specify an adapter
                adapter = pairedDevicesAdapter
            }

            // Get list of discovered devices
            discoveredDevicesLayoutManager = LinearLayoutManager(parentActivity)
            discoveredDevicesAdapter = DiscoveredDevicesAdapter(discoveredDevices)

            discoveredDevicesRecyclerView = view.findViewById<RecyclerView>(R.id.device_list_other_devices_recycler_view).apply {
                // use this setting to improve performance if you know that changes
                // in content do not change the layout size of the RecyclerView
                setHasFixedSize(true)

                // use a linear layout manager
                layoutManager = discoveredDevicesLayoutManager

                // specify an adapter
                adapter = discoveredDevicesAdapter
            }

            // Register the BroadcastReceiver
            if (Build.VERSION.SDK_INT >= 33) {
                // Android version is 13 or higher
                parentActivity.registerReceiver(discoveryReceiver, IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED), Context.RECEIVER_EXPORTED)
                // On API 33 and up, registerReceiver takes an export flag, and older versions use
                // the two-argument overload; in both cases onReceive handles both actions.
                parentActivity.registerReceiver(discoveryReceiver, IntentFilter(BluetoothDevice.ACTION_FOUND), Context.RECEIVER_EXPORTED)
            } else {
                // Android version is lower than 13
                parentActivity.registerReceiver(discoveryReceiver, IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
                parentActivity.registerReceiver(discoveryReceiver, IntentFilter(BluetoothDevice.ACTION_FOUND))
            }

            // With no adapter, back navigation is triggered and ensureBluetoothReady still runs
            // next; its adapter check is null-safe, so it goes straight to the permission check.
            if (bluetoothAdapter == null) {
                parentActivity.onBackPressed()
            }
            ensureBluetoothReady()
        } else if (deviceType == DeviceType.Printer) {
            // Default UI
            view.findViewById<TextView>(R.id.device_list_paired_devices_description).text =
                resources.getString(R.string.FRAGMENT_DEVICE_LIST_PAIRED_PRINTERS)
            // Printer headings replace the layout's defaults; the reader branch keeps them as
            // inflated.
            view.findViewById<TextView>(R.id.device_list_other_devices_description).text =
                resources.getString(R.string.FRAGMENT_DEVICE_LIST_PRINTERS)


            // Get list of paired devices
            pairedDevicesLayoutManager = LinearLayoutManager(parentActivity)
            pairedDevicesAdapter = PairedDevicesAdapter(pairedDevices)

            pairedDevicesRecyclerView = view.findViewById<RecyclerView>(R.id.device_list_paired_devices_recycler_view).apply {
                // use this setting to improve performance if you know that changes
                // in content do not change the layout size of the RecyclerView
                setHasFixedSize(true)

                // use a linear layout manager
                layoutManager = pairedDevicesLayoutManager

                // specify an adapter
                adapter = pairedDevicesAdapter
            }

            // Get list of discovered devices
            discoveredDevicesLayoutManager = LinearLayoutManager(parentActivity)
            discoveredDevicesAdapter = DiscoveredDevicesAdapter(discoveredDevices)

            discoveredDevicesRecyclerView = view.findViewById<RecyclerView>(R.id.device_list_other_devices_recycler_view).apply {
                // use this setting to improve performance if you know that changes
                // in content do not change the layout size of the RecyclerView
                setHasFixedSize(true)

                // use a linear layout manager
                layoutManager = discoveredDevicesLayoutManager

                // specify an adapter
                adapter = discoveredDevicesAdapter
            }

            // Register the BroadcastReceiver
            if (Build.VERSION.SDK_INT >= 33) {
                // Android version is 13 or higher
                parentActivity.registerReceiver(discoveryReceiver, IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED), Context.RECEIVER_EXPORTED)
                parentActivity.registerReceiver(discoveryReceiver, IntentFilter(BluetoothDevice.ACTION_FOUND), Context.RECEIVER_EXPORTED)
            } else {
                // Android version is lower than 13
                parentActivity.registerReceiver(discoveryReceiver, IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
                parentActivity.registerReceiver(discoveryReceiver, IntentFilter(BluetoothDevice.ACTION_FOUND))
            }

            if (bluetoothAdapter == null) {
                parentActivity.onBackPressed()
            }
            ensureBluetoothReady()
        } else {
            // Reached for a reader when Bluetooth is reported off, or when deviceType is null; the
            // Bluetooth section and spinner are removed and no receiver is registered.
            view.findViewById<ConstraintLayout>(R.id.device_list_layout_bluetooth_devices).visibility = View.GONE // completely removes the view
            view.findViewById<ProgressBar>(R.id.device_list_progress_view).visibility = View.GONE // completely removes the view
        }

        // The USB list does not depend on deviceType and appears whenever BaseDeviceManager
        // reports support.
        if (BaseDeviceManager.instance.isSupported) {
            // Get list of connected USB devices
            usbDevicesLayoutManager = LinearLayoutManager(parentActivity)
            usbDevicesAdapter = UsbDevicesAdapter(usbDevices)

            usbDevicesRecyclerView =
                view.findViewById<RecyclerView>(R.id.device_list_usb_devices_recycler_view).apply {
                    // use this setting to improve performance if you know that changes
                    // in content do not change the layout size of the RecyclerView
                    setHasFixedSize(true)

                    // use a linear layout manager
                    layoutManager = usbDevicesLayoutManager

                    // specify an adapter
                    adapter = usbDevicesAdapter
                }

            // loadUsbDevices notifies usbDevicesAdapter, so it must run after that lateinit field
            // is assigned just above.
            loadUsbDevices()
            // The scan button is set visible only here; when only Bluetooth is in use it keeps the
            // layout's own visibility.
            view.findViewById<MaterialButton>(R.id.device_list_scan_button).visibility = View.VISIBLE
        } else {
            view.findViewById<ConstraintLayout>(R.id.device_list_layout_usb_devices).visibility = View.GONE
        }

        return view
    }

    /**
     * The receiver was registered only for an enabled-Bluetooth reader or for any printer. This
     * test also passes when Bluetooth is enabled and deviceType is null, where nothing was
     * registered, and the catch absorbs the IllegalArgumentException that unregisterReceiver
     * throws in that case.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (BaseDeviceManager.instance.isBluetoothEnabled || deviceType == DeviceType.Printer) {
            try {
                parentActivity.unregisterReceiver(discoveryReceiver)
            } catch (e: IllegalArgumentException) {
                // Ignore java.lang.IllegalArgumentException: Receiver not registered: android.content.BroadcastReceiver
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume so the activity sends permission callbacks to the fragment resumed
        // most recently.
        parentActivity.fragmentDelegate = this
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireView is valid here because onViewCreated runs after onCreateView has returned the
        // inflated view.
        val button = requireView().findViewById<MaterialButton>(R.id.device_list_scan_button)
        button.setOnSafeClickListener {
            // A tap restarts the Bluetooth chain and swaps the button for the spinner until
            // ACTION_DISCOVERY_FINISHED swaps them back; the USB list reloads on its own when
            // supported.
            if (BaseDeviceManager.instance.isBluetoothEnabled || deviceType == DeviceType.Printer) {
                this.ensureBluetoothReady()
                requireView().findViewById<MaterialButton>(R.id.device_list_scan_button).visibility = View.GONE
                requireView().findViewById<ProgressBar>(R.id.device_list_progress_view).visibility = View.VISIBLE
            }
            if (BaseDeviceManager.instance.isSupported) {
                this.loadUsbDevices()
            }
        }
    }



    // ****************************************************
    // Connect Reader / Printer
    // ****************************************************

    private fun connectToDevice(address: String, name: String) {

        // Called on a row tap from either Bluetooth list. It closes any open loading dialog, shows
        // a toast (empty when deviceType is null), stops discovery, looks up the device by
        // address, posts the connect call to the main thread, stores the name in
        // SessionState.receiptNo and opens the loading dialog again.
        LoadingViewDialog.dismiss()
        val msg: String = when (deviceType) {
            DeviceType.Reader -> {
                getString(R.string.LOADING_VIEW_MSG_READER_CONNECTING_IN_PROGRESS)
            }
            DeviceType.Printer -> {
                getString(R.string.LOADING_VIEW_MSG_PRINTER_CONNECTING_IN_PROGRESS)
            }
            else -> {
                ""
            }
        }
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
        // Cancel discovery before connecting
        bluetoothAdapter?.cancelDiscovery()
        // Get bluetooth device chosen by user
        val remoteBluetoothDevice = BaseDeviceManager.instance.getRemoteDevice2(address)

        // getRemoteDevice2 may return null, and then nothing connects but the loading dialog below
        // still opens; readers connect through BaseDeviceManager and printers through
        // BluetoothController.
        MainThreadRunner.runOnMainThread {
            if (remoteBluetoothDevice != null) {
                when (deviceType) {
                    DeviceType.Reader -> {
                        BaseDeviceManager.instance.connectDevice(remoteBluetoothDevice)
                    }
                    DeviceType.Printer -> {
                        BluetoothController.instance.connectDevice(remoteBluetoothDevice)
                    }
                    null -> {}
                }
            }
        }

        // Update session information
        SessionState.getInstance().receiptNo = name

        LoadingViewDialog.show(requireContext(), R.style.Animation_Fade_In)
    }

    // ****************************************************
    // Connect USB Device
    // ****************************************************
    private fun connectUsbDevice(device: UsbDevice) {
        // A USB row tap passes the UsbDevice straight to BaseDeviceManager, with no toast or
        // loading dialog.
        BaseDeviceManager.instance.openUsbDevice(device)
    }

    // ****************************************************
    // Internal functions
    // ****************************************************

    private fun ensureBluetoothReady() {
        // Same gate as onCreateView: for a reader nothing happens unless BaseDeviceManager reports
        // Bluetooth enabled, while printers always go on.
        if (!BaseDeviceManager.instance.isBluetoothEnabled && deviceType != DeviceType.Printer) {
            return
        }
        // One step runs per call: enable Bluetooth, then the location permission, then loading.
        // Each prompt returns through onActivityResult or onPermissionResult, which call this
        // again to reach the next step.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled) {
            // Bluetooth adapter isn't enabled.
            // Prompt user to turn on Bluetooth.
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBtIntent, requestEnableCode)
        } else if (!PermissionUtil.hasPermission(
                SSMPOSApp.getActiveContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) {
            // The outcome is handled through the onPermissionResult delegate callback rather than
            // by matching this request code.
            ActivityCompat.requestPermissions(
                parentActivity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                10000
            )
        } else {
            loadPairedDevices()
        }
    }

    /**
     * Sends a disable action and then an enable action on the same Intent object, changing only
     * its action in between; loadUsbDevices calls this when no USB device is attached.
     */
    private fun resetSymbolUsbScanner() {
        // Disable the USB scanner to re-enable it
        val intent = Intent()
        intent.action = "com.symbol.intent.usb.SPOC_DISABLE"
        parentActivity.sendBroadcast(intent)
        // Enable the USB scanner
        intent.action = "com.symbol.intent.usb.SPOC_ENABLE"
        parentActivity.sendBroadcast(intent)
    }

    @SuppressLint("MissingPermission")
    private fun loadPairedDevices() {
        // Clear paired devices
        pairedDevices.clear()

        // Add pairedDevices to list
        val pairedDevicesList: Set<BluetoothDevice>? = bluetoothAdapter?.bondedDevices
        // Uses the same empty-name and prefix filter as the discovery receiver; with bonded
        // devices PP1 and CS30A, a reader screen lists only PP1 and a printer screen only CS30A.
        pairedDevicesList?.forEach { device ->
            val deviceName: String = device.name ?: ""
            val deviceAddress: String = device.address ?: ""
            if (deviceName.isNotEmpty() && ((deviceType == DeviceType.Reader && deviceName.startsWith("PP"))
                        || (deviceType == DeviceType.Printer && deviceName.startsWith("CS30")))) {
                val deviceVO = BluetoothDeviceVO(deviceName, deviceAddress)
                pairedDevices.add(deviceVO)
            }
        }

        pairedDevicesAdapter?.notifyDataSetChanged()
        // Last step of the ensureBluetoothReady chain; devices found from here arrive through
        // discoveryReceiver.
        bluetoothAdapter?.startDiscovery()
    }

    /**
     * Rebuilds usbDevices from UsbManager's current device map on each call, so a rescan drops
     * devices that have been detached.
     */
    private fun loadUsbDevices() {
        usbDevices.clear()

        val manager: UsbManager? =
            context?.getSystemService(Context.USB_SERVICE) as UsbManager?
        val connectedUsbDevices: Collection<UsbDevice> = manager?.deviceList?.values!!

        // An empty map triggers the scanner reset, and the list stays empty until the next call.
        if (connectedUsbDevices.isEmpty()) {
            resetSymbolUsbScanner()
        }

        connectedUsbDevices.forEach { device ->
            val deviceVO = USBDeviceVO(device)
            usbDevices.add(deviceVO)
        }

        usbDevicesAdapter?.notifyDataSetChanged()
    }

    // ****************************************************
    // Classes
    // ****************************************************

    inner class PairedDevicesAdapter(private val devices: ArrayList<BluetoothDeviceVO>)
        : RecyclerView.Adapter<PairedDevicesAdapter.PairedDeviceViewHolder>() {

        inner class PairedDeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        override fun getItemCount(): Int {
            return devices.size
        }

        /**
         * Each row shows the bonded device's name; a tap connects by address and passes the name
         * along.
         */
        override fun onBindViewHolder(holder: PairedDeviceViewHolder, position: Int) {
            holder.itemView.findViewById<TextView>(R.id.lbl_row_device_name).text = devices[position].getDeviceName()
            holder.itemView.setOnSafeClickListener {
                connectToDevice(devices[position].getDeviceAddress(), devices[position].getDeviceName())
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PairedDeviceViewHolder {
            // create a new view
            val listItem = LayoutInflater.from(parent.context)
                .inflate(R.layout.viewholder_bluetooth_device_row, parent, false)

            return PairedDeviceViewHolder(listItem)
        }
    }

    inner class DiscoveredDevicesAdapter(private val devices: ArrayList<BluetoothDeviceVO>)
        : RecyclerView.Adapter<DiscoveredDevicesAdapter.DiscoveredDeviceViewHolder>() {

        inner class DiscoveredDeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        override fun getItemCount(): Int {
            return devices.size
        }

        override fun onBindViewHolder(
            holder: DiscoveredDeviceViewHolder,
            position: Int) {
            // In the discovered list, printers are shown by address and other types by name; a tap
            // still passes both values to connectToDevice.
            val displayName = if (deviceType == DeviceType.Printer) devices[position].getDeviceAddress() else devices[position].getDeviceName()
            holder.itemView.findViewById<TextView>(R.id.lbl_row_device_name).text = displayName
            holder.itemView.setOnSafeClickListener {
                connectToDevice(devices[position].getDeviceAddress(), devices[position].getDeviceName())
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): DiscoveredDeviceViewHolder {
            // create a new view
            val listItem = LayoutInflater.from(parent.context)
                .inflate(R.layout.viewholder_bluetooth_device_row, parent, false)

            return DiscoveredDeviceViewHolder(listItem)
        }
    }

    inner class UsbDevicesAdapter(private val devices: ArrayList<USBDeviceVO>)
        : RecyclerView.Adapter<UsbDevicesAdapter.UsbDeviceViewHolder>() {

        inner class UsbDeviceViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView)

        override fun getItemCount(): Int {
            return devices.size
        }

        override fun onBindViewHolder(holder: UsbDeviceViewHolder, position: Int) {
            // USB rows show UsbDevice.deviceName, the system's device path, and reuse the
            // Bluetooth row layout.
            val displayName = devices[position].usbDevice.deviceName
            holder.itemView.findViewById<TextView>(R.id.lbl_row_device_name).text = displayName
            holder.itemView.setOnSafeClickListener {
                connectUsbDevice(devices[position].usbDevice)
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): UsbDeviceViewHolder {
            // create a new view
            val listItem = LayoutInflater.from(parent.context)
                .inflate(R.layout.viewholder_bluetooth_device_row, parent, false)

            return UsbDeviceViewHolder(listItem)
        }
    }
}
