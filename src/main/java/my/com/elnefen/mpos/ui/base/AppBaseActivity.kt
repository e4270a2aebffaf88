/*
 * Base activity that turns card-reader events, permission results, attestation results and
 * third-party callbacks into toasts, loading views and alerts for the screens that extend it. Each
 * alert is shown through AlertDialogManager with a request code, and onButtonClick routes the
 * user's answer back by that code. onCreate makes the activity the active context and registers it
 * as a listener. onResume runs device checks and registers the focus and Bluetooth receivers, and
 * onStart and onStop bind and unbind the background service. FocusReceiver turns focus broadcasts
 * into background and foreground handling, and the backgrounded flag makes each transition run
 * once; readerFlashing and bluetoothConnecting carry state between the reader callbacks.
 */
package my.com.elnefen.mpos.ui.base

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.IBinder
import android.view.Menu
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import app.attestation.AttestationDialogs
import app.attestation.RetryCounter

import com.baiduri.tap2pay.R

import app.config2.UserSession

import cardreader.BaseDeviceManager
import cardreader.BluetoothController

import app.ui.dialog.AlertDialogCallback
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType

import app.reader.MobileReaderEngine

import java.util.EnumSet
import java.util.concurrent.TimeUnit

import app.loadingview.LoadingViewDialog

import app.location.LocationProviderType
import app.location.LocationTracker

import my.com.elnefen.SSMobileThirdPartyEngine.shared.ThirdPartyEnum
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums.AppFeature
import my.com.elnefen.mpos.common.internal.BackgroundHandlerService
import my.com.elnefen.mpos.ui.bluetooth.ConnectBluetoothActivity
import my.com.elnefen.mpos.ui.login.WelcomeActivity

import navigation.ReaderStatusNavigator
import app.navigation.ThirdPartyIntegrationManager
import app.navigation.ViewControlManager

import payment.ReaderHandlerType
import payment.ReaderIOType
import payment.ReaderSupportFeatureType

import app.auth2.ErrorLogManager
import app.auth2.SessionState
import app.auth2.PaymentController

import app.setup.AppInitializer
import app.setup.FocusChangedAction

import elnozo.ELNOZOService
import elnozo.ELNOZOSuggestedAction

import util.ConnectivityChecker
import util.MainThreadRunner

/**
 * Reader, permission and dialog callbacks below are overrides; most of them skip their UI when the
 * subclass is WelcomeActivity.
 */
open class AppBaseActivity : BaseActivity(),
    AlertDialogCallback,
    AttestationDialogs.ResultCallback,
    ThirdPartyIntegrationManager.Listener {

    /**
     * Set true by resetReaderSession before a connect thread starts. It is cleared when a
     * Bluetooth reader connects or any Bluetooth connection fails. While it is true,
     * onConnectionFailed shows no Bluetooth failure alert.
     */
    var bluetoothConnecting: Boolean = false

    /**
     * Cleared when a connection attempt or a firmware update ends, whether it succeeded, failed or
     * timed out.
     */
    private var readerConnecting: Boolean = false

    /**
     * Read by reconnectPreviousReader after the firmware restart countdown. A non-null value makes
     * it connect straight to that address; null makes it fall back to a full reader reset.
     */
    var pendingBluetoothAddress: String? = null

    /**
     * While true, handleReturnFromBackground skips the tap-to-pay route-back branch.
     */
    var routeBackPrompted = false
    /**
     * Set after handleGoingToBackground runs and cleared after handleReturnFromBackground runs, so
     * repeated focus broadcasts trigger each handler once per transition.
     */
    var backgrounded = false
    /**
     * Set true before every finish, finishActivity, startActivity and startActivityForResult call
     * in this class.
     */
    var finishing = false
    /**
     * True only for the activity created while the app-wide alert-shown flag was still false; see
     * onCreate.
     */
    var initialLaunch = false
    /**
     * Taken from the "QR_Payment_Card" intent extra in onCreate. When it is true, a reader
     * disconnect finishes this activity.
     */
    private var qrPaymentCard = false
    /**
     * True from the moment the user accepts a firmware update until the update finishes or times
     * out. onPause disconnects the reader while it is set, and onResume treats a return with it
     * still set as a failed update.
     */
    private var readerFlashing = false

    /**
     * Holds the last connection toast so the next connected or disconnected toast can cancel it
     * before showing its own.
     */
    private var connectionToast: Toast? = null
    /**
     * Bound in onStart with BIND_AUTO_CREATE and unbound in onStop; its callbacks do nothing, so
     * the binding is only held for the activity's started period.
     */
    private val serviceConnection = BackgroundServiceConnection()
    /**
     * Registered in onResume only when the device checks pass, and unregistered in onDestroy.
     */
    private val focusReceiver = FocusReceiver()

    /**
     * WelcomeActivity is skipped here and in the other reader callbacks that check for it.
     */
    override fun onReaderPoweringUp() {
        if (this !is WelcomeActivity) {
            ReaderStatusNavigator.showReaderPoweringUp(this)
        }
    }

    /**
     * Request codes other than the three handled here, such as volume or connection-failure
     * alerts, fall through and do nothing.
     */
    override fun onButtonClick(which: Int, requestCode: Int) {
        when (requestCode) {
            REQUEST_OTA_ERROR -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The flag is set before flashing starts so that leaving the screen mid-update
                    // is caught by onPause and onResume.
                    readerFlashing = true
                    val message = resources.getString(R.string.LOADING_VIEW_MSG_READER_FLASHING)
                    LoadingViewDialog.showWithMessage(this, R.style.Animation_Fade_In, message)
                    ReaderStatusNavigator.showReaderFlashing()
                } else {
                    // Declining the update closes the loading view and disconnects the reader on
                    // the main thread.
                    LoadingViewDialog.dismiss()
                    MainThreadRunner.runOnMainThread { BaseDeviceManager.instance.disconnect() }
                }
            }

            REQUEST_THIRD_PARTY_RETURN -> {
                val sessionState = SessionState.getInstance()
                var isBiometricLogin = false

                // Both flags are cleared first, whichever button was pressed.
                SSMPOSApp.updateTapToPayEnabled(false)
                SSMPOSApp.updateValbenoSupported(false)

                // Negative answer: the result goes back to the third-party caller. Offline mode
                // sends status "10" with the success text; a forced update that has an application
                // status builds the full response; any other case sends "0" with the cancelled
                // text. handleReturnFromBackground makes the same three-way choice.
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    if (SSMPOSApp.isOfflineMode()) {
                        ThirdPartyIntegrationManager.sendStatus(
                            "10",
                            resources.getString(R.string.ALERT_THIRD_PARTY_APP_STATUS_MESSAGE_SUCCESS)
                        )
                    } else if (sessionState.forceUpdate && sessionState.applicationResult?.status != null) {
                        ThirdPartyIntegrationManager.buildResponse()
                    } else {
                        ThirdPartyIntegrationManager.sendStatus(
                            "0",
                            resources.getString(R.string.ALERT_THIRD_PARTY_APP_STATUS_MESSAGE_CANCELLED)
                        )
                    }
                } else {
                    val paymentReq = sessionState.thirdPartyRequest
                    if (paymentReq != null) {
                        // A request marked with isMposAutoLogout sends the user to login even when
                        // biometrics are set up.
                        isBiometricLogin = paymentReq.isMposAutoLogout()
                    }
                    SSMPOSApp.clearLottieCache()
                    // Example: logged in, biometrics enabled and not auto-logout gives
                    // resetToPayment. If any one of those three conditions fails, the user goes
                    // back to login.
                    if (!UserSession.instance.isLoggedIn || !UserSession.instance.isBiometricEnabled || isBiometricLogin) {
                        ViewControlManager.backToLogin()
                    } else {
                        ViewControlManager.resetToPayment()
                    }
                }
            }

            REQUEST_STORAGE -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Only the positive button acts; it opens this app's system settings so the
                    // permission can be granted there.
                    ConnectivityChecker.openAppSettings(SSMPOSApp.getActiveContext())
                }
            }
        }
    }

    /**
     * A denial shows a two-button dialog under REQUEST_STORAGE, so choosing Settings opens the app
     * settings through onButtonClick. A grant shows nothing.
     */
    override fun onStorageStatus(granted: Boolean) {
        AppInitializer.logger2.error("permissionRequestCameraResult ::$granted")
        if (!granted) {
            AlertDialogManager.show3(
                this, this, AlertDialogType.AlertDialogTypeTwoButtonsTwoActions, REQUEST_STORAGE,
                resources.getString(R.string.app_name),
                resources.getString(
                    R.string.ALERT_PERMISSION_CAMERA_DENIED_MSG,
                    getString(R.string.app_name)
                ),
                resources.getString(R.string.BTN_SETTINGS),
                resources.getString(R.string.ALERT_BTN_CANCEL)
            )
        }
    }

    /**
     * Only a denial is acted on, and the handling is left to SSMPOSApp.
     */
    override fun onLocationStatus(granted: Boolean) {
        AppInitializer.logger2.error("permissionRequestLocationResult ::$granted")
        if (!granted) {
            SSMPOSApp.showLocationPermissionDenied(granted)
        }
    }

    /**
     * Reports a timeout to the third-party caller as status "9811" with the timeout text, built
     * from the active context's resources.
     */
    override fun onCompleted() {
        ThirdPartyIntegrationManager.sendStatus(
            "9811",
            SSMPOSApp.getActiveContext().resources.getString(R.string.ALERT_THIRD_PARTY_TIMEOUT)
        )
    }

    /**
     * Shares REQUEST_STORAGE with onStorageStatus, so both denial dialogs lead to the same
     * settings action.
     */
    override fun onAudioCameraStatus(granted: Boolean) {
        AppInitializer.logger2.error("permissionRequestWriteExtStorageResult ::$granted")
        if (!granted) {
            AlertDialogManager.show3(
                this, this, AlertDialogType.AlertDialogTypeTwoButtonsTwoActions, REQUEST_STORAGE,
                resources.getString(R.string.app_name),
                resources.getString(
                    R.string.ALERT_PERMISSION_WRITE_EXT_STORAGE_DENIED_MSG,
                    getString(R.string.app_name)
                ),
                resources.getString(R.string.BTN_SETTINGS),
                resources.getString(R.string.ALERT_BTN_CANCEL)
            )
        }
    }

    /**
     * The feature set passed in is not inspected: any call asks the user to update the reader, and
     * the answer is handled under REQUEST_OTA_ERROR.
     */
    override fun onReaderSupportFeatures(readerSupportFeatureType: EnumSet<ReaderSupportFeatureType>) {
        if (this !is WelcomeActivity) {
            AlertDialogManager.show3(
                this, this, AlertDialogType.AlertDialogTypeTwoButtonsTwoActions,
                REQUEST_OTA_ERROR,
                resources.getString(R.string.app_name),
                resources.getString(R.string.ALERT_READER_NEEDS_TO_PERFORM_UPDATE_MSG),
                resources.getString(R.string.ALERT_BTN_OK),
                resources.getString(R.string.ALERT_BTN_CANCEL)
            )
        }
    }

    override fun onFirmwareUpdateProgress(percentage: Double) {
        if (this !is WelcomeActivity) {
            // Example: a percentage of 42.6 gives the updating text followed by "43%", since %.0f
            // rounds to a whole number. Each call re-shows the loading view with the new text.
            val message = String.format(
                "%s %.0f%%",
                resources.getString(R.string.LOADING_VIEW_MSG_READER_UPDATING),
                percentage
            )
            LoadingViewDialog.showWithMessage(this, R.style.Animation_Fade_In, message)
        }
    }

    override fun onReaderFinishUpdate(success: Boolean) {
        readerFlashing = false
        if (this !is WelcomeActivity) {
            if (success) {
                // Counts down 40 s in 1 s ticks while the reader restarts. A tick with 39500 ms
                // left shows the restarting text followed by "39s", because toSeconds truncates.
                // onFinish then tries to reconnect.
                @SuppressLint("DefaultLocale")
                val waitReconnection = object : CountDownTimer(40000, 1000) {
                    override fun onTick(l: Long) {
                        val message =
                            String.format(
                                "%s %ds",
                                resources.getString(R.string.LOADING_VIEW_MSG_READER_RESTARTING),
                                TimeUnit.MILLISECONDS.toSeconds(l)
                            )
                        LoadingViewDialog.showWithMessage(
                            this@AppBaseActivity,
                            R.style.Animation_Fade_In,
                            message
                        )
                    }

                    override fun onFinish() {
                        reconnectPreviousReader()
                    }
                }
                waitReconnection.start()
            } else {
                // On failure the alert needs no action: the loading view closes and the reader is
                // disconnected on the main thread.
                AlertDialogManager.show3(
                    this, this, AlertDialogType.AlertDialogTypeNoAction,
                    REQUEST_OTA_FAIL,
                    resources.getString(R.string.app_name),
                    resources.getString(R.string.ALERT_READER_UPDATE_FAILED_MSG),
                    resources.getString(R.string.ALERT_BTN_OK), null
                )
                LoadingViewDialog.dismiss()
                MainThreadRunner.runOnMainThread { BaseDeviceManager.instance.disconnect() }
            }
        }
        // Cleared after either outcome, and also on WelcomeActivity.
        readerConnecting = false
    }

    override fun onReaderUpdateTimeout() {
        readerFlashing = false
        if (this !is WelcomeActivity) {
            // Any open alert is dismissed first so the timeout alert replaces it rather than
            // sitting on top of it.
            AlertDialogManager.dismiss2()
            AlertDialogManager.show3(
                this, this, AlertDialogType.AlertDialogTypeNoAction,
                REQUEST_OTA_TIMEOUT,
                resources.getString(R.string.app_name),
                resources.getString(R.string.ALERT_READER_UPDATE_TIMEOUT_MSG),
                resources.getString(R.string.ALERT_BTN_OK), null
            )
            LoadingViewDialog.dismiss()
            MainThreadRunner.runOnMainThread { BaseDeviceManager.instance.disconnect() }
        }
        readerConnecting = false
    }

    override fun onReaderConnected() {
        AppInitializer.logger2.info("Reader Status --" + componentName.className + " [ readerConnected ]")
        // Only a Bluetooth IO type clears the connecting flags here; for other IO types they keep
        // their values.
        if (BaseDeviceManager.instance.deviceInfo === ReaderIOType.ReaderIOTypeBluetooth) {
            bluetoothConnecting = false
            readerConnecting = false
        }

        // The connected reader's address is saved in the user session.
        UserSession.instance.deviceAddress = BaseDeviceManager.instance.address
        showReaderConnectedToast()
        val navigator = ReaderStatusNavigator
        // Earlier reader alerts and any loading view are cleared before the ready state is shown.
        navigator.dismissReaderAlerts()
        LoadingViewDialog.dismiss()
        navigator.showReaderReady()

        // For the Zenvira handler a loading view is shown after connecting, and it is not
        // dismissed here.
        if ((BaseDeviceManager.instance.printerInfo === ReaderHandlerType.ReaderHandlerTypeZenvira)) {
            // For the Zenvira handler a loading view is shown after connecting, and it is not
            // dismissed here.
            LoadingViewDialog.show(this, R.style.Animation_Fade_In)
        }

        // The battery check runs only when the feature is on, the reader is paused and its battery
        // level is not -1. On every path the attestation check runs exactly once: right away, or
        // when the low-battery dialog is dismissed.
        if (AppFeature.PreCheckReaderBattery.isSupported()
            && (BaseDeviceManager.instance.isPaused && BaseDeviceManager.instance.batteryLevel != -1)
        ) {
            val builder = createLowBatteryDialog()
            if (builder != null) {
                builder.create().show()
            } else {
                AttestationDialogs.checkPermissions(this, this, null)
            }
        } else {
            AttestationDialogs.checkPermissions(this, this, null)
        }
    }

    override fun onReaderConnecting() {
        AppInitializer.logger2.info("Reader Status --" + componentName.className + " [ readerConnectingInProgress ]")
        // This toast is kept in connectionToast, so a later connected or disconnected toast
        // cancels it.
        connectionToast =
            Toast.makeText(
                this,
                getString(R.string.LOADING_VIEW_MSG_READER_CONNECTING_IN_PROGRESS),
                Toast.LENGTH_SHORT
            )
        connectionToast?.show()
    }

    override fun onConnectionFailed(isReaderTypeBluetooth: Boolean, errorCode: String) {
        AppInitializer.logger2
            .info(
                "Reader Status --" + componentName.className
                        + " [ readerConnectionFailedForReaderTypeWithError: isReaderTypeBluetooth=" + isReaderTypeBluetooth
                        + " errorCode=" + errorCode + " ]"
            )
        LoadingViewDialog.dismiss()
        if (isReaderTypeBluetooth) {
            // Failure alerts are held back while a reset-triggered connect is in progress. Both
            // flags are cleared either way.
            if (!bluetoothConnecting) {
                // Codes 8902 and 13 each get their own alert. Any other code gets the generic
                // Bluetooth alert, but only when the active screen is ConnectBluetoothActivity and
                // Bluetooth is enabled; on other screens nothing is shown.
                if (errorCode.isNotEmpty() && errorCode.toInt() == 8902) {
                    AlertDialogManager.show3(
                        this, this, AlertDialogType.AlertDialogTypeNoAction,
                        REQUEST_BLUETOOTH_CONNECTION_FAIL,
                        resources.getString(R.string.ALERT_READER_BLUETOOTH_CONNECTION_FAILURE_TITLE),
                        resources.getString(R.string.ALERT_READER_BLUETOOTH_CONNECTION_FAILURE_OTA_UPDATE_NOT_PERMITTED),
                        resources.getString(R.string.ALERT_BTN_OK),
                        null
                    )
                } else if (errorCode.isNotEmpty() && errorCode.toInt() == 13) {
                    AlertDialogManager.show3(
                        this, this, AlertDialogType.AlertDialogTypeNoAction,
                        REQUEST_BLUETOOTH_CONNECTION_FAIL,
                        resources.getString(R.string.ALERT_READER_STANDALONE_ERROR_TITLE),
                        resources.getString(R.string.ALERT_READER_STANDALONE_ERROR_MSG),
                        resources.getString(R.string.ALERT_BTN_OK),
                        null
                    )
                } else if (SSMPOSApp.getActiveContext() is ConnectBluetoothActivity &&
                    BaseDeviceManager.instance.isBluetoothEnabled
                ) {
                    // The generic Bluetooth failure message has the session's receiptNo formatted
                    // into it.
                    AlertDialogManager.show3(
                        this, this, AlertDialogType.AlertDialogTypeNoAction,
                        REQUEST_BLUETOOTH_CONNECTION_FAIL,
                        resources.getString(R.string.ALERT_READER_BLUETOOTH_CONNECTION_FAILURE_TITLE),
                        resources.getString(
                            R.string.ALERT_READER_BLUETOOTH_CONNECTION_FAILURE_MSG,
                            SessionState.getInstance().receiptNo
                        ),
                        resources.getString(R.string.ALERT_BTN_OK),
                        null
                    )
                }
            }
            bluetoothConnecting = false
            readerConnecting = false
        } else {
            // Failures that are not Bluetooth always show the generic connection-failed alert.
            AlertDialogManager.show3(
                this, this, AlertDialogType.AlertDialogTypeNoAction,
                REQUEST_BLUETOOTH_CONNECTION_FAIL,
                resources.getString(R.string.ALERT_READER_CONNECTION_FAILED_TITLE),
                resources.getString(R.string.ALERT_READER_CONNECTION_FAILED_MSG),
                resources.getString(R.string.ALERT_BTN_OK),
                null
            )
        }
    }

    /**
     * Runs only when the printer feature is on, the Bluetooth controller is not connected and the
     * Centerm printer feature is off. The lookup runs on a new background thread.
     */
    open fun connectPrinterIfNeeded() {
        if (AppFeature.Printer.isSupported() && !BluetoothController.instance.isConnected &&
            !AppFeature.CentermPrinter.isSupported()
        ) {
            object : Thread() {
                override fun run() {
                    // On Android 12 and later this branch only asks for BLUETOOTH_CONNECT when it
                    // is missing and searches no devices. Below 12, the already bonded devices are
                    // searched.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ContextCompat.checkSelfPermission(
                                SSMPOSApp.getActiveContext(),
                                Manifest.permission.BLUETOOTH_CONNECT
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            ActivityCompat.requestPermissions(
                                this@AppBaseActivity,
                                arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
                                REQUEST_BLUETOOTH_CONNECT
                            )
                        }
                    } else {
                        val adapter = BluetoothAdapter.getDefaultAdapter()
                        val devices = adapter.bondedDevices
                        if (devices.isNotEmpty()) {
                            var found: BluetoothDevice? = null
                            // The first bonded device whose name contains "CS30" is picked.
                            // Devices with a null name are skipped by the safe call.
                            for (device in devices) {
                                val deviceName: String? = device.name
                                if (deviceName?.contains("CS30") == true) {
                                    found = device
                                    break
                                }
                            }
                            if (found != null) {
                                // The chosen address is turned into a device by BaseDeviceManager
                                // and then handed to BluetoothController to connect.
                                val connectDevice = BaseDeviceManager.instance.getRemoteDevice2(found.address)
                                BluetoothController.instance.connectDevice(connectDevice)
                            }
                        }
                    }
                }
            }.start()
        }
    }

    /**
     * Does nothing when BaseDeviceManager reports isSupported. Otherwise it closes the loading
     * view and then either connects straight to pendingBluetoothAddress (only when Bluetooth is
     * enabled and the device resolves) or, with no address and an unpaused reader, shows the
     * connecting view and resets the session.
     */
    private fun reconnectPreviousReader() {
        if (!BaseDeviceManager.instance.isSupported) {
            LoadingViewDialog.dismiss()
            val bluetoothDevice = pendingBluetoothAddress
            if (bluetoothDevice != null) {
                if (BaseDeviceManager.instance.isBluetoothEnabled) {
                    val connectDevice = BaseDeviceManager.instance.getRemoteDevice2(bluetoothDevice)
                    if (connectDevice != null) {
                        BaseDeviceManager.instance.connectDevice(connectDevice)
                    }
                }
            } else if (!BaseDeviceManager.instance.isPaused) {
                val message =
                    resources.getString(R.string.LOADING_VIEW_MSG_READER_CONNECTING_IN_PROGRESS)
                LoadingViewDialog.showWithMessage(this, R.style.Animation_Fade_In, message)
                resetReaderSession()
            }
        }
    }

    open fun resetReaderSession() {
        // The flag is set before the thread starts, so a failure during this connect does not
        // raise a Bluetooth failure alert.
        bluetoothConnecting = true
        ReaderResetThread()
            .start()
    }

    /**
     * Static nested thread that only calls connect away from the main thread; it holds no
     * reference to the activity.
     */
    class ReaderResetThread : Thread() {
        override fun run() {
            BaseDeviceManager.instance.connect()
        }
    }

    /**
     * Reader alerts and the loading view are cleared on every screen, but the low-battery view is
     * not shown on WelcomeActivity.
     */
    override fun onReaderCriticalLowBattery() {
        LoadingViewDialog.dismiss()
        val navigator = ReaderStatusNavigator
        navigator.dismissReaderAlerts()
        if (this !is WelcomeActivity) {
            navigator.showLowBattery(this)
        }
    }

    fun onBroadcastGoingToBackground() {
        AppInitializer.logger2.info(
            "Activity LifeCycle --" + this.componentName.className + " [ broadcastHandleGoingToBackground ]"
        )
        // Repeated going-to-background broadcasts do nothing until a return has been handled.
        if (!backgrounded) {
            handleGoingToBackground()
            backgrounded = true
        }
    }

    fun onBroadcastReturnFromBackground() {
        AppInitializer.logger2.info(
            "Activity LifeCycle --" + this.componentName.className + " [ broadcastHandleReturnFromBackground ]"
        )
        if (backgrounded) {
            val paymentReq = SessionState
                .getInstance()
                .thirdPartyRequest
            // A pending QR-payment third-party request skips the return handling and leaves
            // backgrounded true. When no request is pending, actionType is null, which is not QR,
            // so the return is handled.
            if (paymentReq?.actionType != ThirdPartyEnum.ActionType.ActionTypeQRPayment) {
                handleReturnFromBackground()
                backgrounded = false
            }
        }
    }

    /**
     * finishing is marked before the framework call; finishActivity below does the same.
     */
    override fun finish() {
        finishing = true
        super.finish()
    }

    override fun finishActivity(requestCode: Int) {
        finishing = true
        super.finishActivity(requestCode)
    }

    override fun onReaderDisconnected() {
        AppInitializer.logger2.info("Reader Status --" + this.componentName.className + " [ readerDisconnected ]")
        LoadingViewDialog.dismiss()
        // Any earlier connection toast is cancelled so the disconnect message replaces it instead
        // of queueing behind it.
        if (connectionToast != null) {
            connectionToast!!.cancel()
        }

        connectionToast =
            Toast.makeText(this, getString(R.string.READER_DISCONNECTED_MESSAGE), Toast.LENGTH_LONG)
        connectionToast?.show()
        ReaderStatusNavigator.showReaderDisconnected()

        // A screen opened for a QR payment card closes itself when the reader disconnects.
        if (qrPaymentCard) {
            finish()
        }
    }

    /**
     * Called once per background transition through onBroadcastGoingToBackground. It closes
     * dialogs, resets the payment controller, stops location tracking, re-initialises the device
     * manager and may release the reader, then marks the app as not in the foreground last.
     */
    open fun handleGoingToBackground() {
        AppInitializer.logger2.info(
            "Activity LifeCycle --" + this.componentName.className + " [ handleGoingToBackground ]"
        )
        SSMPOSApp.recordEnterBackground()
        AlertDialogManager.dismiss2()
        LoadingViewDialog.dismiss()

        val transactionServiceHolder = PaymentController.getInstance()
        transactionServiceHolder.reset()

        val locationTracker = LocationTracker.getInstance(LocationProviderType.LocationProviderTypeGoogle)
        locationTracker.stop()

        // The device manager is initialised again with this activity on every background
        // transition.
        BaseDeviceManager.instance.initialize(this)

        // Disconnecting and releasing the reader happens only when stay-connect is off, the
        // handler is Zenvira and the reader is paused.
        if (!AppFeature.ReaderStayConnect.isSupported() &&
            BaseDeviceManager.instance.printerInfo === ReaderHandlerType.ReaderHandlerTypeZenvira &&
            BaseDeviceManager.instance.isPaused
        ) {
            BaseDeviceManager.instance.disconnect()
            MobileReaderEngine.getInstance3().releaseActiveReader()
        }

        if (AppFeature.Printer.isSupported()) {
            // With the printer feature on, the Bluetooth printer controller is started with this
            // activity.
            BluetoothController.instance.start(this)
        }

        RetryCounter.getInstance().reset()

        // The tap-to-pay flags change only while a third-party request is pending. With Valbeno,
        // tap-to-pay is turned off; without it, tap-to-pay is turned on.
        val tapReq = SessionState.getInstance().thirdPartyRequest
        if (tapReq != null) {
            if (SSMPOSApp.isValbenoSupported()) {
                SSMPOSApp.clearLottieCache()
                SSMPOSApp.updateTapToPayEnabled(false)
            } else {
                // Outside offline mode the Valbeno flag is also cleared before tap-to-pay is
                // turned on.
                if (!SSMPOSApp.isOfflineMode()) {
                    SSMPOSApp.updateValbenoSupported(false)
                    SSMPOSApp.clearLottieCache()
                }
                SSMPOSApp.updateTapToPayEnabled(true)
            }
        }

        SSMPOSApp.updateInForeground(false)
    }

    open fun handleReturnFromBackground() {
        AppInitializer.logger2.info(
            "Activity LifeCycle --" + this.componentName.className + " [ handleReturnFromBackground ]"
        )

        // This mirrors handleGoingToBackground, which sets in-foreground to false.
        SSMPOSApp.updateInForeground(true)
        // The reader reconnects only when it is not paused, a user is logged in and the card
        // reader is ready. onReaderConnecting shows the connecting toast before connect is posted
        // to the main thread.
        if (!BaseDeviceManager.instance.isPaused && UserSession.instance.isLoggedIn &&
            (SessionState.getInstance().isCardReaderReady)
        ) {
            onReaderConnecting()
            MainThreadRunner.runOnMainThread { BaseDeviceManager.instance.connect() }
        }

        // In Valbeno mode, returning to the foreground always clears tap-to-pay and leaves for
        // login or payment.
        if (SSMPOSApp.isValbenoSupported()) {
            AppInitializer.logger2.info("isThirdPartyPaymentRequiredClearData")
            SSMPOSApp.updateTapToPayEnabled(false)
            SSMPOSApp.updateValbenoSupported(false)
            val paymentReq = SessionState.getInstance().thirdPartyRequest
            // With no pending request this is false, so the login or payment choice depends only
            // on the login and biometric state.
            var isBiometricLogin = paymentReq?.isMposAutoLogout() ?: false
            SSMPOSApp.clearLottieCache()
            if (!UserSession.instance.isLoggedIn || !UserSession.instance.isBiometricEnabled ||
                isBiometricLogin
            ) {
                ViewControlManager.backToLogin()
            } else {
                ViewControlManager.resetToPayment()
            }
        } else if (SSMPOSApp.isTapToPayEnabled() && !routeBackPrompted) {
            AppInitializer.logger2.info("Prompt user to route back 3rd party or Stay in mpos with normal mode")
            SSMPOSApp.updateTapToPayEnabled(false)
            SSMPOSApp.updateValbenoSupported(false)

            val sessionState = SessionState.getInstance()
            if (SSMPOSApp.isOfflineMode()) {
                ThirdPartyIntegrationManager.sendStatus(
                    "10",
                    resources.getString(R.string.ALERT_THIRD_PARTY_APP_STATUS_MESSAGE_SUCCESS)
                )
            } else if (sessionState.forceUpdate && sessionState.applicationResult?.status != null) {
                ThirdPartyIntegrationManager.buildResponse()
            } else {
                ThirdPartyIntegrationManager.sendStatus(
                    "0",
                    resources.getString(R.string.ALERT_THIRD_PARTY_APP_STATUS_MESSAGE_CANCELLED)
                )
            }
        }
    }

    /**
     * Returns null when the battery level is above 20, so 20 and below get a dialog. Example: 25
     * gives null, while 15 gives a dialog with 15 in its message. The dialog cannot be cancelled,
     * so only the Dismiss button closes it, and that button runs the attestation check.
     */
    fun createLowBatteryDialog() : AlertDialog.Builder? {
        val batteryLevel: Int = BaseDeviceManager.instance.batteryLevel
        if (batteryLevel > 20) {
            return null
        }
        // self keeps this activity for the button lambda, which passes it as both the context and
        // the callback to checkPermissions.
        val self = this
        // The builder uses the app's active context, which can be a different activity from this
        // one.
        val builder = AlertDialog.Builder(SSMPOSApp.getActiveContext(), R.style.AlertDialogTheme)
        builder.setTitle(
            SSMPOSApp.getActiveContext().resources.getString(R.string.ALERT_READER_LOW_BATTERY_TITLE_1)
        )
            .setMessage(
                SSMPOSApp.getActiveContext().resources.getString(
                    R.string.ALERT_READER_LOW_BATTERY_MSG_2,
                    batteryLevel
                )
            )
            .setCancelable(false)
            .setPositiveButton(
                SSMPOSApp.getActiveContext().resources.getString(R.string.ALERT_BTN_DISMISS)
            ) { dialog: DialogInterface, which: Int ->
                dialog.dismiss()
                AttestationDialogs.checkPermissions(self, self, null)
            }
        return builder
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        AppInitializer.logger2.info("Activity LifeCycle --" + this.componentName.className + " [ onConfigurationChanged ]")
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The app-wide alert-shown flag makes only the first activity created see initialLaunch as
        // true; that activity sets the flag, so every later one gets false.
        initialLaunch = if (SSMPOSApp.isAlertShown()) {
            false
        } else {
            SSMPOSApp.updateAlertShown(true)
            true
        }

        // The active context is set before the permission request and the printer connect, because
        // connectPrinterIfNeeded reads it.
        SSMPOSApp.setActiveContext(this)
        BaseDeviceManager.instance.requestPermission(this)
        BluetoothController.getFactory().registerActivity(this)
        connectPrinterIfNeeded()
        ThirdPartyIntegrationManager.registerListener(this)
        applyOrientation()

        // With no extras at all, qrPaymentCard keeps its default of false.
        if (intent.extras != null) {
            qrPaymentCard = intent.extras?.getBoolean("QR_Payment_Card", false) ?: false
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning false means no options menu is shown.
        return false
    }

    override fun onDestroy() {
        // The receiver unregister tolerates the case where onResume never registered it.
        unregisterFocusReceiver()
        LoadingViewDialog.dismiss()
        AttestationDialogs.replaceDialog(null)
        super.onDestroy()
        // If the activity is destroyed while not finishing, it finishes itself and restarts the
        // app.
        if (!isFinishing) {
            finish()
            ViewControlManager.restartApp(false)
        }
    }

    override fun onPause() {
        super.onPause()
        unregisterBluetoothStateReceiver()
        // Leaving the screen during a firmware flash disconnects the reader; onResume then reports
        // the update as failed.
        if (readerFlashing) {
            BaseDeviceManager.instance.disconnect()
        }
    }

    override fun onResume() {
        super.onResume()
        SSMPOSApp.setActiveContext(this)
        // If the package query throws, an alert with no buttons or callback is shown and the rest
        // of onResume is skipped, including the receiver registration, the jailbreak check and the
        // Bluetooth check.
        try {
            SSMPOSApp.requestQueryAllPackages()
        } catch (e: Exception) {
            AlertDialogManager.show3(this, null, AlertDialogType.AlertDialogTypeNoAction, 0,
                resources.getString(R.string.ALERT_JAIL_BROKEN_DEVICE),
                resources.getString(R.string.ALERT_JAIL_BROKEN_DEVICE_MSG, getString(R.string.app_name)),
                null,
                null)
            return
        }
        // When isDeviceSafe returns false the alert is shown and the receivers stay unregistered,
        // but the jailbreak and Bluetooth checks below still run.
        if (!ConnectivityChecker.isDeviceSafe(this)) {
            AlertDialogManager.show3(this, null, AlertDialogType.AlertDialogTypeNoAction, 0,
                getString(R.string.ALERT_JAIL_BROKEN_DEVICE),
                getString(R.string.ALERT_DISPLAY_PRESENTATION_MSG, getString(R.string.app_name)),
                null,
                null)
        } else {
            SSMPOSApp.updateBackgroundLocation(false)
            SSMPOSApp.updateInForeground(true)
            registerFocusReceiver()
            registerBluetoothStateReceiver()

            // A flash flag that is still set here means the user left during the update, so the
            // result is shown as a failure with an alert and a disconnect.
            if (readerFlashing) {
                readerFlashing = false
                onReaderFinishUpdate(false)
            }
        }
        SSMPOSApp.checkJailbreak()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // If the device manager expects Bluetooth but the system adapter is off, the Bluetooth-off
        // handling runs. Devices with no adapter skip this check.
        if (adapter != null && BaseDeviceManager.instance.isBluetoothEnabled && !adapter.isEnabled) {
            onBluetoothOff()
        }
    }

    override fun onStart() {
        super.onStart()
        // Binding with BIND_AUTO_CREATE creates the service if needed; the binding is released in
        // onStop.
        bindService(
            Intent(this, BackgroundHandlerService::class.java),
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    override fun onStop() {
        // Error logs are sent with the active context before the activity stops and unbinds the
        // service.
        ErrorLogManager.instance.sendErrorLogs(SSMPOSApp.getActiveContext())
        super.onStop()
        this.unbindService(serviceConnection)
    }

    override fun onResult(
        result: Boolean?,
        code: Int,
        message: String?,
        suggestedActions: List<ELNOZOSuggestedAction?>?
    ) {
        // Only an explicit false result resets the attestation cache; null or true leave it as it
        // is.
        LoadingViewDialog.dismiss()
        if (result == false) {
            ELNOZOService
                .getInstance()
                .resetAttestationCache()
        }
    }

    private fun registerFocusReceiver() {
        // On Android 13 and later the export flag is required, and RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts from this app. On both paths the sender must hold
        // ACCESS_NETWORK_STATE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                focusReceiver, IntentFilter(FocusChangedAction.focusChangedAction),
                "android.permission.ACCESS_NETWORK_STATE", null, Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            registerReceiver(
                focusReceiver, IntentFilter(FocusChangedAction.focusChangedAction),
                "android.permission.ACCESS_NETWORK_STATE", null
            )
        }
    }

    override fun onBluetoothOff() {
        super.onBluetoothOff()
        // The active reader is stopped only when the device manager has Bluetooth enabled, the
        // reader is paused and the handler is not the NFC reader.
        if (BaseDeviceManager.instance.isBluetoothEnabled && BaseDeviceManager.instance.isPaused &&
            BaseDeviceManager.instance.printerInfo !== ReaderHandlerType.ReaderHandlerTypeNFCReader
        ) {
            MobileReaderEngine.getInstance3().activeReader.stopReader()
        }
    }

    override fun startActivity(intent: Intent) {
        // finishing is marked before the launch; startActivityForResult below does the same.
        finishing = true
        super.startActivity(intent)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        finishing = true
        super.startActivityForResult(intent, requestCode)
    }

    open fun showReaderConnectedToast() {
        // The previous connection toast is cancelled so the connected message shows at once.
        if (connectionToast != null) {
            connectionToast!!.cancel()
        }
        connectionToast = Toast.makeText(this, getString(R.string.READER_CONNECTED_MESSAGE), Toast.LENGTH_LONG)
        connectionToast?.show()
    }

    private fun unregisterFocusReceiver() {
        // unregisterReceiver throws IllegalArgumentException when the receiver was never
        // registered, for example when onResume returned early; that case is ignored.
        try {
            unregisterReceiver(focusReceiver)
        } catch (ignored: IllegalArgumentException) {
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    fun applyOrientation(orientation: Int? = null) {
        // An explicit orientation is applied only when it differs from the current one, and then
        // the method returns. With no argument, a tablet that is not portrait-only gets USER
        // orientation and every other device gets PORTRAIT. Example: a phone gets PORTRAIT.
        if (orientation != null) {
            if (orientation != requestedOrientation) {
                requestedOrientation = orientation
            }
            return
        }
        val isTablet = resources.getBoolean(R.bool.is_tablet)
        val portraitOnly = resources.getBoolean(R.bool.portrait_only)
        if (isTablet && !portraitOnly) {
            if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_USER) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
            }
        } else if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun onInsufficientVolumeLevel() {
        // The loading view and earlier reader alerts are cleared before the volume alert is shown
        // under REQUEST_VOLUME, which onButtonClick ignores.
        LoadingViewDialog.dismiss()

        val navigator = ReaderStatusNavigator
        navigator.dismissReaderAlerts()

        // The volume keys target the music stream, and volume up is let through while the alert shows.
        volumeControlStream = AudioManager.STREAM_MUSIC
        volumeUpKeyAllowed = true

        AlertDialogManager.show3(
            this, this, AlertDialogType.AlertDialogTypeNoAction,
            REQUEST_VOLUME,
            resources.getString(R.string.app_name),
            resources.getString(R.string.ALERT_READER_VOLUME_INSUFFICIENT),
            resources.getString(R.string.ALERT_BTN_OK),
            null
        )
    }

    /**
     * Both callbacks are empty; the connection exists only so the activity can bind to
     * BackgroundHandlerService.
     */
    class BackgroundServiceConnection : ServiceConnection {
        override fun onServiceConnected(cn: ComponentName, service: IBinder) {}
        override fun onServiceDisconnected(cn: ComponentName) {}
    }

    /**
     * Broadcasts are acted on only when this activity is the active context. Focus gained, while
     * background location is off, counts as a return to the foreground. Anything else counts as
     * going to the background, including a missing extra, which reads as false.
     */
    inner class FocusReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val focusChanged =
                intent.getBooleanExtra(activityHasFocus, false)
            if (SSMPOSApp.getActiveContext() === context) {
                if (focusChanged && !SSMPOSApp.isBackgroundLocation()) {
                    onBroadcastReturnFromBackground()
                } else {
                    onBroadcastGoingToBackground()
                }
            }
        }
    }

    companion object {
        // ON RECEIVE CONSTANTS
        private const val activityHasFocus: String = "Background_Handler_Extra_Has_Focus_Intent"

        // Alert dialog request codes
        private const val REQUEST_THIRD_PARTY_RETURN = 1008
        /**
         * These codes are passed to AlertDialogManager and come back to onButtonClick, which acts
         * only on OTA_ERROR, THIRD_PARTY_RETURN and STORAGE.
         */
        private const val REQUEST_VOLUME = 1011
        private const val REQUEST_BLUETOOTH_CONNECTION_FAIL = 1012
        private const val REQUEST_OTA_ERROR = 1019
        private const val REQUEST_OTA_FAIL = 1021
        private const val REQUEST_OTA_TIMEOUT = 1022
        private const val REQUEST_STORAGE = 1028

        // Runtime permission request code
        private const val REQUEST_BLUETOOTH_CONNECT = 10013
    }
}
