/*
 * Base activity for the app's screens that turns card reader, printer and Bluetooth events into
 * overridable hooks that do nothing by default, and handles locale, window flags, volume keys and
 * runtime permissions. Events arrive two ways: as direct DeviceCallback and StatusListener calls,
 * which are re-posted to the main thread, or as broadcast intents decoded by handleEventIntent and
 * handleStatusIntent. onResume hands this activity to the BaseDeviceManager and
 * BluetoothController singletons, so the activity in the foreground gets the direct callbacks.
 * Permissions run as initializeAppPermissions, then checkAndRequestPermissions, then
 * onRequestPermissionsResult, and end in onPermissionsReady.
 */
package my.com.elnefen.mpos.ui.base

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import app.attestation.PaymentState
import app.auth2.SessionState
import app.config2.UserSession
import app.loadingview.LoadingViewDialog
import app.reader.callback.DeviceCallback
import app.reader.callback.StatusListener
import app.setup.AppInitializer
import com.google.firebase.analytics.FirebaseAnalytics
import cardreader.BaseDeviceManager
import cardreader.BluetoothController
import error.ReaderException
import util.MainThreadRunner
import app.device.PermissionUtil as PermissionUtils
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.AppPermissionType
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.ui.payment.PaymentMainActivity
import my.com.elnefen.mpos.ui.payment.qr.MMPQRPaymentActivity
import my.com.elnefen.mpos.ui.payment.qr.QRPaymentActivity
import payment.ReaderSupportFeatureType
import java.util.EnumSet

/**
 * The class-wide suppression covers deprecated platform calls used below, such as the
 * single-argument getSerializableExtra.
 */
@Suppress("DEPRECATION")
open class BaseActivity: AppCompatActivity(), DeviceCallback, StatusListener {

    /**
     * Any intent it receives goes to handleStatusIntent, which reads a permission result and a
     * request code from its extras.
     */
    private val intStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            handleStatusIntent(intent)
        }
    }

    /**
     * Any intent it receives goes to handleEventIntent, which dispatches on the "status" string
     * extra.
     */
    private val eventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            handleEventIntent(intent)
        }
    }

    /**
     * Callbacks map to hooks by position, not by name, so read each body before relying on it:
     * here a card presence flag reaches onReaderFinishUpdate. The work is posted to the main
     * thread because hooks may touch views.
     */
    override fun onCardPresence(status: Boolean) {
        MainThreadRunner.runOnMainThread { onReaderFinishUpdate(status) }
    }

    override fun onDisconnect() {
        MainThreadRunner.runOnMainThread { onReaderDisconnected() }
    }

    /**
     * The !! runs inside the posted block, so a null payload fails on the main thread rather than
     * in the caller.
     */
    override fun onRawData(data: ByteArray?) {
        MainThreadRunner.runOnMainThread {
            onMagstripeData(magStripeData = data!!)
        }
    }

    /**
     * The text itself is ignored; any text data counts as a reader-connected signal.
     */
    override fun onTextData(data: String?) {
        MainThreadRunner.runOnMainThread {
            onReaderConnected()
        }
    }

    override fun onFeatures(features: EnumSet<ReaderSupportFeatureType>?) {

        MainThreadRunner.runOnMainThread {
            onReaderSupportFeatures(features!!)
        }
    }

    /**
     * Only the amount is forwarded; the features set passed alongside it is dropped.
     */
    override fun onFeatureAmount(features: EnumSet<ReaderSupportFeatureType>?, amount: Double) {
        MainThreadRunner.runOnMainThread {
            onFirmwareUpdateProgress(amount)
        }
    }

    /**
     * The only effect is to call onCardReadyFailed on the main thread.
     */
    override fun onFinish3() {
        MainThreadRunner.runOnMainThread { onCardReadyFailed() }
    }

    override fun onReset() {

    }

    // Helper: Unregister Bluetooth state change receiver
    fun unregisterBluetoothStateReceiver() {
        // unregisterReceiver throws IllegalArgumentException, a RuntimeException, when the
        // receiver is not registered, so calling this twice or before registering just logs.
        try {
            unregisterReceiver(bluetoothStateReceiver)
        } catch (e: RuntimeException) {
            AppInitializer.logger2.error("Unregister bluetooth state change receiver failed. Probably due to receiver hasn't been register prior to this point. Ignoring")
        }
    }

    fun registerBluetoothStateReceiver() {
        // Logged at error level even though nothing has failed.
        AppInitializer.logger2.error("Register Bluetooth State Change")
        try {
            // The overload that takes a flag exists from API 33; RECEIVER_EXPORTED lets the
            // system's adapter state broadcast reach this receiver.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(bluetoothStateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), Context.RECEIVER_EXPORTED)
            } else {
                registerReceiver(bluetoothStateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
            }
        } catch (e: Exception) {
            // Registration failures are ignored
        }
    }

    /**
     * A null message becomes an empty string, and both connection-failure hooks run in order
     * within one main-thread block.
     */
    override fun onStatusMessage(status: Boolean, errorMessage: String?) {
        MainThreadRunner.runOnMainThread {
            onConnectionFailed(status, errorMessage ?: "")
            onConnectionFailedType(status)
        }
    }

    override fun onResult(ok: Boolean, data: String?) {

    }

    /**
     * A session locale takes precedence over the configured one, and an empty configured locale
     * means no change. SSMPOSApp.getActiveContext() is updated only when a locale is applied. newBase
     * must be non-null in that case.
     */
    override fun attachBaseContext(newBase: Context?) {
        var updatedContext = newBase
        if (UserSession.getInstance().locale != null) {
            val localisedUpdatedContext = SSMPOSApp.applyLocale(
                newBase!!,
                UserSession.getInstance().locale)
            // The localised context is wrapped before it is stored as the active context and
            // passed to super.
            updatedContext = ContextWrapper(localisedUpdatedContext)
            SSMPOSApp.setActiveContext(updatedContext)
        }
        else {
            val configuration = AppInitializer.configuration2
            // A configured locale is used only when no session locale is set and the configured
            // value is non-empty.
            if(configuration.locale.isNotEmpty()){
                val localisedUpdatedContext = SSMPOSApp.applyLocale(newBase!!, configuration.locale)
                updatedContext = ContextWrapper(localisedUpdatedContext)
                SSMPOSApp.setActiveContext(updatedContext)
            }
        }

        // super must get the context chosen above exactly once, so the activity's resources
        // resolve in that locale.
        super.attachBaseContext(updatedContext)
    }

    /**
     * Mapped to the printer-disconnected hook.
     */
    override fun onStop2() {
        MainThreadRunner.runOnMainThread {
            onPrinterDisconnected()
        }
    }

    /**
     * Mapped to the receipt-printed hook.
     */
    override fun onStart2() {
        MainThreadRunner.runOnMainThread {
            onPrinterPrintReceiptDone()
        }
    }

    /**
     * The message text is ignored; any message signals that the printer is connected.
     */
    override fun onMessage(message: String?) {
        MainThreadRunner.runOnMainThread {
            onPrinterConnected()
        }
    }

    override fun onWarning(message: String?) {
        // A null warning is dropped without calling any hook; otherwise its text is passed as the
        // print failure code.
        message?.let {
            MainThreadRunner.runOnMainThread {
                onPrinterPrintReceiptFailed(it)
            }
        }
    }

    override fun onInfo(message: String?) {
        // A null message is dropped; otherwise its text reaches onReaderError.
        message?.let {
            MainThreadRunner.runOnMainThread {
                onReaderError(it)
            }
        }
    }


    override fun onEnabled(enabled: Boolean) {
        MainThreadRunner.runOnMainThread {
            // true maps to the PIN verification status hook and false to the PIN verification
            // error hook.
            if (enabled) {
                onPinVerificationStatus()
            }
            else {
                onPinVerificationError()
            }
        }
    }

    /**
     * Within this class these are called only from handleEventIntent, and only with a non-null
     * byte array.
     */
    open fun onRequestApduLogged(sendData: ByteArray?) {

    }

    open fun onResponseApduLogged(receivedData: ByteArray?) {
    }

    /**
     * Each remaining listener callback is re-posted to a single hook: suspend to swipe received,
     * timeout to on-board kernel data, cancel to wait-for-card timeout, connected to card ready.
     */
    override fun onSuspend() {
        MainThreadRunner.runOnMainThread {
            onSwipeReceived()
        }
    }

    override fun onTimeout() {
        MainThreadRunner.runOnMainThread {
            onOnBoardKernelData()
        }
    }

    override fun onCancel() {
        MainThreadRunner.runOnMainThread {
            onWaitForCardTimeout()
        }
    }

    override fun onConnected() {
        MainThreadRunner.runOnMainThread {
            onCardReady()
        }
    }

    /**
     * Mapped to the reader-connecting hook.
     */
    override fun onOpen() {
        MainThreadRunner.runOnMainThread {
            onReaderConnecting()
        }
    }

    /**
     * Mapped to the update-progress hook.
     */
    override fun onClose() {
        MainThreadRunner.runOnMainThread {
            onUpdateProgress()
        }
    }

    /**
     * Mapped to the authentication-progress hook.
     */
    override fun onIdle() {
        MainThreadRunner.runOnMainThread {
            onAuthenticationUpdateProgress()
        }
    }

    override fun onReady() {

    }

    /**
     * Mapped to the tap-triggered hook.
     */
    override fun onRetry() {
        MainThreadRunner.runOnMainThread {
            onTapTriggered()
        }
    }

    /**
     * Assigned in onCreate after super.onCreate; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppInitializer.logger2.info(
            "Activity LifeCyle --${componentName.className} [ onCreate ]")

        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Runs again in onResume, because a third-party request may exist only by the time the
        // activity comes back. This class adds the flag but never clears it.
        applyKeepScreenOnFlag()

        // FLAG_SECURE stops screenshots and screen recording and blanks the window in the
        // recent-apps preview.
        if (!AppInitializer.configuration2.isScreenCaptureAllowed) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        AppInitializer.logger2.info("Activity LifeCyle --${componentName.className} [ onDestroy ]")
    }

    /**
     * Default hooks, each reachable from handleEventIntent and several also from the direct
     * callbacks above; an override receives calls from both paths.
     */
    open fun onBluetoothOff() { }
    open fun onReaderConnecting() { }
    open fun onReaderDisconnected() { }
    open fun onReaderFinishUpdate(status: Boolean) { }
    open fun onReaderSupportFeatures(readerSupportFeatureType: EnumSet<ReaderSupportFeatureType>) { }
    open fun onFirmwareUpdateProgress(amount: Double) { }
    open fun onCardInserted() { }
    open fun onCardReady() { }
    open fun onCardRemoved() { }
    open fun onWaitForCardTimeout() { }
    open fun onSwipeReceived() { }
    open fun onMagstripeData(magStripeData: ByteArray) { }
    open fun onOnBoardKernelData() { }
    open fun onTapTriggered() { }
    open fun onInsufficientVolumeLevel() { }
    open fun onPrintReceiptDone() { }
    open fun onPrintReceiptFailed() { }
    open fun onRfidReady() { }
    open fun onRfidReadyFailed() { }
    open fun onRfidDataReceived(data: ByteArray) { }
    open fun onRfidTimeout() { }
    open fun onCardReadyFailed() { }
    open fun onReaderPoweringUp() { }
    open fun onReaderConnected() { }
    open fun onReaderError(errCode: String) { }
    open fun onReaderCriticalLowBattery() { }

    open fun onReaderConfigVerified() { }
    open fun onReaderConfigCompleted() { }
    open fun onPinInputReceived() { }
    open fun onPinVerificationError() { }
    open fun onPinVerificationStatus() { }
    open fun onConnectionFailed(status: Boolean, errorCode: String) { }
    open fun onConnectionFailedType(status: Boolean) { }
    open fun onAuthenticationUpdateProgress() { }
    open fun onUpdateProgress() { }
    open fun onReaderUpdateTimeout() { }
    open fun onReaderUpdatingFirmware() { }
    open fun onReaderNeedsUpdate() { }
    open fun onReaderConfigError(error: ReaderException?) { }
    open fun onReaderConfigUpdateProgress(progress: Int) { }
    open fun onPrinterConnected() { }
    open fun onPrinterDisconnected() { }
    open fun onPrinterPrintReceiptDone() { }
    open fun onPrinterPrintReceiptFailed(errorCode: String) { }
    open fun onPermissionsReady(){

    }

    // Helper: Handle Bluetooth state changes
    fun handleBluetoothStateChange(intent: Intent) {
        if (BluetoothAdapter.ACTION_STATE_CHANGED == intent.action) {
            // A missing extra gives -1, which matches no adapter state. Only STATE_OFF calls a
            // hook; turning on, on and turning off are ignored.
            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
            if (state == BluetoothAdapter.STATE_OFF) {
                onBluetoothOff()
            }
        }
    }

    // Helper: Handle Intent Event
    fun handleEventIntent(intent: Intent) {
        // A missing or unknown "status" value matches no branch and does nothing. Cases that carry
        // a payload read it from the "data" extra, with a type that depends on the status.
        when(intent.getStringExtra("status")) {
            "ReaderConnected" -> {
                // The loading dialog is dismissed only when Bluetooth is available, but
                // onReaderConnected is called either way.
                if (BaseDeviceManager.getInstance().isBluetoothAvailable) {
                    LoadingViewDialog.dismiss()
                }
                onReaderConnected()
            }
            "ReaderConnectingInProgress" -> onReaderConnecting()
            "ReaderDisconnected" -> onReaderDisconnected()
            "CardInserted" -> onCardInserted()
            "CardReady" -> onCardReady()
            "CardReadyFailed" -> onCardReadyFailed()
            "CardRemoved" -> onCardRemoved()
            "WaitForCardTimeOut" -> onWaitForCardTimeout()
            "ReceiveTappedTriggeredOnBoard" -> onTapTriggered()
            "ReaderInsufficientVolumeLevel" -> onInsufficientVolumeLevel()
            "ReceiveOnBoardKernelData" -> onOnBoardKernelData()
            "ReceiveSwipe" -> onSwipeReceived()
            "ReaderDidReceiveRFIDData" -> intent.getByteArrayExtra("data")?.let {
                onRfidDataReceived(it)
            }
            "ReaderRFIDTimeout" -> onRfidTimeout()
            "ReaderRFIDReady" -> onRfidReady()
            "ReaderRFIDReadyFail" -> onRfidReadyFailed()
            "ReceiveMagstripeData" -> intent.getByteArrayExtra("data")?.let {
                onMagstripeData(it)
            }
            "ReaderPoweringUp" -> onReaderPoweringUp()
            "ReceiveRequestAPDULogging" -> intent.getByteArrayExtra("data")?.let {
                onRequestApduLogged(it)
            }
            "ReceiveResponseAPDULogging" -> intent.getByteArrayExtra("data")?.let {
                onResponseApduLogged(it)
            }
            "ReaderPerformPrintReceiptDone" -> onPrintReceiptDone()
            "ReaderPerformPrintReceiptFailed" -> onPrintReceiptFailed()
            "ReaderConfigVerifyCompleted" -> onReaderConfigVerified()
            "ReaderConfigCompleted" -> onReaderConfigCompleted()
            "PinInputReceived" -> onPinInputReceived()
            "PinVerificationErrorReceived" -> onPinVerificationError()
            "PinVerificationStatusReceived" -> onPinVerificationStatus()
            "ConnectionFailed" -> {
                // Expects a string list of [isBluetooth, message]. For example, ["true", null]
                // calls onConnectionFailed(true, "0") and then onConnectionFailedType(true). A
                // list shorter than two entries, or no list, only dismisses the loading dialog.
                val data = intent.getStringArrayListExtra("data")
                if (data != null && data.size >= 2) {
                    // Boolean.valueOf is true only for "true" in any letter case; null or any
                    // other text gives false.
                    val isReaderTypeBluetooth = java.lang.Boolean.valueOf(data[0])
                    val errorMessage = data[1] ?: "0"
                    onConnectionFailed(isReaderTypeBluetooth, errorMessage)
                    onConnectionFailedType(isReaderTypeBluetooth)
                } else {
                    LoadingViewDialog.dismiss()
                }
            }
            "BaseHostAuthenticationUpdateProgress" -> onAuthenticationUpdateProgress()
            "UpdateProgress" -> onUpdateProgress()
            "ReaderUpdateTimeoutFailed" -> onReaderUpdateTimeout()
            "ReaderIsUpdatingFirmware" -> onReaderUpdatingFirmware()
            "ReaderUpdateFirmwareProgress" -> onFirmwareUpdateProgress(
                intent.getDoubleExtra("data", 0.0)
            )
            "ReaderConfigErrorReceived" -> {
                // The extra must be present: the cast is to a non-null type, so a missing value
                // throws here instead of reaching the hook as null.
                val error = intent.getSerializableExtra("data") as ReaderException
                onReaderConfigError(error)
            }
            "ReaderConfigUpdateProgress" -> {
                // A missing extra reports progress 0.
                val progress = intent.getIntExtra("data", 0)
                onReaderConfigUpdateProgress(progress)
            }
            "PrinterConnected" -> onPrinterConnected()
            "PrinterDisconnected" -> onPrinterDisconnected()
            "PrinterPrintReceiptDone" -> onPrinterPrintReceiptDone()
            "PrinterPrintReceiptFailed" -> {
                intent.getStringExtra("data")?.let {
                    onPrinterPrintReceiptFailed(it)
                }
            }
            "ReaderNeedsToPerformingUpdate" -> {
                // The generic type of the set cannot be checked at runtime. onReaderNeedsUpdate is
                // called before onReaderSupportFeatures, so an override of the first cannot see
                // the features yet.
                @Suppress("UNCHECKED_CAST")
                val readerSupportFeatureType = intent.getSerializableExtra("data") as EnumSet<ReaderSupportFeatureType>
                onReaderNeedsUpdate()
                onReaderSupportFeatures(readerSupportFeatureType)
            }
            "ReaderCriticalLowBattery" -> onReaderCriticalLowBattery()
            "ReaderFailedWithError" -> {
                intent.getStringExtra("data")?.let {
                    onReaderError(it)
                }
            }
            "ReaderFinishPerformingUpdate" -> {
                // A missing extra is treated as a failed update (false).
                val status = intent.getBooleanExtra("data", false)
                onReaderFinishUpdate(status)
            }
        }
    }

    // Helper: Handle Status Intent
    fun handleStatusIntent(intent: Intent) {
        // "status" defaults to 1 and is converted by fromValue; only the GRANT result counts as
        // granted.
        val status = PermissionUtils.PermissionResult.fromValue(intent.getIntExtra("status", 1))
        // "data" carries one of the request codes in the companion object; the default 0 matches
        // none, so nothing is called.
        val data = intent.getIntExtra("data", 0)
        val isGranted = (status == PermissionUtils.PermissionResult.GRANT)

        // Only three request codes reach hooks here; the camera, phone call and multiple codes
        // fall into the empty else.
        when(data) {
            REQUEST_PERMISSION_LOCATION -> onLocationStatus(isGranted)
            REQUEST_PERMISSION_AUDIO_CAMERA -> onAudioCameraStatus(isGranted)
            REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE -> onStorageStatus(isGranted)
            else -> {}
        }
    }

    // Event/Status Hooks
    open fun onLocationStatus(isGranted: Boolean) { }
    open fun onAudioCameraStatus(isGranted: Boolean) { }
    open fun onStorageStatus(isGranted: Boolean) { }

    // Keeps the screen on for payment screens or while a third-party request is pending
    fun applyKeepScreenOnFlag() {
        // Decided by the runtime type, so subclasses of these payment activities also keep the
        // screen on.
        val isMainActivity =
            this is PaymentMainActivity || this is QRPaymentActivity || this is MMPQRPaymentActivity

        val hasThirdPartyRequest = SessionState.getInstance().thirdPartyRequest != null

        if (isMainActivity || hasThirdPartyRequest) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun onPause() {
        super.onPause()

        AppInitializer.logger2.info("Activity LifeCyle --${componentName.className} [ onPause ]")
    }

    /**
     * Both key callbacks go through public helpers, so the same volume rules can be applied from
     * outside the activity's own key dispatch.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return handleKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return handleKeyUp(keyCode, event)
    }

    /**
     * Subclasses set this to let volume up change the volume; it starts false, so volume up is
     * consumed by default.
     */
    var volumeUpKeyAllowed = false

    // Volume down is always consumed; volume up only passes through when allowed
    fun handleKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_DOWN -> true
            KeyEvent.KEYCODE_VOLUME_UP -> {
                // Returning true marks the event handled, so the system does not change the
                // volume.
                if (volumeUpKeyAllowed) super.onKeyDown(keyCode, event) else true
            }
            else -> super.onKeyDown(keyCode, event)
        }

    /**
     * Key-up is never consumed, so the release of a volume key reaches super even when its press
     * was swallowed.
     */
    fun handleKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        super.onKeyUp(keyCode, event)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        AppInitializer.logger2.info("Activity LifeCycle --${componentName.className} [ onNewIntent ]")
    }

    // Receiver for Bluetooth adapter state changes
    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            handleBluetoothStateChange(intent)
        }
    }

    override fun onResume() {
        super.onResume()

        AppInitializer.logger2.info("Activity LifeCyle --${componentName.className} [ onResume ]")

        // Set again on every resume, so whichever activity resumed last is the one these
        // singletons are given.
        BaseDeviceManager.getInstance().setHandler(this)
        BluetoothController.getInstance().setListener(this)
        applyKeepScreenOnFlag()
    }

    /**
     * With requireBT false this does nothing, and onPermissionsReady is not called from here.
     */
    fun initializeAppPermissions(requireBT: Boolean) {
        AppInitializer.logger2.error("initializeAppPermission")
        val sdkInt = Build.VERSION.SDK_INT

        if (requireBT) {
            val appPermissionRequest = AppPermissionType.AppPermissionTypeAll()
            // The Bluetooth connect and scan permissions exist only from Android 12 (API 31), so
            // they are added only there.
            if(sdkInt >= Build.VERSION_CODES.S) {
                appPermissionRequest.add(AppPermissionType.AppPermissionTypeBluetoothConnect)
                appPermissionRequest.add(AppPermissionType.AppPermissionTypeBluetoothScan)
            }
            // A false result means nothing is still pending, so readiness is signalled at once;
            // otherwise onRequestPermissionsResult continues the flow.
            if (!checkAndRequestPermissions(appPermissionRequest)) {
                onPermissionsReady()
            }
        }
    }

    /**
     * Collects every requested permission that is not yet held and asks for them all in one
     * request with REQUEST_PERMISSION_MULTIPLE. For example, with {Location, Camera}, fine
     * location already held and camera not, the request contains only CAMERA. It returns false
     * when nothing is missing, and otherwise the negation of requestPermissionsWithRationale's
     * result.
     */
    fun checkAndRequestPermissions(appPermissionRequest: EnumSet<AppPermissionType>): Boolean {
        var permissionRequired = false
        val permissionList = ArrayList<String>()
        // Only the types tested below are looked at. A set such as
        // EnumSet.of(AppPermissionTypeNothing) matches no branch and returns false without
        // prompting, and RecordAudio is not checked here.
        if (appPermissionRequest.contains(AppPermissionType.AppPermissionTypeLocation)
        ) {
            val hasAccessToFineLocation =
                PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            if (!hasAccessToFineLocation) {
                permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION)
                permissionRequired = true
            }
        }

        if (appPermissionRequest.contains(AppPermissionType.AppPermissionTypeWriteExternalStorage)
        ) {
            val hasAccessWriteExternalStorage =
                PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if (!hasAccessWriteExternalStorage) {
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                permissionRequired = true
            }
        }

        if (appPermissionRequest.contains(AppPermissionType.AppPermissionTypeCamera)
        ) {
            val hasAccessToCamera =
                PermissionUtils.hasPermission(this, Manifest.permission.CAMERA)
            if (!hasAccessToCamera) {
                permissionList.add(Manifest.permission.CAMERA)
                permissionRequired = true
            }
        }

        if (appPermissionRequest.contains(AppPermissionType.AppPermissionTypePhoneState)
        ) {
            val hasAccessToPhoneState =
                PermissionUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE)
            if (!hasAccessToPhoneState) {
                permissionList.add(Manifest.permission.READ_PHONE_STATE)
                permissionRequired = true
            }
        }

        if (appPermissionRequest.contains(AppPermissionType.AppPermissionTypeQueryAllPackage)
        ) {
            val hasAccessToQueryAllPackage =
                PermissionUtils.hasPermission(this, Manifest.permission.QUERY_ALL_PACKAGES)
            if (!hasAccessToQueryAllPackage) {
                permissionList.add(Manifest.permission.QUERY_ALL_PACKAGES)
                permissionRequired = true
            }
        }

        // The same API 31 limit as in initializeAppPermissions: on older versions the Bluetooth
        // entries are skipped even if they are in the set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (appPermissionRequest.contains(AppPermissionType.AppPermissionTypeBluetoothConnect)
            ) {
                val hasAccessToBluetoothConnect =
                    PermissionUtils.hasPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                if (!hasAccessToBluetoothConnect) {
                    permissionList.add(Manifest.permission.BLUETOOTH_CONNECT)
                    permissionRequired = true
                }
            }

            if (appPermissionRequest.contains(AppPermissionType.AppPermissionTypeBluetoothScan)
            ) {
                val hasAccessToBluetoothScan =
                    PermissionUtils.hasPermission(this, Manifest.permission.BLUETOOTH_SCAN)
                if (!hasAccessToBluetoothScan) {
                    permissionList.add(Manifest.permission.BLUETOOTH_SCAN)
                    permissionRequired = true
                }
            }
        }

        if (permissionRequired) {
            return !PermissionUtils.requestPermissionsWithRationale(
                this, permissionList.toTypedArray(),
                REQUEST_PERMISSION_MULTIPLE,
            )
        }
        return permissionRequired
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String?>,
        grantResults: IntArray
    ) {
        // Each single-permission code records only the first grant result, and an empty result
        // counts as denied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        AppInitializer.logger2.error("onRequestPermissionsResult - requestCode :: $requestCode")
        when (requestCode) {
            REQUEST_PERMISSION_LOCATION -> PaymentState.getInstance().setLocationPermissionGranted(
                grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)

            REQUEST_PERMISSION_PHONE_CALL -> {
                PaymentState.getInstance().setPhoneCallPermissionGranted(
                    grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                // The re-check with AppPermissionTypeNothing matches no branch in
                // checkAndRequestPermissions, so it returns false and readiness is signalled
                // straight away.
                if (!checkAndRequestPermissions(EnumSet.of(AppPermissionType.AppPermissionTypeNothing))) {
                    onPermissionsReady()
                }
            }

            REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE -> {
                PaymentState.getInstance().setStoragePermissionGranted(
                    grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                if (!checkAndRequestPermissions(EnumSet.of(AppPermissionType.AppPermissionTypeNothing))) {
                    onPermissionsReady()
                }
            }

            REQUEST_PERMISSION_CAMERA -> {
                PaymentState.getInstance().setCameraPermissionGranted(
                    grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                if (!checkAndRequestPermissions(EnumSet.of(AppPermissionType.AppPermissionTypeCamera))) {
                    onPermissionsReady()
                }
            }

            REQUEST_PERMISSION_AUDIO_CAMERA -> {
                PaymentState.getInstance().setAudioCameraPermissionGranted(
                    grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                // Only the camera part of this set is checked again, since RecordAudio has no
                // branch in checkAndRequestPermissions.
                if (!checkAndRequestPermissions(
                        EnumSet.of(
                            AppPermissionType.AppPermissionTypeRecordAudio,
                            AppPermissionType.AppPermissionTypeCamera
                        )
                    )
                ) {
                    onPermissionsReady()
                }
            }

            REQUEST_PERMISSION_MULTIPLE -> {
                // Empty arrays mean the request was interrupted, so readiness is not signalled.
                // Otherwise every result is logged and onPermissionsReady is called whether or not
                // each permission was granted.
                if (grantResults.isNotEmpty() && permissions.isNotEmpty()) {
                    for (loop in permissions.indices) {
                        val permissionType = permissions[loop]
                        val grantResult = grantResults[loop]
                        AppInitializer.logger2.error("Permission :: $permissionType granted?  $grantResult")
                    }
                    onPermissionsReady()
                }
            }
        }
    }

    // Request codes shared by permission requests and status broadcasts
    companion object {
        /**
         * These values must agree with the "data" extra of status broadcasts and with the codes
         * used when requesting permissions.
         */
        private const val REQUEST_PERMISSION_LOCATION: Int = 10000
        private const val REQUEST_PERMISSION_AUDIO_CAMERA: Int = 10001
        private const val REQUEST_PERMISSION_CAMERA: Int = 10004
        private const val REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE: Int = 10005
        private const val REQUEST_PERMISSION_MULTIPLE: Int = 10007
        private const val REQUEST_PERMISSION_PHONE_CALL: Int = 10012
    }
}
