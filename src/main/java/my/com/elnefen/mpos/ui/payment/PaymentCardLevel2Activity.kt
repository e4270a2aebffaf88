/*
 * Shows a second payment selection screen: one list of payment modes for the chosen payment
 * method, and an optional "More options" list, then routes a tap to the next screen. onCreate
 * reads the selection and the mode list from the intent extras, or from SessionState when a
 * third-party request is active, and setupViews builds both lists through buildPaymentRows and
 * buildMoreOptions. A tap writes the chosen mode or option into selectionData. It copies the
 * selection into SessionState and PaymentState through prepareThirdPartyRequest and then opens a
 * screen by a numeric code through openScreen. Results from child screens come back through
 * onActivityResult, which also routes through openScreen. The refund reference number comes back
 * through onReferenceNoEntered, which looks up the transaction before opening the payment main
 * screen.
 */
package my.com.elnefen.mpos.ui.payment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.baiduri.tap2pay.R
import app.config2.UserSession
import cardreader.BaseDeviceManager
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import error.ReaderException
import app.pelrefen.setOnSafeClickListener
import app.loadingview.LoadingViewDialog
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.MoreOptionType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentMethodType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentModeType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import my.com.elnefen.SSMobileThirdPartyEngine.shared.ThirdPartyEnum
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums.AppFeature
import my.com.elnefen.mpos.common.Enums.RecyclerViewSelectionRowButton
import my.com.elnefen.mpos.model.vo.PaymentModeVO
import my.com.elnefen.mpos.model.vo.PaymentSelectionMoreOptionVO
import my.com.elnefen.mpos.model.vo.PaymentSelectionRowModelVO
import my.com.elnefen.mpos.model.vo.QRTypeVO
import my.com.elnefen.mpos.model.vo.TransactionStatusVO
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity
import my.com.elnefen.mpos.ui.bluetooth.ConnectBluetoothActivity
import my.com.elnefen.mpos.ui.login.LoginActivity
import my.com.elnefen.mpos.ui.payment.qr.PaymentCardLevel3Activity
import my.com.elnefen.mpos.ui.qr.QRMainActivity
import my.com.elnefen.mpos.ui.settings.SettingsMenuActivity
import my.com.elnefen.mpos.ui.branelia.BraneliaCouponActivity
import app.navigation.ThirdPartyIntegrationManager
import app.navigation.ViewControlManager
import payment.ReaderHandlerType
import app.payment.EnterReferenceNoFragment
import app.setup.PaymentSelection
import app.auth2.ServiceErrorHandler
import app.auth2.SessionState
import app.auth2.PaymentController
import app.attestation.PaymentState

/**
 * Implements ReferenceNoListener so that the refund reference dialog opened by code 5046 reports
 * the entered number back to this activity.
 */
class PaymentCardLevel2Activity : MPOSAppBaseActivity(), EnterReferenceNoFragment.ReferenceNoListener {

    /**
     * The view, adapter and layout manager fields are set once in setupViews and are not replaced
     * afterwards.
     */
    private var recyclerView: RecyclerView? = null
    private var adapter: RecyclerView.Adapter<*>? = null
    private var qrAdapter: RecyclerView.Adapter<*>? = null
    private var qrRecyclerView: RecyclerView? = null
    private var layoutManager: RecyclerView.LayoutManager? = null
    private var qrLayoutManager: RecyclerView.LayoutManager? = null

    /**
     * Set in readIntentExtras. It is narrowed to four modes for the NFC reader, and replaced by
     * the session's list when a third-party request is active. It stays null if no list arrives,
     * which leaves the main list empty apart from the cash coupon row.
     */
    private var paymentModeList: List<PaymentModeVO>? = null
    /**
     * Filled by setQrTypes on each payment mode tap and handed to the QR type screen by code 5038.
     * It is null until a mode is tapped or when the mode has no QR types.
     */
    private var qrTypeList: List<QRTypeVO>? = null
    /**
     * The selection being built. Taps change its reference, mode type and more-option type. When
     * it is null, the safe calls skip each write, but setupViews asserts its payment method type
     * is non-null.
     */
    private var selectionData: PaymentSelection? = null


    //===================================================
    // Activity Life Cycle Routing
    //===================================================
    /**
     * This method is called when Android Operating System attempts to create an instance of this Activity.
     * This event will also be called when the App is restored from forced termination and screen rotate.
     * This method only initialise the UI component and prepare the object for the next event insertion which is
     * onStart(), onResume(), etc.
     * @params: Bundle Object
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_payment_selection)
        // With a third-party request the left button is BACK, because navigateBack then reports a
        // cancellation to the caller instead of leaving the screen.
        if(SessionState.getInstance().thirdPartyRequest != null) {
            setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.BACK)
        } else {
            setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.CANCEL)
        }

        // readIntentExtras fills selectionData and paymentModeList. The row builders and the
        // header title in setupViews read both of them.
        readIntentExtras()
        setupViews() //must be after readIntentExtras()
    }

    /**
     * This method is called when Activity is about to be moved to background.
     * This event in foreground - onResume() -> onPause() -> onStop()
     * This event in background - onRestart() -> onResume() -> onPause() -> onStop()
     * The example causes of this state is when user receive phone call.
     */
    override fun onPause() {
        super.onPause()

        // Clearing backgrounded first lets the guard in handleGoingToBackground pass, so every
        // pause not marked as finishing runs the base going-to-background handling and leaves
        // backgrounded true. finishing is then reset, so a finishing flag skips only this one
        // pause.
        backgrounded = false
        if(!finishing) {
            handleGoingToBackground()
        }
        finishing = false
    }

    /**
     * This method is called when Activity will return back from background. This happened after onPause().
     * Same event will be triggered when Activity run for first time and becomes active.
     */
    override fun onResume() {
        super.onResume()

        // Runs only after a pause has set backgrounded. handleReturnFromBackground clears it
        // again, so it runs once per pause.
        if(backgrounded) {
            handleReturnFromBackground()
        }
    }

    override fun navigateBack() {
        // With an active third party request, report the cancellation to the caller instead of navigating back
        if (SessionState.getInstance().thirdPartyRequest != null) {
            val cancelMessage = resources.getString(R.string.ALERT_THIRD_PARTY_APP_STATUS_MESSAGE_CANCELLED)
            ThirdPartyIntegrationManager.sendStatus("0", cancelMessage)
        } else {
            super.navigateBack()
        }
    }

    /**
     * Ignores colorType and always passes white to the base implementation.
     */
    override fun setStatusBarColor2(colorType: Int) {
        super.setStatusBarColor2(R.color.colorWhite)
    }


    //===================================================
    // Private Methods
    //===================================================
    private fun buildPaymentRows(): Array<PaymentSelectionRowModelVO> {
        val rowList: ArrayList<PaymentSelectionRowModelVO> = ArrayList()
        var rowModel: PaymentSelectionRowModelVO
        var iconSrc = 0
        // A local that shadows the qrTypeList field. Nothing here changes the field.
        var qrTypeList: List<QRTypeVO>?
        var paymentModeId: String?

        if(paymentModeList != null) {
            if(selectionData?.paymentMethodType?.typeName != PaymentMethodType.PaymentMethodTypeBraneliaPayment.typeName) {
                for (paymentModeVO in paymentModeList!!) {
                    // Backward compatibility: fall back to the payment mode id of the first QR type
                    if (!paymentModeVO.paymentModeId.isNullOrEmpty()) {
                        paymentModeId = paymentModeVO.paymentModeId
                    } else {
                        qrTypeList = paymentModeVO.qrTypeList
                        paymentModeId = if ((qrTypeList?.size ?: 0) > 0) {
                            qrTypeList?.get(0)?.paymentModeId
                        } else {
                            ""
                        }
                    }
                    // The type comes from the derived id. Example: a mode with no id whose first
                    // QR type has an id is typed by that QR type's id. A mode with no id and no QR
                    // types is looked up with an empty string.
                    val paymentModeType = PaymentModeType.fromModeId(paymentModeId)

                    when (paymentModeType) {
                        PaymentModeType.PaymentModeTypeCardOneTimePayment -> iconSrc =
                            2131230986

                        PaymentModeType.PaymentModeTypeQROneTimePayment -> iconSrc =
                            2131231011

                        PaymentModeType.PaymentModeTypeCardInstallmentPayment -> iconSrc =
                            2131230961

                        PaymentModeType.PaymentModeTypeCardRecurringPayment -> iconSrc =
                            2131231060

                        PaymentModeType.PaymentModeTypeCardRefundPayment -> iconSrc =
                            2131231063

                        PaymentModeType.PaymentModeTypeCardCashOut -> iconSrc =
                            2131230920

                        PaymentModeType.PaymentModeTypeCardQuickChip -> iconSrc =
                            2131231055

                        PaymentModeType.PaymentModeTypeCardVoidPayment -> iconSrc =
                            2131231085

                        else -> iconSrc = 0
                    }
                    // Recurring payment is only listed when the user has tags
                    if ((PaymentModeType.fromModeId(paymentModeVO.paymentModeId) == PaymentModeType.PaymentModeTypeCardRecurringPayment) && UserSession.getInstance().userTags == null) {
                        // This test reads the mode's own paymentModeId, not the fallback id
                        // derived above.
                        continue
                    }
                    // The label uses the mode's id and value. When the id is missing,
                    // selectionData's reference is used instead, and when the value is missing,
                    // the selection's mode value is used. Each fallback is asserted non-null, so
                    // it must be set in that case.
                    rowModel = PaymentSelectionRowModelVO(
                        true, RecyclerViewSelectionRowButton.RightArrowButton,
                        paymentModeVO, SSMPOSApp.getPaymentTypeLabel(
                            paymentModeVO.paymentModeId ?: selectionData?.reference!!,
                            paymentModeVO.paymentModeValue ?: selectionData?.paymentModeType?.modeValue!!
                        ), null, iconSrc, false
                    )
                    rowList.add(rowModel)
                }
            }
        }

        // Branelia 'Cash Coupon' is offered as a payment option in an open session
        // for payment methods other than card and QR payment.
        if(UserSession.getInstance().isOpenSession && selectionData?.paymentMethodType?.typeName != PaymentMethodType.PaymentMethodTypeCardPayment.typeName && selectionData?.paymentMethodType?.typeName != PaymentMethodType.PaymentMethodTypeQRPayment.typeName) {
            // Worked cases: in an open session, a QR or card method gets no coupon row. A Branelia
            // method gets only this row, because its mode rows are skipped above. A null
            // selectionData also gets the row, because its null type name matches neither card nor
            // QR.
            val paymentModeVO = PaymentModeVO()

            // "Cash Coupon"
            val paymentModeType = PaymentModeType.PaymentModeTypeBraneliaCashCoupon
            paymentModeVO.paymentModeValue = paymentModeType.modeValue
            paymentModeVO.paymentModeId = paymentModeType.modeId
            iconSrc = 2131230987

            val rowModel = PaymentSelectionRowModelVO(
                true, RecyclerViewSelectionRowButton.RightArrowButton,
                paymentModeVO, paymentModeVO.paymentModeValue, null, iconSrc, false
            )
            rowList.add(rowModel)
        }

        // Order follows paymentModeList, with the coupon row last.
        return rowList.toTypedArray()
    }

    /**
     * Builds the "More options" rows and also changes view visibility, so it needs the layout from
     * setContentView. For QR payment, Refund is listed only when paired, and Check Status only
     * when MMPQR is not supported. For Branelia payment, only the membership registration row is
     * listed.
     */
    private fun buildMoreOptions(): Array<PaymentSelectionMoreOptionVO> {
        // Worked cases for QR: paired with MMPQR unsupported gives Refund then Check Status.
        // Unpaired with MMPQR supported gives no rows, so the section is hidden at the end even
        // though the list view was made visible.
        val rowList: ArrayList<PaymentSelectionMoreOptionVO> = ArrayList()
        if (selectionData?.paymentMethodType?.typeName == PaymentMethodType.PaymentMethodTypeQRPayment.typeName) {
            val qrMoreOptionList = findViewById<RecyclerView>(R.id.payment_recyclerviewQR)
            // Only the list is shown here. Whether the whole section is visible is decided after
            // all rows are collected.
            qrMoreOptionList.visibility = View.VISIBLE
            if(UserSession.getInstance().isPaired) {
                val qrMoreOption = MoreOptionType.QRRefund
                val qrMoreOption2 = PaymentSelectionMoreOptionVO(
                    true, RecyclerViewSelectionRowButton.RightArrowButton,
                    qrMoreOption, qrMoreOption.optionName, null, 2131231063, false
                )
                rowList.add(qrMoreOption2)
            }
            if(!AppFeature.MMPQR.isSupported) {
                val qrMoreOption = MoreOptionType.QRCheckStatus
                val qrMoreOption2 = PaymentSelectionMoreOptionVO(
                    true, RecyclerViewSelectionRowButton.RightArrowButton,
                    qrMoreOption, qrMoreOption.optionName, null, 2131230921, false
                )
                rowList.add(qrMoreOption2)
            }
        }
        else {
            if(selectionData?.paymentMethodType?.typeName == PaymentMethodType.PaymentMethodTypeBraneliaPayment.typeName) {
                val qrMoreOptionLabel = findViewById<LinearLayout>(R.id.qr_more_option_layout)
                qrMoreOptionLabel.visibility = View.VISIBLE
                val qrMoreOptionList = findViewById<RecyclerView>(R.id.payment_recyclerviewQR)
                qrMoreOptionList.visibility = View.VISIBLE
                val moreOptionLabel = findViewById<TextView>(R.id.qr_more_option_label)
                // For Branelia, the section title is replaced with the registration title. The
                // row's option type is BraneliaMembership, which onMoreOptionChosen routes to the
                // membership screen.
                moreOptionLabel.text = getString(R.string.BRANELIA_REGISTRATION_MODE_TITLE)
                val paymentModeVO = PaymentModeVO()
                paymentModeVO.paymentModeValue = PaymentModeType.PaymentModeTypeBraneliaMemberRegistration.modeValue
                paymentModeVO.paymentModeId = PaymentModeType.PaymentModeTypeBraneliaMemberRegistration.modeId
                val qrMoreOption2 = PaymentSelectionMoreOptionVO(
                    true, RecyclerViewSelectionRowButton.RightArrowButton,
                    MoreOptionType.BraneliaMembership, paymentModeVO.paymentModeValue, null, 2131230987, false
                )
                rowList.add(qrMoreOption2)
            }
        }

        // Hide the "More options" section if there are no options at all
        if(rowList.size > 0) {
            // The section layout is set again here, which overrides the earlier visibility change
            // in the Branelia branch whenever the list is empty.
            findViewById<LinearLayout>(R.id.qr_more_option_layout).visibility = View.VISIBLE
        }
        else {
            findViewById<LinearLayout>(R.id.qr_more_option_layout).visibility = View.GONE
        }

        return rowList.toTypedArray()
    }

    private fun readIntentExtras() {
        // Both extras are read by key and cast. A missing extra or missing extras bundle leaves
        // the field null.
        var intent = intent.extras
        selectionData = intent?.get("Payment_Selection_Str_Payment_Method") as PaymentSelection?

        intent = this.intent.extras
        paymentModeList = intent?.get("Payment_Selection_Payment_Mode_List") as List<PaymentModeVO>?

        // For the NFC Reader, only one-time, refund, cash out and installment payment modes are kept.
        val reader = BaseDeviceManager.getInstance().printerInfo
        // The filter compares mode values, not ids, and a null list stays null.
        if (reader == ReaderHandlerType.ReaderHandlerTypeNFCReader) {
            paymentModeList = paymentModeList
                ?.filter { it.paymentModeValue == PaymentModeType.PaymentModeTypeCardOneTimePayment.modeValue || it.paymentModeValue == PaymentModeType.PaymentModeTypeCardRefundPayment.modeValue || it.paymentModeValue == PaymentModeType.PaymentModeTypeCardCashOut.modeValue || it.paymentModeValue == PaymentModeType.PaymentModeTypeCardInstallmentPayment.modeValue }
        }

        // This override runs after the NFC filter, so the session's mode list is used as it
        // stands, unfiltered.
        if(SessionState.getInstance().thirdPartyRequest != null) {
            paymentModeList = SessionState.getInstance().paymentModes

            selectionData = SessionState.getInstance().paymentSession
        }
    }

    /**
     * Both row builders run here, and buildMoreOptions also toggles section visibility, so this
     * must run after setContentView.
     */
    private fun setupViews() {
        // Main Payment Modes Rows
        adapter = PaymentModeAdapter(buildPaymentRows())
        layoutManager = LinearLayoutManager(this)
        recyclerView = findViewById<RecyclerView>(R.id.payment_recyclerview).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = this@PaymentCardLevel2Activity.layoutManager

            // specify the adapter
            adapter = this@PaymentCardLevel2Activity.adapter
        }

        // More Options rows
        qrAdapter = MoreOptionAdapter(buildMoreOptions())
        qrLayoutManager = LinearLayoutManager(this)
        qrRecyclerView = findViewById<RecyclerView>(R.id.payment_recyclerviewQR).apply {
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = this@PaymentCardLevel2Activity.qrLayoutManager

            // specify the adapter
            adapter = this@PaymentCardLevel2Activity.qrAdapter
        }

        val transactionMode = findViewById<TextView>(R.id.transaction_mode_title)
        // This label asserts that the payment method type is non-null. For card and QR payment it
        // is overwritten just below. A Branelia payment keeps it and only gets a header icon.
        transactionMode.text = SSMPOSApp.getPaymentTypeLabel(selectionData?.reference ?: "", selectionData?.paymentMethodType?.typeName!!)

        if(selectionData?.paymentMethodType == PaymentMethodType.PaymentMethodTypeCardPayment) {
            findViewById<TextView>(R.id.transaction_mode_title).text = resources.getString(R.string.CARD_LBL_CARD_PAYMENT)
            // The shop logo replaces the header icon only when present; otherwise the layout's own
            // icon stays.
            if (UserSession.getInstance().shopLogo != null) findViewById<ImageView>(R.id.header_icon).setImageBitmap(UserSession.getInstance().shopLogo)
        } else if(selectionData?.paymentMethodType == PaymentMethodType.PaymentMethodTypeQRPayment) {
            findViewById<TextView>(R.id.transaction_mode_title).text = resources.getString(R.string.CARD_LBL_QR_PAYMENT)
            findViewById<ImageView>(R.id.header_icon).setImageResource(2131231111)
        } else if(selectionData?.paymentMethodType == PaymentMethodType.PaymentMethodTypeBraneliaPayment) {
            findViewById<ImageView>(R.id.header_icon).setImageResource(2131231118)
        }

    }

    /**
     * The chosen mode's id becomes both the selection's reference and, through fromModeId, its
     * mode type. The session copy and the QR types are updated before routing, because the next
     * screens read them.
     */
    private fun onPaymentModeChosen(paymentModeVO: PaymentModeVO?) {

        selectionData?.reference = paymentModeVO?.paymentModeId
        selectionData?.paymentModeType = PaymentModeType.fromModeId(paymentModeVO?.paymentModeId)

        prepareThirdPartyRequest()

        setQrTypes(paymentModeVO)

        when {
            selectionData?.paymentMethodType == PaymentMethodType.PaymentMethodTypeCardPayment -> {

                // If the reader is not paused, the reader connection screen opens first, and
                // onActivityResult continues with the same branching once it returns with the
                // reader paused.
                if (!BaseDeviceManager.getInstance().isPaused) {
                    openScreen(5036)
                } else {

                    // Refund goes to the payment main screen when admin-login refunds are
                    // supported, or otherwise to the level 2 login. Refund does not reset the
                    // session fields, while void and the other modes do.
                    if (selectionData?.paymentModeType == PaymentModeType.PaymentModeTypeCardRefundPayment) {

                        if (AppFeature.RefundWithLoginAdmin.isSupported) {
                            openScreen(5016)
                        } else {
                            openScreen(5001)
                        }
                    } else if (selectionData?.paymentModeType == PaymentModeType.PaymentModeTypeCardVoidPayment) {
                        SessionState.resetFields()
                        openScreen(5017)
                    } else {
                        SessionState.resetFields()
                        openScreen(5016)
                    }
                }
            }
            // The QR type screen receives qrTypeList, which setQrTypes has just set from this
            // mode.
            selectionData?.paymentMethodType == PaymentMethodType.PaymentMethodTypeQRPayment -> openScreen(5038)

            selectionData?.paymentMethodType == PaymentMethodType.PaymentMethodTypeBraneliaPayment -> {
                // Compared by mode value. Any other Branelia mode opens the cash coupon screen.
                if(selectionData?.paymentModeType?.modeValue == PaymentModeType.PaymentModeTypeBraneliaMemberRegistration.modeValue) {
                    openScreen(5040)
                }
                else {
                    openScreen(5041)
                }
            }
        }
    }

    /**
     * Options other than the three listed do nothing.
     */
    private fun onMoreOptionChosen(moreOptionType: MoreOptionType) {

        when(moreOptionType) {

            MoreOptionType.QRRefund -> {

                // Unlike the QR options, the Branelia option below does not call
                // prepareThirdPartyRequest, so the session copy of the selection is not refreshed
                // for it.
                selectionData?.moreOptionType = moreOptionType

                prepareThirdPartyRequest()

                // The level 2 login opens before a QR refund, and its result is routed by
                // onActivityResult.
                openScreen(5001)
            }

            MoreOptionType.QRCheckStatus -> {
                // The session's mode type is left as it was, so the third-party action set in
                // prepareThirdPartyRequest follows the earlier mode type.
                selectionData?.moreOptionType = MoreOptionType.QRCheckStatus

                prepareThirdPartyRequest()

                openScreen(5039)
            }
            MoreOptionType.BraneliaMembership -> {
                // Only the mode type changes. The reference and session copy keep their earlier
                // values.
                selectionData?.paymentModeType = PaymentModeType.PaymentModeTypeBraneliaMemberRegistration

                openScreen(5040)
            }
            else -> {}
        }

    }

    /**
     * Maps a screen code to an activity, dialog or tab. A code not listed does nothing.
     */
    private fun openScreen(screenType: Int) {

        when(screenType) {
            // Payment main screen
            5016 -> {
                startActivity(Intent(this, PaymentMainActivity::class.java))
            }

            // Level 2 login before refund
            5001 -> {
                // Started for result with request code 5013. onActivityResult has no branch for
                // that request code and routes the return by its result code (5039 or 5016).
                val intent = Intent(this, LoginActivity::class.java)
                intent.putExtra("Login_Activity_Type", LoginActivity.LoginActivityType.LoginActivityTypeLoginLevel2)
                intent.putExtra("From_Activity_Code", 5013)
                startActivityForResult(intent, 5013)
            }

            // Reader connection
            5036 -> {
                val intent = Intent(this, ConnectBluetoothActivity::class.java)
                intent.putExtra("Settings_Menu_Activity_State", SettingsMenuActivity.SettingsMenuState.SettingsMenuReader)
                // The request code is 5036, which onActivityResult checks for to continue after
                // the reader connection.
                startActivityForResult(intent, screenType)
            }

            // QR type selection
            5038 -> {
                val intent = Intent(this, PaymentCardLevel3Activity::class.java)
                intent.putExtra("Payment_Selection_Str_Payment_Method", selectionData)
                // This value is null when the chosen mode has no QR types.
                intent.putExtra("QR_Payment_Selection_QR_Type_List", qrTypeList as ArrayList<QRTypeVO>?)
                startActivity(intent)
            }
            // Branelia membership registration
            5040 -> {
                val intent = Intent(this, BraneliaCouponActivity::class.java)
                intent.putExtra("Branelia_Activity_Type", BraneliaCouponActivity.ActivityType.FragmentBraneliaMembership)
                startActivityForResult(intent, 5040)
            }

            // Branelia cash coupon
            5041 -> {
                val intent = Intent(this, BraneliaCouponActivity::class.java)
                intent.putExtra("Branelia_Activity_Type", BraneliaCouponActivity.ActivityType.FragmentBraneliaCashCoupon)
                startActivityForResult(intent, 5041)
            }

            // Reference number entry for refund
            5046 -> {
                // The entered number comes back through onReferenceNoEntered.
                val dialogFragment = EnterReferenceNoFragment.newInstanceWithType(EnterReferenceNoFragment.FragmentType.EnterReferenceNoFragmentFragmentTypeRefund)
                showFragmentWithAnimation(dialogFragment, false)
            }
            // Transaction history tab
            5017 -> {
                ViewControlManager.openTab(ViewControlManager.TabType.SSMPOSTabTypeTransactionHistory)
            }
            // QR check status
            5039 -> startActivity(Intent(this, QRMainActivity::class.java))
        }
    }

    /**
     * Overwritten on every payment mode tap, including with null.
     */
    private fun setQrTypes(paymentModeVO: PaymentModeVO?) {
        qrTypeList = paymentModeVO?.qrTypeList
    }

    /**
     * Stores a PaymentSelection built from selectionData in the session and passes the method type
     * and reference (the chosen mode id) to PaymentState. A third-party request, when present,
     * gets its action type from the stored mode type.
     */
    private fun prepareThirdPartyRequest() {
        SessionState.getInstance().paymentSession = PaymentSelection(selectionData)

        PaymentState.getInstance().setPaymentMethod(selectionData?.paymentMethodType)
        PaymentState.getInstance().setRequestId(selectionData?.reference)

        if(ThirdPartyIntegrationManager.hasRequest()) {
            val thirdPartyRequest = SessionState.getInstance().thirdPartyRequest
            if (thirdPartyRequest != null) {
                // Example: a refund mode gives ActionTypeRefund. A type not listed here, such as
                // void or a QR mode, sets the action to null and replaces any earlier action.
                val action = when (SessionState.getInstance().paymentSession?.paymentModeType) {
                    PaymentModeType.PaymentModeTypeCardOneTimePayment -> ThirdPartyEnum.ActionType.ActionTypePayment
                    PaymentModeType.PaymentModeTypeCardInstallmentPayment -> ThirdPartyEnum.ActionType.ActionTypeInstallmentPayment
                    PaymentModeType.PaymentModeTypeCardRecurringPayment -> ThirdPartyEnum.ActionType.ActionTypeRecurringPayment
                    PaymentModeType.PaymentModeTypeCardRefundPayment -> ThirdPartyEnum.ActionType.ActionTypeRefund
                    else -> null
                }
                thirdPartyRequest.actionType = action
            }
        }

    }

    //Modal interface implementation
    override fun onReferenceNoEntered(traceNumber: String) {
        // The entered number goes into the status request and is also stored in the session's
        // pushToken. A loading dialog then shows until either callback dismisses it.
        val request = TransactionStatusVO()
        request.referenceNo = traceNumber

        // Save the input ref no to session
        SessionState.getInstance().pushToken = traceNumber

        LoadingViewDialog.show(this, R.style.Animation_Fade_In)

        val serviceListener = object : ServiceErrorHandler.ServiceListener {
            override fun onServiceError(errorType: ServiceType, e: ReaderException) {
                LoadingViewDialog.dismiss()

                // The error alert shows the exception message and is shown on the app's active
                // context, not necessarily this activity.
                AlertDialogManager.show3(SSMPOSApp.getActiveContext(), null, AlertDialogType.AlertDialogTypeNoAction,
                    0, resources.getString(R.string.ALERT_ERROR_TITLE), e.message, resources.getString(R.string.ALERT_BTN_OK), null)
            }

            override fun onServiceResult(serviceType: ServiceType, data: Any) {
                LoadingViewDialog.dismiss()

                // The result is cast to TransactionStatusVO, and its transaction detail replaces
                // the session's detail even when it is null.
                val response = data as TransactionStatusVO
                val transactionDetail = response.transactionDetail
                val currentSession = SessionState.getInstance()
                currentSession.transactionDetail = transactionDetail
                // A found transaction opens the payment main screen. A null detail shows a fixed
                // "Transaction not found." alert, and the screen stays.
                if (SessionState.getInstance().transactionDetail != null) {
                    openScreen(5016)
                } else {
                    AlertDialogManager.show3(SSMPOSApp.getActiveContext(), null, AlertDialogType.AlertDialogTypeNoAction,
                        0, resources.getString(R.string.ALERT_ERROR_TITLE),"Transaction not found.",
                        resources.getString(R.string.ALERT_BTN_OK), null)
                }
            }
        }

        val transactionServiceHolder = PaymentController.getInstance()

        // The query runs with the listener above, and routing happens only inside its callbacks.
        transactionServiceHolder.queryTransactionStatus(SSMPOSApp.getActiveContext(), request, serviceListener)
    }

    override fun handleGoingToBackground() {
        // The guard makes the base handling run at most once until handleReturnFromBackground
        // clears the flag.
        if(!backgrounded) {
            super.handleGoingToBackground()
            backgrounded = true
        }
    }

    override fun handleReturnFromBackground() {
        // The guard makes the base handling run only after a matching going-to-background call.
        if(backgrounded) {
            super.handleReturnFromBackground()
            backgrounded = false
        }
    }

    /**
     * The first branch tests the request code, which is only for the reader connection screen. The
     * others test the result code, so any child screen returning 5039 or 5016 reaches them.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // Check which request we're responding to
        if (requestCode == 5036) {
            // Continues only if the reader ended up paused. Otherwise the user stays on this
            // screen. The choice then follows the same branching as the paused case in
            // onPaymentModeChosen.
            if(BaseDeviceManager.getInstance().isPaused) {
                // This branch reads the mode type from the session copy, while the 5016 branch
                // below reads selectionData.
                if(SessionState.getInstance().paymentSession?.paymentModeType == PaymentModeType.PaymentModeTypeCardRefundPayment) {
                    if (AppFeature.RefundWithLoginAdmin.isSupported) {
                        openScreen(5016)
                    } else {
                        openScreen(5001)
                    }
                }
                else if(SessionState.getInstance().paymentSession?.paymentModeType == PaymentModeType.PaymentModeTypeCardVoidPayment) {
                    SessionState.resetFields()
                    openScreen(5017)
                }
                else {
                    SessionState.resetFields()
                    openScreen(5016)
                }
            }
        }
        else if(resultCode == 5039) {
            // Result 5039 opens the QR check status screen.
            openScreen(5039)
        }
        else if(resultCode == 5016) {

            // With MatchRefund and a refund mode, the reference number dialog opens, and
            // onReferenceNoEntered then looks up the transaction. In every other case, the session
            // fields are reset and the payment main screen opens.
            if(AppFeature.MatchRefund.isSupported) {
                if(selectionData?.paymentModeType == PaymentModeType.PaymentModeTypeCardRefundPayment) {
                    openScreen(5046)
                }
                else {
                    SessionState.resetFields()
                    openScreen(5016)
                }
            }
            else {
                SessionState.resetFields()
                openScreen(5016)
            }
        }
    }


    //===================================================
    // Adapter and View Holders
    //===================================================
    inner class PaymentModeAdapter (private val myDataset: Array<PaymentSelectionRowModelVO>) :
            RecyclerView.Adapter<PaymentModeAdapter.PaymentModeViewHolder>() {

        /**
         * Provide a reference to the views for each data item.
         * Complex data items may need more than one view per item, and
         * you provide access to all the views for a data item in a view holder.
         */
        inner class PaymentModeViewHolder(view: View) : RecyclerView.ViewHolder(view)

        /**
         * Each bind sets the label, the icon (0 for unmatched mode types) and a new click handler
         * that passes this row's payment mode to onPaymentModeChosen.
         */
        override fun onBindViewHolder(holder: PaymentModeViewHolder, position: Int) {
            val model = myDataset[position]
            val rowLabel = holder.itemView.findViewById<TextView>(R.id.lbl_row_name)
            val iconImageView = holder.itemView.findViewById<ImageView>(R.id.row_img_view)
            rowLabel.text = model.rowTitle
            iconImageView.setImageResource(model.iconID)
            holder.itemView.setOnSafeClickListener {
                onPaymentModeChosen(model.paymentMode)
            }
        }

        /**
         * Inflated without attaching, because RecyclerView attaches the row itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaymentModeViewHolder {
            val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.viewholder_payment_selection_row, parent, false)
            return PaymentModeViewHolder(v)
        }

        /**
         * The dataset array is fixed when the adapter is built, so the count never changes.
         */
        override fun getItemCount(): Int {
            return myDataset.size
        }
    }

    /**
     * Uses the same row layout as the payment mode list, but a tap passes the row's more-option
     * type to onMoreOptionChosen.
     */
    inner class MoreOptionAdapter (private val myDataset: Array<PaymentSelectionMoreOptionVO>):
            RecyclerView.Adapter<MoreOptionAdapter.MoreOptionViewHolder>() {

        /**
         * Provide a reference to the views for each data item.
         * Complex data items may need more than one view per item, and
         * you provide access to all the views for a data item in a view holder.
         */
        inner class MoreOptionViewHolder(view: View) : RecyclerView.ViewHolder(view)

        /**
         * Rebinding a recycled row replaces its click handler, so a tap always routes the option
         * now shown.
         */
        override fun onBindViewHolder(holder: MoreOptionViewHolder, position: Int) {
            val model = myDataset[position]
            val rowLabel = holder.itemView.findViewById<TextView>(R.id.lbl_row_name)
            val iconImageView = holder.itemView.findViewById<ImageView>(R.id.row_img_view)
            rowLabel.text = model.rowTitle
            iconImageView.setImageResource(model.iconID)

            holder.itemView.setOnSafeClickListener {
                onMoreOptionChosen(model.moreOptionMethod)
            }
        }

        /**
         * Inflated without attaching, as in the payment mode adapter.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MoreOptionViewHolder {
            val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.viewholder_payment_selection_row, parent, false)
            return MoreOptionViewHolder(v)
        }

        /**
         * The count comes from the array built by buildMoreOptions, and it is 0 when the section
         * is hidden.
         */
        override fun getItemCount(): Int {
            return myDataset.size
        }
    }

}
