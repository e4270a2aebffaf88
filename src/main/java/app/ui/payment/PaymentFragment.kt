/*
 * Shows one payment method as a page and sends the user from it to the matching payment, option or
 * reader screen. newInstance stores the method and its modes in the arguments, and onCreate reads
 * them back. onCreateView binds the views, then refreshPaymentView fills them and wires the three
 * buttons. For card payments, a broadcast receiver passes reader status strings to
 * handleReaderStatus, which switches the status panel, reader row, refund row and pay button. A
 * tap runs capability and attestation checks and may stop at a low-battery dialog that resumes the
 * flow by caller string. Every path ends in navigateTo or startActivityForResult, with state
 * shared through the SessionState, PaymentState, UserSession and BaseDeviceManager singletons.
 */
package app.ui.payment

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.Animatable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.attestation.AttestationDialogs
import app.attestation.PaymentState
import app.auth2.SessionState
import app.base.BaseFragment
import app.config2.UserSession
import app.pelrefen.setOnSafeClickListener
import cardreader.BaseDeviceManager
import com.baiduri.tap2pay.R.id as ViewIds
import app.loadingview.LoadingViewDialog
import app.navigation.ThirdPartyIntegrationManager
import app.setup.AppInitializer
import app.setup.PaymentSelection
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import com.baiduri.tap2pay.R
import com.google.android.material.button.MaterialButton
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentMethodType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentModeType
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums.AppFeature
import my.com.elnefen.mpos.common.Enums.LayoutFeature
import my.com.elnefen.mpos.model.vo.PaymentModeVO
import my.com.elnefen.mpos.model.vo.QRTypeVO
import my.com.elnefen.mpos.ui.bluetooth.ConnectBluetoothActivity
import my.com.elnefen.mpos.ui.landing.TabBaseManagerActivity
import my.com.elnefen.mpos.ui.payment.PaymentCardLevel2Activity
import my.com.elnefen.mpos.ui.payment.PaymentMainActivity
import my.com.elnefen.mpos.ui.payment.qr.MMPQRPaymentActivity
import my.com.elnefen.mpos.ui.payment.qr.PaymentCardLevel3Activity
import my.com.elnefen.mpos.ui.payment.qr.QRPaymentActivity
import my.com.elnefen.mpos.ui.qr.QRMainActivity
import my.com.elnefen.mpos.ui.settings.SettingsMenuActivity
import my.com.elnefen.mpos.ui.branelia.BraneliaCouponActivity
import payment.ReaderHandlerType

/**
 * Fragment showing a payment method with actions to start a payment, open more options or cancel.
 */
class PaymentFragment : BaseFragment() {

    /**
     * The view fields stay null until bindViews runs in onCreateView, and every update reaches
     * them through safe calls, so updates made before binding, or after the view is gone, change
     * nothing.
     */
    private var logoImage: ImageView? = null
    private var statusPanel: View? = null
    private var primaryButton: MaterialButton? = null
    private var titleText: TextView? = null
    private var subtitleText: TextView? = null
    private var payButton: MaterialButton? = null
    private var refundLayout: LinearLayout? = null
    private var connectingLayout: LinearLayout? = null
    private var readerIcon: ImageView? = null
    private var readerStatusText: TextView? = null
    private var dividerView: View? = null
    private var moreOptionButton: Button? = null


    /**
     * Set once by newInstance and again by onCreate, and read by nearly every method to choose the
     * card, QR, Branelia or other branch; a null value falls through to the else or null branches.
     */
    var paymentMethod: PaymentSelection? = null
        private set
    /**
     * After onCreate this holds the ArrayList copy kept in the arguments, which is why the later
     * casts to ArrayList<PaymentModeVO>? hold.
     */
    private var paymentModes: List<PaymentModeVO>? = null

    /**
     * The layout is bound and filled in one pass, so the first frame already reflects the current
     * reader and session state.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_payment, container, false)
        bindViews(view)
        refreshPaymentView()

        return view
    }

    /**
     * onCreate runs before onCreateView, so refreshPaymentView sees the fields as read back from
     * the arguments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reading from the arguments restores both fields when the system recreates the fragment
        // without calling newInstance.
        paymentMethod = arguments?.getSerializable("paymentMethod") as PaymentSelection?
        @Suppress("UNCHECKED_CAST")
        paymentModes = arguments?.getSerializable("paymentModes") as List<PaymentModeVO>?

        // The receiver is registered only for card payments, and onDestroy checks the same
        // condition, so the two calls stay paired. paymentMethod is set in newInstance and read
        // back from the arguments above, so a recreated page has it too.
        if (paymentMethod?.paymentMethodType == PaymentMethodType.PaymentMethodTypeCardPayment) {
            // This action string must match the one the reader engine broadcasts; statusReceiver
            // hears nothing else.
            val filter = IntentFilter("my.com.elnefen.SSMobileReaderEngine.integration.common.ReaderStatusNotifierService")
            val perm = android.Manifest.permission.ACCESS_NETWORK_STATE
            // Only broadcasters holding ACCESS_NETWORK_STATE can deliver to this receiver; from API 33, only this app's.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The receiver is registered on the hosting activity rather than on the fragment,
                // so the activity's context owns the registration.
                activity?.registerReceiver(statusReceiver, filter, perm, null, Context.RECEIVER_NOT_EXPORTED)
            } else {
                activity?.registerReceiver(statusReceiver, filter, perm, null)
            }
        }
    }

    /**
     * Runs after the view is gone, so status broadcasts can still arrive, and write to null view
     * fields, between onDestroyView and this call.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (paymentMethod?.paymentMethodType == PaymentMethodType.PaymentMethodTypeCardPayment) {
            // Unregistering goes through the same activity that registered the receiver, which
            // Android requires.
            activity?.unregisterReceiver(statusReceiver)
        }
    }

    /**
     * Forwards only the status string extra; an intent without it yields null, which
     * handleReaderStatus ignores.
     */
    private val statusReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            handleReaderStatus(intent.getStringExtra("status"))
        }
    }

    /**
     * Each time the page comes back, at most one prompt opens: the tutorial first, and otherwise
     * the reader connection screen.
     */
    override fun onResume() {
        super.onResume()
        // Setting isPinSet to true before showing the tutorial makes this branch run once for as
        // long as SessionState keeps that value.
        if (!SessionState.getInstance().isPinSet && !AppFeature.HideTutorial.isSupported()) {
            SessionState.getInstance().isPinSet = true
            (context as? TabBaseManagerActivity)?.showTutorial()
        } else if (BaseDeviceManager.instance.isBluetoothEnabled && !BaseDeviceManager.instance.isPaused) {
            // isCardReaderReady works as a shown-once flag for the reader prompt, and isProcessing
            // is set so that updateStatusPanel later shows the status panel.
            if (!SessionState.getInstance().isCardReaderReady && !AppInitializer.configuration2.isReaderPromptDisabled) {
                SessionState.getInstance().isCardReaderReady = true
                SessionState.getInstance().isProcessing = true

                (context as? TabBaseManagerActivity)?.showReaderConnection()
            }
        }
    }

    //region handleReaderStatus
    private fun handleReaderStatus(payload: String?) {
        // Maps a reader status string to UI state; null or any unlisted string matches no branch
        // and changes nothing. The two connecting states hide the panel and the refund row, and
        // the connected and failed states restore them. With ReaderCardState supported, the reader
        // row carries the state; without it, only the pay button icon changes.
        when (payload) {
            "ReaderStartDiscovery", "ReaderConnectingInProgress" -> {
                updateStatusPanel(false)
                updateRefundVisibility(false)
                // ReaderStartDiscovery stops after hiding the panel and refund row; only
                // ReaderConnectingInProgress also shows the spinner and disables the pay button.
                if (payload == "ReaderConnectingInProgress") {
                    if (LayoutFeature.ReaderCardState.isSupported()) {
                        connectingLayout?.visibility = View.VISIBLE
                        // The white color filter, gray circle background and 20-pixel padding here
                        // are undone by showReaderNotConnected, which clears the filter and
                        // background and sets the padding to 15.
                        readerIcon?.setImageDrawable(SSMPOSApp.getActiveContext().getDrawable(R.drawable.icn_circular_loading_progress))
                        readerIcon?.setColorFilter(Color.argb(255, 255, 255, 255))
                        readerIcon?.background = ContextCompat.getDrawable(requireContext(), R.drawable.circular_gray_bg)
                        readerIcon?.setPadding(20,20,20,20)

                        // The cast needs the loading drawable to be Animatable; start() is what
                        // makes the spinner turn.
                        val drawable = readerIcon?.drawable as Animatable
                        drawable.start()

                        readerStatusText?.text = activity?.resources?.getString(R.string.CARD_LBL_READER_RECONNECTING)
                        payButton?.text = activity?.resources?.getString(R.string.CARD_LBL_CONNECT_READER)
                    } else {
                        // The icon is swapped only when the button already has one, so layouts
                        // with a text-only pay button stay without an icon.
                        if (payButton?.icon != null) {
                            payButton?.icon = SSMPOSApp.getActiveContext().getDrawable(R.drawable.icn_circular_loading_progress)
                            (payButton?.icon as Animatable).start()
                        }
                    }

                    // The button stays disabled until a ReaderConnected or ConnectionFailed status
                    // re-enables it; ReaderDisconnected leaves it as it is.
                    payButton?.isEnabled = false
                }
            }
            "ReaderConnected", "ConnectionFailed" -> {
                // The panel is asked to show only while isPaused is false; updateStatusPanel then
                // also needs isProcessing and an enabled reader prompt.
                updateStatusPanel(!BaseDeviceManager.instance.isPaused)
                if (LayoutFeature.ReaderCardState.isSupported()) {
                    // On connection the refund row returns only when there is more than one
                    // payment mode: for example, two modes give true and one gives false.
                    if (payload == "ReaderConnected") {
                        //Update refund visibility
                        updateRefundVisibility((paymentModes?.size ?: 0) > 1)

                        connectingLayout?.visibility = View.GONE
                        payButton?.text = activity?.resources?.getString(R.string.CARD_BTN_CHARGE_PAYMENT)
                    } else if (payload == "ConnectionFailed") {
                        //Update refund visibility
                        updateRefundVisibility(false)

                        // A failed connection shows the same not-connected row that a disconnect
                        // shows.
                        showReaderNotConnected()
                    }
                } else {
                    //Update refund visibility
                    updateRefundVisibility((paymentModes?.size ?: 0) > 1)

                    // The forward icon replaces the spinner set during connecting, again only if
                    // the button had an icon.
                    if (payButton?.icon != null) {
                        payButton?.icon = SSMPOSApp.getActiveContext().getDrawable(R.drawable.icn_forward)
                    }
                }

                // Re-enabled on both success and failure, so the user can tap again, either to pay
                // or to retry the connection.
                payButton?.isEnabled = true
            }
            "ReaderDisconnected" -> {
                //Update refund visibility
                if (LayoutFeature.ReaderCardState.isSupported()) {
                    // Without ReaderCardState, a disconnect changes nothing on this page.
                    updateRefundVisibility(false)

                    showReaderNotConnected()
                }
            }
        }
    }
    //endregion

    //region openPaymentSelection
    private fun openPaymentSelection() {
        // The QR branch collects the QR types of every mode and opens the level-3 selection
        // screen, after a battery check when required. All other payment types open the level-2
        // screen with the full mode list; card payments are attested first. All of these screens
        // return to onActivityResult with request code 5013.
        if (paymentMethod?.paymentMethodType == PaymentMethodType.PaymentMethodTypeQRPayment && AppFeature.MMPQR.isSupported()) {
            // The battery dialog is considered only when the pre-check feature is on, isPaused is
            // true and the battery level is known; a level of -1 skips the check.
            if (AppFeature.PreCheckReaderBattery.isSupported() && BaseDeviceManager.instance.isPaused && BaseDeviceManager.instance.batteryLevel != -1) {
                // The caller string tells the dialog's button handlers which flow to resume; it
                // must match a branch in onLowBatteryOkClick and onLowBatteryDismissClick.
                val batteryDialog = createLowBatteryDialog("btnMoreOptionOnClicked")

                if (batteryDialog != null) {
                    // When a dialog is shown, the screen opens only from the dialog's button; a
                    // null builder means the level is 25 or higher, and the screen opens at once.
                    batteryDialog.create().show()
                } else {
                    // Modes with a null or empty QR type list are skipped, so for example modes
                    // holding two, none and one types give a list of three.
                    val qrTypeList = ArrayList<QRTypeVO>()
                    paymentModes?.forEach {
                        val list = it.qrTypeList

                        if (list == null || list.isEmpty()) return@forEach

                        qrTypeList.addAll(list)
                    }

                    val intent = Intent(SSMPOSApp.getActiveContext(), PaymentCardLevel3Activity::class.java)
                    intent.putExtra(
                        "Payment_Selection_Str_Payment_Method",
                        paymentMethod
                    )
                    intent.putExtra(
                        "QR_Payment_Selection_QR_Type_List",
                        qrTypeList
                    )

                    startActivityForResult(intent, 5013)
                }
            } else {
                val qrTypeList = ArrayList<QRTypeVO>()
                paymentModes?.forEach {
                    val list = it.qrTypeList

                    if (list == null || list.isEmpty()) return@forEach

                    qrTypeList.addAll(list)
                }

                val intent = Intent(SSMPOSApp.getActiveContext(), PaymentCardLevel3Activity::class.java)
                intent.putExtra(
                    "Payment_Selection_Str_Payment_Method",
                    paymentMethod
                )
                intent.putExtra(
                    "QR_Payment_Selection_QR_Type_List",
                    qrTypeList
                )

                startActivityForResult(intent, 5013)
            }
        } else {
            if (paymentMethod?.paymentMethodType == PaymentMethodType.PaymentMethodTypeCardPayment) {
                LoadingViewDialog.show(SSMPOSApp.getActiveContext(), R.style.Animation_Fade_In)
                // The activity cast needs the active context to be an Activity. The loading dialog
                // shown above is closed in onCardAttestationResult, and the third argument is
                // false here but true in startPayment.
                AttestationDialogs.attest2(SSMPOSApp.getActiveContext() as Activity, { success, code, message, detailList ->
                    onCardAttestationResult(success, code, message, detailList)
                }, false, !AppFeature.BackgroundAttestation.isSupported())
            } else {

                if (AppFeature.PreCheckReaderBattery.isSupported() && BaseDeviceManager.instance.isPaused && BaseDeviceManager.instance.batteryLevel != -1) {
                    val batteryDialog = createLowBatteryDialog("btnMoreOptionOnClicked2")

                    if (batteryDialog != null) {
                        batteryDialog.create().show()
                    } else {
                        val intent = Intent(SSMPOSApp.getActiveContext(), PaymentCardLevel2Activity::class.java)
                        intent.putExtra(
                            "Payment_Selection_Str_Payment_Method",
                            paymentMethod
                        )
                        // The cast holds because onCreate sets paymentModes from the ArrayList
                        // copy kept in the arguments.
                        intent.putExtra("Payment_Selection_Payment_Mode_List", paymentModes as ArrayList<PaymentModeVO>?)
                        startActivityForResult(intent, 5013)
                    }
                } else {
                    val intent = Intent(SSMPOSApp.getActiveContext(), PaymentCardLevel2Activity::class.java)
                    intent.putExtra(
                        "Payment_Selection_Str_Payment_Method",
                        paymentMethod
                    )

                    intent.putExtra("Payment_Selection_Payment_Mode_List", paymentModes as ArrayList<PaymentModeVO>?)
                    startActivityForResult(intent, 5013)
                }
            }
        }
    }

    /**
     * Continues the card branch of openPaymentSelection after attestation, using the same battery
     * check and level-2 screen as the non-card branch; on failure, only the loading dialog is
     * closed.
     */
    private fun onCardAttestationResult(success: Boolean, code: Int, message: String?, detailList: List<*>?) {
        LoadingViewDialog.dismiss()

        if (success) {
            if (AppFeature.PreCheckReaderBattery.isSupported() && BaseDeviceManager.instance.isPaused && BaseDeviceManager.instance.batteryLevel != -1) {
                // Uses the same caller string as the non-card branch, since both resume into the
                // level-2 screen.
                val batteryDialog = createLowBatteryDialog("btnMoreOptionOnClicked2")

                if (batteryDialog != null) {
                    batteryDialog.create().show()
                } else {
                    val intent = Intent(SSMPOSApp.getActiveContext(), PaymentCardLevel2Activity::class.java)
                    intent.putExtra(
                        "Payment_Selection_Str_Payment_Method",
                        paymentMethod
                    )
                    intent.putExtra("Payment_Selection_Payment_Mode_List", paymentModes as ArrayList<PaymentModeVO>?)
                    startActivityForResult(intent, 5013)
                }
            } else {
                val intent = Intent(SSMPOSApp.getActiveContext(), PaymentCardLevel2Activity::class.java)
                intent.putExtra(
                    "Payment_Selection_Str_Payment_Method",
                    paymentMethod
                )

                intent.putExtra("Payment_Selection_Payment_Mode_List", paymentModes as ArrayList<PaymentModeVO>?)
                startActivityForResult(intent, 5013)
            }
        }
    }
    //endregion

    //region cancelPayment
    private fun cancelPayment() {
        // Clearing isProcessing makes any later updateStatusPanel call take the hide branch, even
        // when asked to show.
        SessionState.getInstance().isProcessing = false

        updateStatusPanel(false)
    }
    //endregion

    //region startPayment
    private fun startPayment() {
        // Blocks card-type payments that neither Fast Tap nor a usable mPOS reader can serve, then
        // saves the selection and, for card and QR, attests before going on. Other types go
        // straight to the coupon screen.
        val isFastTap = UserSession.instance.isFastTapSupported

        // && binds tighter than ||, so the check fails when mPOS is unsupported, or when Bluetooth
        // is off and the device is unsupported. For example, with no Fast Tap, mPOS supported,
        // Bluetooth off and an unsupported device, it fails, while Bluetooth on passes.
        if (!isFastTap && (!UserSession.instance.isMposSupported ||
                        !BaseDeviceManager.instance.isBluetoothEnabled && !BaseDeviceManager.instance.isSupported)) {
            // QR payments skip the not-supported alert and continue even when the device check
            // fails.
            if (paymentMethod?.paymentMethodType != PaymentMethodType.PaymentMethodTypeQRPayment) {
                AlertDialogManager.show3(
                    SSMPOSApp.getActiveContext(),
                    { which, request ->
                        onNotSupportedDialogClick(which, request)
                    },
                    AlertDialogType.AlertDialogTypeSingleAction, 1032,
                    resources.getString(R.string.app_name),
                    resources.getString(R.string.ALERT_PAYMENT_ERROR_NOT_SUPPORTED),
                    resources.getString(R.string.ALERT_BTN_OK),
                    null
                )
                return
            }
        }

        // SessionState is reset before savePaymentInfo, so the new payment session written there
        // is not cleared.
        SessionState.resetFields()
        savePaymentInfo()

        when (paymentMethod?.paymentMethodType) {
            PaymentMethodType.PaymentMethodTypeCardPayment -> {
                LoadingViewDialog.show(SSMPOSApp.getActiveContext(), R.style.Animation_Fade_In)
                // The result goes to onStartPaymentCallback, which chooses between the reader
                // connection screen and the payment screen.
                AttestationDialogs.attest2(
                    SSMPOSApp.getActiveContext() as Activity,
                    { success, code, message, detailList ->
                        onStartPaymentCallback(success, code, message, detailList)
                    },
                    true,
                    !AppFeature.BackgroundAttestation.isSupported()
                )
            }
            PaymentMethodType.PaymentMethodTypeQRPayment -> {
                LoadingViewDialog.show(SSMPOSApp.getActiveContext(), R.style.Animation_Fade_In)
                AttestationDialogs.attest2(
                    SSMPOSApp.getActiveContext() as Activity,
                    { success, code, message, detailList ->
                        onQrPaymentCallback(success, code, message, detailList)
                    },
                    false,
                    !AppFeature.BackgroundAttestation.isSupported()
                )
            }
            else -> {
                // Types other than card and QR, such as Branelia, skip attestation and go straight
                // to the coupon screen.
                navigateTo(5041)
            }
        }
    }

    /**
     * After successful attestation, a state with isPaused false and Bluetooth on or a supported
     * device opens the reader connection screen (5036). Otherwise it opens the payment screen
     * (5016), after the low-battery dialog if that applies; on failure, only the loading dialog is
     * closed.
     */
    private fun onStartPaymentCallback(success: Boolean, code: Int, message: String?, detailList: List<*>?) {
        LoadingViewDialog.dismiss()

        if (success) {
            if (!BaseDeviceManager.instance.isPaused && (BaseDeviceManager.instance.isBluetoothEnabled || BaseDeviceManager.instance.isSupported)) {
                navigateTo(5036)
            } else {
                if (AppFeature.PreCheckReaderBattery.isSupported() && BaseDeviceManager.instance.isPaused && BaseDeviceManager.instance.batteryLevel != -1) {
                    val batteryDialog = createLowBatteryDialog("btnStartPaymentOnClicked")

                    if (batteryDialog != null) {
                        batteryDialog.create().show()
                    } else {
                        // A null builder means the battery is at 25 or above, so the payment
                        // screen opens with no warning.
                        navigateTo(5016)
                    }
                } else {
                    navigateTo(5016)
                }
            }
        }
    }

    /**
     * QR payments need only a successful attestation; navigateTo then picks the MMPQR or the plain
     * QR screen.
     */
    private fun onQrPaymentCallback(success: Boolean, code: Int, message: String?, detailList: List<*>?) {
        LoadingViewDialog.dismiss()

        if (success) {
            navigateTo(5037)
        }
    }

    /**
     * The alert is shown in every case, but a status is sent back to the third-party caller only
     * when a third-party request is pending.
     */
    private fun onNotSupportedDialogClick(which: Int, request: Int) {
        if (SessionState.getInstance().thirdPartyRequest != null) {
            ThirdPartyIntegrationManager.sendStatus("0", resources.getString(R.string.ALERT_PAYMENT_ERROR_NOT_SUPPORTED))
        }
    }
    //endregion

    //region lowBatteryDialog
    private fun onLowBatteryOkClick(caller: String, dialog: DialogInterface, which: Int) {
        // Dismissing first keeps the dialog from staying on top of the screen opened next. An
        // unknown caller string only closes the dialog.
        dialog.dismiss()

        when(caller) {
            "btnStartPaymentOnClicked" -> {
                // Resumes startPayment's flow at the payment screen, as if no warning had been
                // shown.
                navigateTo(5016)
            }
            "btnMoreOptionOnClicked" -> {
                // Repeats the QR type gathering from openPaymentSelection, so the level-3 screen
                // gets the same list whether or not the warning appeared.
                val qrTypeList = ArrayList<QRTypeVO>()
                paymentModes?.forEach {
                    val list = it.qrTypeList

                    if (list == null || list.isEmpty()) return@forEach

                    qrTypeList.addAll(list)
                }

                val intent = Intent(SSMPOSApp.getActiveContext(), PaymentCardLevel3Activity::class.java)
                intent.putExtra(
                    "Payment_Selection_Str_Payment_Method",
                    paymentMethod
                )
                intent.putExtra(
                    "QR_Payment_Selection_QR_Type_List",
                    qrTypeList
                )

                startActivityForResult(intent, 5013)
            }
            "btnMoreOptionOnClicked2" -> {
                // Resumes the level-2 flow for both the non-card branch and the card attestation
                // path, which share this caller string.
                val intent = Intent(SSMPOSApp.getActiveContext(), PaymentCardLevel2Activity::class.java)
                intent.putExtra(
                    "Payment_Selection_Str_Payment_Method",
                    paymentMethod
                )
                intent.putExtra("Payment_Selection_Payment_Mode_List", paymentModes as ArrayList<PaymentModeVO>?)
                startActivityForResult(intent, 5013)
            }
        }
    }

    /**
     * Handles the button of the below-10 dialog and resumes the same flows as onLowBatteryOkClick
     * for each caller string.
     */
    private fun onLowBatteryDismissClick(caller: String, dialog: DialogInterface, which: Int) {
        dialog.dismiss()

        when(caller) {
            "btnStartPaymentOnClicked" -> {
                navigateTo(5016)
            }
            "btnMoreOptionOnClicked" -> {
                val qrTypeList = ArrayList<QRTypeVO>()
                paymentModes?.forEach {
                    val list = it.qrTypeList

                    if (list == null || list.isEmpty()) return@forEach

                    qrTypeList.addAll(list)
                }

                val intent = Intent(SSMPOSApp.getActiveContext(), PaymentCardLevel3Activity::class.java)
                intent.putExtra(
                    "Payment_Selection_Str_Payment_Method",
                    paymentMethod
                )
                intent.putExtra(
                    "QR_Payment_Selection_QR_Type_List",
                    qrTypeList
                )

                startActivityForResult(intent, 5013)
            }
            "btnMoreOptionOnClicked2" -> {
                val intent = Intent(SSMPOSApp.getActiveContext(), PaymentCardLevel2Activity::class.java)
                intent.putExtra(
                    "Payment_Selection_Str_Payment_Method",
                    paymentMethod
                )
                intent.putExtra("Payment_Selection_Payment_Mode_List", paymentModes as ArrayList<PaymentModeVO>?)
                startActivityForResult(intent, 5013)
            }
        }
    }

    /**
     * Returns a builder, not a dialog, and only when a warning applies: below 10 uses the
     * low-battery theme and the dismiss handler, and 10 to 24 uses the normal theme and the OK
     * handler. Level 8 gives the first, 15 the second, and 30 returns null, so callers go on
     * directly.
     */
    fun createLowBatteryDialog(caller: String): AlertDialog.Builder? {
        val battery = BaseDeviceManager.instance.batteryLevel

        var builder: AlertDialog.Builder? = null
        if (battery < 10) {
            builder = AlertDialog.Builder(activity, R.style.AlertDialogThemeLowBattery)

            builder.setTitle(resources.getString(R.string.ALERT_READER_LOW_BATTERY_TITLE_1))
            // The level is passed as a format argument, so the message string needs a matching
            // placeholder.
            builder.setMessage(resources.getString(R.string.ALERT_READER_LOW_BATTERY_MSG_1, battery))
                .setCancelable(false)
                .setPositiveButton(
                    resources.getString(R.string.ALERT_BTN_DISMISS)
                ) { dialog, which ->
                    onLowBatteryDismissClick(caller, dialog, which)
                }
        } else if (battery in 10..24) {
            // Both ranges show the ALERT_BTN_DISMISS label, but this one routes to
            // onLowBatteryOkClick.
            builder = AlertDialog.Builder(activity, R.style.AlertDialogTheme)

            builder.setTitle(resources.getString(R.string.ALERT_READER_LOW_BATTERY_TITLE_1))
            builder.setMessage(resources.getString(R.string.ALERT_READER_LOW_BATTERY_MSG_2, battery))
                .setCancelable(false)
                .setPositiveButton(
                    resources.getString(R.string.ALERT_BTN_DISMISS)
                ) { dialog, which -> onLowBatteryOkClick(caller, dialog, which) }
        }

        return builder
    }
    //endregion

    fun navigateTo(msg: Int) {
        // Each code opens one screen, and any other code does nothing. Codes 5041 and 5036 start
        // through the fragment with startActivityForResult, so their results reach
        // onActivityResult. Codes 5016, 5037 and 5039 start from the active context and return
        // nothing here.
        when (msg) {
            5016 -> {
                val intent = Intent(SSMPOSApp.getActiveContext(), PaymentMainActivity::class.java)
                SSMPOSApp.getActiveContext().startActivity(intent)
            }
            5041 -> {
                val intent = Intent(SSMPOSApp.getActiveContext(), BraneliaCouponActivity::class.java)
                intent.putExtra(
                    "Branelia_Activity_Type",
                    BraneliaCouponActivity.ActivityType.FragmentBraneliaCashCoupon
                )

                // The coupon screen is opened in cash-coupon mode, with 5041 as its request code.
                startActivityForResult(intent, 5041)
            }
            5036 -> {
                val readerIntent = Intent(SSMPOSApp.getActiveContext(), ConnectBluetoothActivity::class.java)
                readerIntent.putExtra(
                    "Settings_Menu_Activity_State",
                    SettingsMenuActivity.SettingsMenuState.SettingsMenuReader
                )
                // The reader connection screen opens on its reader settings state with its
                // notification turned off; its result comes back as request code 5036.
                readerIntent.putExtra("Connect_Bluetooth_Is_Show_Notification", false)
                startActivityForResult(readerIntent, 5036)
            }
            5037 -> {
                // The MMPQR feature flag picks the QR payment screen, matching the QR branch in
                // openPaymentSelection.
                val intent = if (AppFeature.MMPQR.isSupported()) {
                    Intent(SSMPOSApp.getActiveContext(), MMPQRPaymentActivity::class.java)
                } else {
                    Intent(SSMPOSApp.getActiveContext(), QRPaymentActivity::class.java)
                }

                SSMPOSApp.getActiveContext().startActivity(intent)
            }
            5039 -> {
                val intent = Intent(SSMPOSApp.getActiveContext(), QRMainActivity::class.java)
                SSMPOSApp.getActiveContext().startActivity(intent)
            }
        }
    }

    /**
     * Routes by the result code the child screen set, not by the request code. 5001 and 5039 are
     * passed to navigateTo, and 5036 opens the payment screen only if isPaused is true. Other
     * codes, including cancellation, do nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (resultCode) {
            5001, 5039 -> {
                navigateTo(resultCode)
            }
            5036 -> {
                if (BaseDeviceManager.instance.isPaused) {
                    navigateTo(5016)
                }
            }
        }
    }

    // Extending the outline below the view rounds only the top corners.
    private class RoundedOutlineProvider(private val radius: Float) : ViewOutlineProvider() {
        override fun getOutline(view: View?, outline: Outline?) {
            // For example, with a 100-pixel-high view and radius 20, the rectangle runs from 0 to
            // 120, so its lower rounded corners fall outside the view. The view must not be null,
            // because of the !! operator.
            outline?.setRoundRect(0, 0, view!!.width, (view.height.toFloat() + radius).toInt(), radius)
        }
    }

    /**
     * A 20-pixel radius is applied to the logo; clipToOutline makes the image follow the outline
     * and not just its shadow.
     */
    fun applyRoundedOutline() {
        logoImage?.outlineProvider = RoundedOutlineProvider(20f)
        logoImage?.clipToOutline = true
    }

    fun refreshCardImage() {
        // Setting a null bitmap clears the logo image.
        logoImage?.setImageBitmap(UserSession.instance.shopLogo)
    }

    //region Update Payment Session
    private fun savePaymentInfo() {
        // Copies the selected method into a new PaymentSelection for the session, and mirrors its
        // type and reference into PaymentState, so later screens read both from these singletons.
        SessionState.getInstance().paymentSession = PaymentSelection(paymentMethod)

        PaymentState.instance.paymentMethod = paymentMethod?.paymentMethodType
        PaymentState.instance.requestId = paymentMethod?.reference
    }
    //endregion

    fun showReaderNotConnected() {
        // Shows the reader row in its not-connected state and resets the icon's filter, background
        // and padding, which the connecting state changes.
        connectingLayout?.visibility = View.VISIBLE
        readerIcon?.setImageDrawable(ContextCompat.getDrawable(SSMPOSApp.getActiveContext(), 2131231056))
        readerIcon?.setColorFilter(null)
        readerIcon?.background = null
        readerIcon?.setPadding(15,15,15,15)

        // The pay button now reads as a connect action, and a ReaderConnected status sets it back
        // to the charge label.
        readerStatusText?.text = activity?.resources?.getString(R.string.CARD_LBL_READER_NOT_CONNECTED)
        payButton?.text = activity?.resources?.getString(R.string.CARD_LBL_CONNECT_READER)
    }

    /**
     * The refund row appears only when the caller asks for it, the UnmatchedRefund feature is on,
     * unmatched refunds are enabled in the configuration and the reader prompt is not disabled; in
     * every other case it is hidden.
     */
    fun updateRefundVisibility(visible: Boolean) {
        if (visible && AppFeature.UnmatchedRefund.isSupported()) {
            val appInitializer = AppInitializer

            if (appInitializer.configuration2.isUnmatchedRefundEnabled && !appInitializer.configuration2.isReaderPromptDisabled) {
                refundLayout?.visibility = View.VISIBLE
            } else {
                refundLayout?.visibility = View.GONE
            }
        } else {
            refundLayout?.visibility = View.GONE
        }
    }

    /**
     * Acts only for card payments. It shows the panel when asked to, isProcessing is set and the
     * reader prompt is enabled, and otherwise hides it. With ReaderCardState on, the reader row is
     * shown instead of the panel, except when hiding while isPaused is true.
     */
    fun updateStatusPanel(isVisible: Boolean) {
        if (paymentMethod?.paymentMethodType == PaymentMethodType.PaymentMethodTypeCardPayment) {
            if (isVisible && SessionState.getInstance().isProcessing && !AppInitializer.configuration2.isReaderPromptDisabled) {
                // The fade runs only when the panel is not yet visible, so repeated calls do not
                // restart the animation.
                if (statusPanel?.visibility != View.VISIBLE) {
                    statusPanel?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in_anim_slow))
                }

                if (LayoutFeature.ReaderCardState.isSupported()) {
                    showReaderNotConnected()
                } else {
                    statusPanel?.visibility = View.VISIBLE
                    // While the panel is up, both buttons ignore taps, and the hide branch
                    // restores them.
                    payButton?.isClickable = false
                    moreOptionButton?.isClickable = false
                }
            } else {
                if (BaseDeviceManager.instance.isPaused) {
                    // With isPaused true, the processing flag is also cleared, so a later show
                    // request stays hidden until onResume sets it again.
                    SessionState.getInstance().isProcessing = false
                }

                // The fade-out runs only when the panel is not already gone.
                if (!(statusPanel?.visibility == View.GONE)) {
                    statusPanel?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out_anim_slow))
                }

                if (LayoutFeature.ReaderCardState.isSupported() && !BaseDeviceManager.instance.isPaused) {
                    showReaderNotConnected()
                } else {
                    statusPanel?.visibility = View.GONE
                    payButton?.isClickable = true
                    moreOptionButton?.isClickable = true
                }
            }
        }
    }

    /**
     * The generic panel and refund updates run first, and each payment type then overrides the
     * refund row. The title and divider follow, and the button listeners are set again each time,
     * replacing the previous ones.
     */
    fun refreshPaymentView() {
        updateStatusPanel(!BaseDeviceManager.instance.isPaused)
        updateRefundVisibility((paymentModes?.size ?: 0) > 1)

        when (paymentMethod?.paymentMethodType) {
            PaymentMethodType.PaymentMethodTypeBraneliaPayment -> {
                // Branelia gets a fixed logo and a subtitle label built from its reference and
                // mode value.
                logoImage?.setImageResource(2131231118)

                subtitleText?.text = SSMPOSApp.getPaymentTypeLabel(paymentMethod?.reference ?: "", paymentMethod?.paymentModeType?.modeValue ?: "")

                // Branelia always shows the refund row, whatever the mode count.
                updateRefundVisibility(true)
            }
            PaymentMethodType.PaymentMethodTypeCardPayment -> {
                // The reader type is read through the printerInfo property and compared with the
                // NFC handler type.
                val isNfcReader = BaseDeviceManager.instance.printerInfo == ReaderHandlerType.ReaderHandlerTypeNFCReader
                var supportedPayments = paymentModes

                //Keeping only the payment modes listed below when the NFC reader is used
                if (isNfcReader) {
                    // Only the four listed card mode values are kept: for example, three modes of
                    // which one is listed filter down to one, so the refund row stays hidden.
                    supportedPayments = paymentModes?.filter { mode ->
                        mode.paymentModeValue in listOf(
                            PaymentModeType.PaymentModeTypeCardOneTimePayment.modeValue,
                            PaymentModeType.PaymentModeTypeCardRefundPayment.modeValue,
                            PaymentModeType.PaymentModeTypeCardCashOut.modeValue,
                            PaymentModeType.PaymentModeTypeCardInstallmentPayment.modeValue
                        )
                    }
                }

                //Update shop image
                if (UserSession.instance.shopLogo != null) {
                    // A null shop logo leaves the layout's default image in place.
                    logoImage?.setImageBitmap(UserSession.instance.shopLogo)
                }

                subtitleText?.text = SSMPOSApp.getPaymentTypeLabel(paymentMethod?.reference ?: "", paymentMethod?.paymentModeType?.modeValue ?: "")
                if (LayoutFeature.ReaderCardState.isSupported()) {
                    val userSession = UserSession.instance
                    val showTutorial = userSession.shouldShowTutorial("TUTORIAL_LANDING_BTN_START_PAYMENT")

                    // With no pending tutorial for the start-payment button and isPaused false,
                    // the refund row is hidden whatever the mode count is.
                    if (!showTutorial && !BaseDeviceManager.instance.isPaused) {
                        updateRefundVisibility(false)
                    } else {
                        updateRefundVisibility((supportedPayments?.size ?: 0) > 1)
                    }
                } else {
                    updateRefundVisibility((supportedPayments?.size ?: 0) > 1)
                }
                applyRoundedOutline()
            }
            PaymentMethodType.PaymentMethodTypeQRPayment -> {
                logoImage?.setImageResource(2131231111)
                // The subtitle format takes the mode value and the QR type of the selected method.
                subtitleText?.text = resources.getString(R.string.QR_PAYMENT_PAYMENT_MODE_QR_TYPE, paymentMethod?.paymentModeType?.modeValue, paymentMethod?.qrType?.qrType)

                if (AppFeature.QRCheckStatus.isSupported()) {
                    // Only the first mode's QR types are counted. With one QR type, the row stays
                    // hidden when QRCheckStatus is on (size > 1) and shows when it is off (size >
                    // 0).
                    val size = paymentModes?.get(0)?.qrTypeList?.size ?: 0
                    updateRefundVisibility(size > 1)
                } else {
                    val size = paymentModes?.get(0)?.qrTypeList?.size ?: 0
                    updateRefundVisibility(size > 0)
                }

                applyRoundedOutline()
            }
            null -> {}
        }

        // The title is built from the reference and the type name, while the subtitles above use
        // the mode value.
        titleText?.text = SSMPOSApp.getPaymentTypeLabel(paymentMethod?.reference ?: "", paymentMethod?.paymentMethodType?.typeName ?: "")

        if (LayoutFeature.PaymentFragmentDivider.isSupported()) {
            dividerView?.visibility = View.VISIBLE
        } else {
            dividerView?.visibility = View.GONE
        }

        // The three actions are: more options opens the selection screens, the primary button
        // cancels the in-progress state, and pay saves the selection, then starts the payment.
        moreOptionButton?.setOnSafeClickListener { openPaymentSelection() }
        primaryButton?.setOnSafeClickListener { cancelPayment() }
        payButton?.setOnSafeClickListener {
            savePaymentInfo()
            startPayment()
        }
    }

    /**
     * Looks up each view once. The pay button is found as a plain View and cast, so an id bound to
     * a non-MaterialButton view would throw here.
     */
    fun bindViews(view: View?) {
        logoImage = view?.findViewById<ImageView>(ViewIds.paymentLogo)
        statusPanel = view?.findViewById<LinearLayout>(ViewIds.statusPanel)
        primaryButton = view?.findViewById<MaterialButton>(ViewIds.primaryButton)
        titleText = view?.findViewById<TextView>(ViewIds.titleText)
        subtitleText = view?.findViewById<TextView>(ViewIds.subtitleText)
        payButton = view?.findViewById<View>(ViewIds.payButton) as MaterialButton?
        refundLayout = view?.findViewById<LinearLayout>(ViewIds.refundLayout)
        connectingLayout = view?.findViewById<LinearLayout>(ViewIds.connectingLayout)
        readerIcon = view?.findViewById<ImageView>(ViewIds.readerIcon)
        readerStatusText = view?.findViewById<TextView>(ViewIds.readerStatusText)
        dividerView = view?.findViewById<View>(ViewIds.divider)
        moreOptionButton = view?.findViewById<Button>(ViewIds.moreOptionButton)
    }

    /**
     * The only place that sets paymentMethod and paymentModes before the fragment is attached.
     */
    companion object {
        // Creates the fragment for the given payment method and its payment modes.
        fun newInstance(ssMPOSPaymentMethod: PaymentSelection, paymentModes: List<PaymentModeVO>?): PaymentFragment {
            // The fields are set right after construction, before onCreate and onCreateView read
            // them, and kept in the arguments, from which onCreate reads them back.
            return PaymentFragment().apply {
                // Setting the fields directly makes them available at once; onCreate then replaces
                // them with the values read back from the arguments.
                this.paymentMethod = ssMPOSPaymentMethod
                this.paymentModes = paymentModes
                arguments = Bundle().apply {
                    putSerializable("paymentMethod", ssMPOSPaymentMethod)
                    // The modes are copied into an ArrayList, a Serializable type, which onCreate
                    // and the later ArrayList casts depend on; a null list stays null.
                    putSerializable("paymentModes", paymentModes?.let { ArrayList(it) })
                }
            }
        }
    }
}
