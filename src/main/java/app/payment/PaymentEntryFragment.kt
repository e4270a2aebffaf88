/*
 * Collects a payment amount from an on-screen keypad and hands the confirmed sale amount to the
 * host activity through PaymentEntryListener. It keeps separate digit strings for a sale, a tip
 * and a cash-out. onCreateView reads the keypad ceiling, binds views, and sets the headers from
 * the shared SessionState payment session. It then restores the saved amounts and description and
 * wires the buttons. Digit keys edit the string chosen by entryType and updateAmountDisplay
 * redraws it. Confirming runs a device check, a location permission check, then checkAmountLimits
 * and validatePayment before onAmountConfirmed fires. Amounts and the description persist only
 * through saveAmountsToSession, and setupViews reloads them from SessionState each time it runs.
 */
package app.payment

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.attestation.CoreUtil
import app.attestation.RetryCounter
import app.auth2.JsCoreManager
import app.auth2.SessionState
import app.base.BaseFragment
import app.config2.UserSession
import cardreader.BaseDeviceManager
import app.pelrefen.setOnSafeClickListener
import com.baiduri.tap2pay.R.id as ViewIds
import app.setup.AppInitializer
import app.tutorial.TutorialOverlay
import app.util.CardConnection
import app.device.PermissionUtil
import com.baiduri.tap2pay.R
import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType
import app.ui.dialog.AlertDialogCallback
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.ui.base.AppBaseActivity
import payment.ReaderIOType

class PaymentEntryFragment : BaseFragment() {
    /**
     * Implemented by the host activity, which onAttach enforces. onDescriptionChanged gets the
     * current description when the description button is tapped. onAmountConfirmed gets the sale
     * amount after applyAmountDigits has scaled it.
     */
    interface PaymentEntryListener {
        fun onDescriptionChanged(description: String?)
        fun onAmountConfirmed(amount: String?)
    }

    /**
     * Chooses which amount string the keypad edits and which headers setupViews writes. A null
     * entryType is treated like StandardPaymentEntry, since every branch that compares it falls
     * through to the standard case.
     */
    enum class PaymentEntryType {
        StandardPaymentEntry,
        TipsAmountPaymentEntry,
        CashOutPaymentEntry
    }

    /**
     * Set in onAttach and cleared in onDetach, so callbacks fired after detaching are dropped by
     * the safe calls.
     */
    private var listener: PaymentEntryListener? = null

    private var entryAmountText: TextView? = null
    private var defaultAmountText: TextView? = null
    private var entryAmountLayout: LinearLayout? = null
    private var defaultAmountLayout: LinearLayout? = null
    /**
     * Despite the name, this holds the description button (descriptionButtonId), bound in
     * setupViews rather than bindViews. Its visibility decides whether validatePayment asks for a
     * description and whether showTutorial shows anything.
     */
    private var submitButton: MaterialButton? = null
    private var
    transactionDetailLayout: ConstraintLayout? = null
    private var referenceNoText: TextView? = null
    private var currencyText: TextView? = null
    private var amountAuthorizedText: TextView? = null
    private var tutorial: TutorialOverlay? = null
    /**
     * Set by create or withEntryType and read on every keypad press, redraw, limit check and
     * setup.
     */
    private var entryType: PaymentEntryType? = null
    private var customButton: ImageButton? = null
    /**
     * The three amounts are strings of whole digits as typed, with "0" standing for nothing
     * entered. Backspace turns an emptied string back into "0", so later toLong calls have a
     * number to parse.
     */
    private var amount: String = "0"
    private var tipsAmount: String = "0"
    private var cashOutAmount: String = "0"
    /**
     * Upper bound for any typed amount. With 0 no digit is ever accepted, since the range 1..0 is
     * empty.
     */
    private var maxAmount: Long = 0
    /**
     * Null means no description. The sales hint string may also be stored here;
     * saveAmountsToSession and the offline check in validatePayment treat it as no description.
     */
    private var description: String? = null

    /**
     * Fluent setter for an existing instance. The new type reaches the headers only at the next
     * setupViews, for example when the fragment is unhidden.
     */
    fun withEntryType(t: PaymentEntryType?): PaymentEntryFragment {
        entryType = t
        return this
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_payment_entry, container, false)

        // Read once per view creation; every later keypad press checks the new amount against it.
        this.maxAmount = Enums.CustomSetting.getCurrentValue().toLong()
        // Order matters. bindViews fills the amount views that updateAmountDisplay, called inside
        // setupViews, draws into. setupViews binds submitButton, which setDescription,
        // validatePayment and showTutorial read afterwards.
        this.bindViews(view)
        this.setupViews(view)
        this.bindClickListeners(view)

        return view
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Redoing the setup on show reloads amounts and the description from SessionState. Keypad
        // input that was not stored with saveAmountsToSession is replaced by the stored values.
        if (!hidden) {
            setupViews(requireView())
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume; showTutorial itself decides from the stored flag whether the
        // overlay appears.
        if (!Enums.AppFeature.HideTutorial.isSupported) {
            showTutorial()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any host that does not implement the listener makes attaching fail with a
        // RuntimeException.
        if (context is PaymentEntryListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement PaymentEntryFragmentListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // On tablets the current overlay is dismissed and rebuilt so showTutorial can pick the
        // portrait or landscape layout for the new orientation.
        if (resources.getBoolean(R.bool.is_tablet) && !Enums.AppFeature.HideTutorial.isSupported) {
            tutorial?.onDismiss(null)
            tutorial?.dismiss()
            showTutorial()
        }
    }

    /**
     * Keeps the description and switches the description button between its add and edit look. A
     * button with text gets the add-note or edit-note string. An icon-only button (empty text)
     * gets the matching icon instead.
     */
    fun setDescription(desc: String) {
        description = desc
        // True when the caller passes the hint string back, meaning no real description was
        // entered.
        val code = desc == getString(R.string.PAYMENT_SALES_DESCRIPTION_HINT)

        if (code) {
            val buttonText = submitButton?.text;
            if (buttonText.isNullOrEmpty() == true) {
                submitButton?.setIconResource(R.drawable.icon_edit_b)
            } else {
                submitButton?.text =
                    resources.getString(R.string.PAYMENT_SALES_DESCRIPTION_ADD_NOTE)
            }

        } else {
            val buttonText = submitButton?.text;
            if (buttonText.isNullOrEmpty() == true) {
                submitButton?.setIconResource(R.drawable.icon_edit_white_icon);
                // Clearing the tint lets the white icon draw in its own colours rather than a tint
                // colour.
                submitButton?.iconTint = null;
            } else {
                submitButton?.text =
                    resources.getString(R.string.PAYMENT_SALES_DESCRIPTION_EDIT_NOTE)
            }

        }
    }

    /**
     * Called by updateAmountDisplay, which enables the button while the shown amount is above zero
     * and disables it at zero, both only when the extra-button layout feature is on.
     */
    fun setCustomButtonEnabled(enabled: Boolean) {
        customButton?.isEnabled = enabled
    }

    private fun onConfirmButtonClick(sender: View) {
        this.onConfirmClicked()
    }

    /**
     * Each digit-key handler forwards to onKeypadInput, which tells the keys apart by the view's
     * id and text.
     */
    private fun onKeypadButton1Click(sender: View) {
        this.onKeypadInput(sender)
    }

    private fun onKeypadButton2Click(sender: View) {
        this.onKeypadInput(sender)
    }

    private fun onKeypadButton3Click(sender: View) {
        this.onKeypadInput(sender)
    }

    private fun onKeypadButton4Click(sender: View) {
        this.onKeypadInput(sender)
    }

    private fun onKeypadButton5Click(sender: View) {
        this.onKeypadInput(sender)
    }

    private fun onKeypadButton6Click(sender: View) {
        this.onKeypadInput(sender)
    }

    private fun onKeypadButton7Click(sender: View) {
        this.onKeypadInput(sender)
    }

    private fun onKeypadButton8Click(sender: View) {
        this.onKeypadInput(sender)
    }

    private fun onKeypadButton9Click(sender: View) {
        this.onKeypadInput(sender)
    }

    private fun onKeypadButton10Click(sender: View) {
        this.onKeypadInput(sender)
    }

    private fun onKeypadButton11Click(sender: View) {
        this.onKeypadInput(sender)
    }

    /**
     * With the layout feature on, the extra button acts as a second confirm button; otherwise its
     * click goes to the keypad as a key.
     */
    private fun onExtraButtonClick(sender: View) {
        if (Enums.LayoutFeature.PaymentEntryExtraButton.isSupported) {
            this.onConfirmClicked()
        } else {
            this.onKeypadInput(sender)
        }
    }

    /**
     * A new digit is appended to the chosen amount string and kept only if the result lies in
     * 1..maxAmount. A rejected key leaves the amount unchanged but still redraws. Example with
     * maxAmount 10000: "12" plus "3" gives "123", and "0" plus "5" gives "5" rather than "05". "0"
     * plus "0" gives 0, which is outside the range, so the amount stays "0". "9999" plus "9" gives
     * 99999, which is rejected.
     */
    fun onKeypadInput(sender: View) {
        // The right custom button erases whether or not the layout feature is on. When it is on,
        // the extra button confirms (see onExtraButtonClick). When it is off, the extra button is
        // a keypad key.
        val backspaceId = R.id.btnPaymentCustomRight

        // The three branches are identical except for the string they edit, so a change to the
        // rules has to be made in each of them.
        if (entryType == PaymentEntryType.TipsAmountPaymentEntry) {
            if (sender.id != backspaceId) {
                // The digit comes from the button's text, so sender has to be a Button whose label
                // is a single digit.
                val s = if (tipsAmount.toLong() > 0) tipsAmount + (sender as Button).text
                else (sender as Button).text.toString()

                if ((s.toLong() in 1..maxAmount)) {
                    tipsAmount = s
                }

                updateAmountDisplay()
            } else {
                // Backspace drops the last character, so "123" becomes "12". A single digit such
                // as "5" becomes empty and is reset to "0" just below.
                tipsAmount = if (tipsAmount.isNotEmpty()) tipsAmount.substring(
                    0,
                    tipsAmount.length - 1
                ) else tipsAmount

                if (tipsAmount.isEmpty()) {
                    tipsAmount = "0"
                }

                updateAmountDisplay()
            }
        } else if (entryType == PaymentEntryType.CashOutPaymentEntry) {
            if (sender.id != backspaceId) {
                val s = if (cashOutAmount.toLong() > 0) cashOutAmount + (sender as Button).text
                else (sender as Button).text.toString()

                if ((s.toLong() in 1..maxAmount)) {
                    cashOutAmount = s
                }

                updateAmountDisplay()
            } else {
                cashOutAmount = if (cashOutAmount.isNotEmpty()) cashOutAmount.substring(
                    0,
                    cashOutAmount.length - 1
                ) else cashOutAmount

                if (cashOutAmount.isEmpty()) {
                    cashOutAmount = "0"
                }

                updateAmountDisplay()
            }
        } else {

            if (sender.id != backspaceId) {
                val s = if (amount.toLong() > 0) amount + (sender as Button).text
                else (sender as Button).text.toString()
                //need to check for the amount here real time
                if ((s.toLong() in

                                1..maxAmount)) {
                    amount = s
                }

                updateAmountDisplay()
            } else {
                amount = if (amount.isNotEmpty()) amount.substring(
                    0,
                    amount.length - 1
                ) else amount

                if (amount.isEmpty()) {
                    amount = "0"
                }

                updateAmountDisplay()
            }
        }
    }

    /**
     * Callback of the notify-limit dialog. On the positive button the payment is validated with
     * the remaining retry count, and when valid the scaled sale amount goes to the listener. Any
     * other button leaves result false and confirms nothing.
     */
    private fun onAmountDialogResult(
        result: Ref.BooleanRef, exceedAmount: Int, buttonId: Int, reserved: Int
    ) {
        if (buttonId == DialogInterface.BUTTON_POSITIVE) {
            result.element = validatePayment(exceedAmount)

            if (result.element) {
                listener?.onAmountConfirmed(applyAmountDigits(amount, true))
            }
        }
    }

    /**
     * Writes the three amounts, scaled by applyAmountDigits, and the description into SessionState
     * fields that setupViews reads back. mobileNumber holds the sale amount, email the tip and
     * settleDate the cash-out amount. address holds the description, with the hint string stored
     * as "".
     */
    fun saveAmountsToSession() {
        SessionState.getInstance().mobileNumber = applyAmountDigits(amount, true)
        SessionState.getInstance().email = applyAmountDigits(tipsAmount, true)
        SessionState.getInstance().settleDate = applyAmountDigits(cashOutAmount, true)

        SessionState.getInstance().address =
            if (description == getString(R.string.PAYMENT_SALES_DESCRIPTION_HINT)) ""
            else description
    }


    /**
     * Shows the amount for the current entry type. A positive amount fills both labels, shows the
     * entry layout and hides the default one; zero shows only the default layout with the
     * formatted zero. INVISIBLE keeps each hidden layout's space, so the screen does not shift
     * when switching.
     */
    fun updateAmountDisplay() {
        var amount: String =
            if (entryType == PaymentEntryType.TipsAmountPaymentEntry) tipsAmount.toString()
            else if (entryType == PaymentEntryType.CashOutPaymentEntry) cashOutAmount.toString()
            else this.amount.toString()
        // Read once per redraw. When the feature is off, the custom button's enabled state is left
        // as it is.
        val custom = Enums.LayoutFeature.PaymentEntryExtraButton.isSupported
        if (amount.toLong() > 0) {

            defaultAmountText?.text = CoreUtil.formatAmountRaw(amount)
            entryAmountText?.text = CoreUtil.formatAmountRaw(amount)
            entryAmountLayout?.visibility = View.VISIBLE
            defaultAmountLayout?.visibility = View.INVISIBLE
            if (custom) {
                setCustomButtonEnabled(true)
            }

        } else {
            defaultAmountText?.text = CoreUtil.formatAmountRaw(amount)
            entryAmountLayout?.visibility = View.INVISIBLE
            defaultAmountLayout?.visibility = View.VISIBLE
            if (custom) {
                setCustomButtonEnabled(false)
            }
        }
    }

    /**
     * Runs the checks before a sale is confirmed, in order: a supported reader or a QR payment,
     * then location permission, then checkAmountLimits with one retry. Only after all of these
     * does it hand the scaled amount to the listener.
     */
    fun onConfirmClicked() {
        val activity = SSMPOSApp.getActiveContext()
        val buttonAlertType = AlertDialogType.AlertDialogTypeNoAction
        // && binds tighter than ||. A non-QR payment is refused when fast tap is unsupported and
        // either mPOS is unsupported, or Bluetooth is off while the device manager reports no
        // support.
        if (!UserSession.instance.isFastTapSupported &&
            (!UserSession.instance.isMposSupported ||
                    !BaseDeviceManager.instance.isBluetoothEnabled && !BaseDeviceManager.instance.isSupported)
        ) {
            val isQrPayment =
                SessionState.getInstance().paymentSession?.paymentMethodType == SSMobileCoreEnumType.PaymentMethodType.PaymentMethodTypeQRPayment
            if (!isQrPayment) {
                AlertDialogManager.show3(
                    activity,
                    null,
                    buttonAlertType,
                    1032,
                    resources.getString(R.string.app_name),
                    resources.getString(R.string.ALERT_PAYMENT_ERROR_NOT_SUPPORTED),
                    resources.getString(R.string.ALERT_BTN_OK),
                    null
                )
                return
            }
        }

        // Each confirm starts the retry counter afresh.
        RetryCounter.getInstance().reset()

        // Without fine location, the host activity's routeBackPrompted is set and the permission
        // is requested with code 10000; this call then ends without confirming. The cast needs the
        // host to be an AppBaseActivity.
        if (!PermissionUtil.hasPermission(
                SSMPOSApp.getActiveContext(), Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) {
            (this.activity as AppBaseActivity).routeBackPrompted = true
            requestPermissions(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION

                ), 10000
            )
        } else {
            // The argument 1 allows one retry of the offline description check in validatePayment
            // after a fresh JsCoreManager download.
            if (checkAmountLimits(1)) {
                listener?.onAmountConfirmed(applyAmountDigits(amount, true))
            }
        }
    }

    /**
     * Returns true at once when the description button is hidden, since those entries ask for no
     * description. A device-bound session needs a non-empty description. In offline mode the
     * description must also pass CardConnection.check. On a failed check with exceedAmount above
     * zero, JsCoreManager.download runs and the whole limit check reruns with one retry fewer.
     * Starting at 1, a first failure leads to checkAmountLimits(0); a second failure shows the
     * check message and returns false.
     */
    fun validatePayment(exceedAmount: Int): Boolean {
        val deviceBind = UserSession.instance.isDeviceBound
        if (submitButton?.visibility == View.GONE) return true

        // The hint string is not empty, so it passes this check; the offline branch below turns it
        // into "".
        if (deviceBind && (description == null || description?.isEmpty() == true)) {
            AlertDialogManager.show3(
                SSMPOSApp.getActiveContext(),
                null,
                AlertDialogType.AlertDialogTypeSingleAction,
                0,
                resources.getString(R.string.ALERT_PAYMENT_MISSING_DESCRIPTION_TITLE),
                resources.getString(R.string.ALERT_PAYMENT_MISSING_DESCRIPTION_MSG),
                SSMPOSApp.getActiveContext().getString(R.string.ALERT_BTN_OK),
                null
            )

            return false
        }

        if (UserSession.instance.isOfflineMode) {
            if (description?.let {
                    it.equals(getString(R.string.PAYMENT_SALES_DESCRIPTION_HINT), ignoreCase = true)
                } == true) {
                description = "";
            }

            if (deviceBind || !description.isNullOrEmpty()) {
                // The replaced text is stored back in description, so a later saveAmountsToSession
                // keeps the backticks.
                description = description?.let { it.replace("'", "`") }
                val result = CardConnection.getInstance().check(description)

                if (!result.isValid) {
                    if (exceedAmount > 0) {
                        JsCoreManager.instance.download(SSMPOSApp.getActiveContext())

                        return checkAmountLimits(exceedAmount - 1)
                    } else {
                        AlertDialogManager.show3(
                            SSMPOSApp.getActiveContext(),
                            SSMPOSApp.getActiveContext() as AlertDialogCallback,
                            AlertDialogType.AlertDialogTypeSingleAction,
                            0,
                            resources.getString(R.string.ALERT_PAYMENT_CHECK_DIGIT_ERROR_TITLE),
                            result.message,
                            SSMPOSApp.getActiveContext().getString(R.string.ALERT_BTN_OK),
                            null
                        )
                        return false
                    }
                }
            }
        }

        return true
    }

    /**
     * Checks the sale amount against limits in order: missing amount, then the per-method maximum,
     * then the notify limit; when all pass it hands over to validatePayment. A limit of 0,
     * including a null value from UserSession, turns that check off. The field amount is compared
     * as typed, before applyAmountDigits scales it.
     */
    fun checkAmountLimits(exceedAmount: Int): Boolean {
        val notifyLimit = UserSession.instance.notifyAmountLimit?.toLong() ?: 0L
        val s = SessionState.getInstance()
        // The maximum depends on how the payment is made: the QR limit when the session reference
        // maps to QR payment, the NFC limit when the reader reports NFC, and the card limit
        // otherwise.
        var maxLimit: Long = if (SSMobileCoreEnumType.PaymentMethodType.fromPaymentModeId(s.paymentSession?.reference)
            == SSMobileCoreEnumType.PaymentMethodType.PaymentMethodTypeQRPayment
        ) {
            UserSession.instance.qrAmountLimit?.toLong() ?: 0L
        } else if (BaseDeviceManager.instance.deviceInfo == ReaderIOType.ReaderIOTypeNFC) {
            UserSession.instance.nfcAmountLimit?.toLong() ?: 0L
        } else {
            UserSession.instance.cardAmountLimit?.toLong() ?: 0L
        }

        // with a transaction detail the limit is the amount still allowed to be refunded
        val transactionDetail = s.transactionDetail
        // A transaction detail replaces the maximum with its refundable amount, separators
        // removed, so "1,234.50" becomes 123450. A null or empty value gives 0, which turns off
        // the maximum check below.
        if (transactionDetail != null) {
            val maxRefundAllowed = transactionDetail.maxRefundAllowed
            val refundLimit = if (maxRefundAllowed.isNullOrEmpty()) "0" else maxRefundAllowed
            maxLimit = (if (refundLimit.contains(",") || refundLimit.contains("."))
                refundLimit.replace(",", "").replace(".", "") else refundLimit).toLong()
        }

        // A cash-out entry returns true here without the missing-amount dialog. It skips the
        // remaining limit checks and validatePayment.
        if (amount.toLong() <= 0) {
            if (entryType == PaymentEntryType.CashOutPaymentEntry &&
                (cashOutAmount.toLong() >= 0 || cashOutAmount.toLong() <= 0)
            ) {
                return true
            }
            AlertDialogManager.show3(
                SSMPOSApp.getActiveContext(),
                null,
                AlertDialogType.AlertDialogTypeSingleAction,
                0,
                resources.getString(R.string.ALERT_PAYMENT_MISSING_AMOUNT_TITLE),
                resources.getString(R.string.ALERT_PAYMENT_MISSING_AMOUNT_MSG),
                SSMPOSApp.getActiveContext().getString(R.string.ALERT_BTN_OK),
                null
            )
            return false
        }

        if (maxLimit > 0 && amount.toLong() > maxLimit) {
            AlertDialogManager.show3(
                SSMPOSApp.getActiveContext(),
                null,
                AlertDialogType.AlertDialogTypeSingleAction,
                0,
                resources.getString(R.string.ALERT_PAYMENT_EXCEEDS_AMOUNT_TITLE),
                resources.getString(R.string.ALERT_PAYMENT_EXCEEDS_AMOUNT_MSG),
                SSMPOSApp.getActiveContext().getString(R.string.ALERT_BTN_OK),
                null
            )
            return false
        }

        // The dialog callback sets result through onAmountDialogResult. This method returns
        // whatever result holds when show3 returns.
        if (notifyLimit > 0 && amount.toLong() > notifyLimit) {
            val result = Ref.BooleanRef()
            AlertDialogManager.show3(
                SSMPOSApp.getActiveContext(),
                AlertDialogCallback { buttonId, reserved ->
                    onAmountDialogResult(result, exceedAmount, buttonId, reserved)
                },
                AlertDialogType.AlertDialogTypeSingleAction,
                0,
                SSMPOSApp.getActiveContext().getString(R.string.ALERT_PAYMENT_NOTIFY_EXCEEDS_AMOUNT_TITLE),
                SSMPOSApp.getActiveContext().getString(R.string.ALERT_PAYMENT_NOTIFY_EXCEEDS_AMOUNT_MSG),
                SSMPOSApp.getActiveContext().getString(R.string.ALERT_BTN_OK),
                null
            )
            return result.element
        }

        return validatePayment(exceedAmount)
    }


    /**
     * Builds the screen from SessionState each time it runs: payment method and mode headers,
     * description button visibility, currency labels, restored amounts and description, confirm
     * text and transaction detail. It also writes to the session when rewriting a Branelia
     * payment.
     */
    @SuppressLint("SetTextI18n")
    fun setupViews(view: View) {
        // In offline mode JsCoreManager.download starts on every setup, ahead of the description
        // check in validatePayment.
        if (UserSession.instance.isOfflineMode == true) {
            JsCoreManager.instance.download(SSMPOSApp.getActiveContext())
        }

        val descId = ViewIds.descriptionButtonId
        val titleId = ViewIds.titleId
        val subTitleId = ViewIds.subtitleId
        val confirmId = ViewIds.confirmButtonId
        submitButton = view.findViewById<View>(descId) as MaterialButton
        // Reset on each run, so a hide left by an earlier run, such as for a QR more option, does
        // not carry over.
        submitButton?.visibility = View.VISIBLE // the amount entry's; the entries below that ask no description hide it

        run {
            val s = SessionState.getInstance()
            val mode = s.paymentSession
            // A Branelia session is rewritten as a card one-time payment before any header is set,
            // so everything below treats it as a card payment.
            if (mode?.paymentMethodType == SSMobileCoreEnumType.PaymentMethodType.PaymentMethodTypeBraneliaPayment) {
                s?.paymentSession?.paymentMethodType = SSMobileCoreEnumType.PaymentMethodType.PaymentMethodTypeCardPayment
                s?.paymentSession?.paymentModeType =
                    SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardOneTimePayment
                s?.paymentSession?.reference =
                    SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardOneTimePayment.modeId
            }

            val session = s.paymentSession

            // set headers
            view.findViewById<TextView>(titleId).text = SSMPOSApp.getPaymentTypeLabel(
                session?.reference, session?.paymentMethodType?.typeName
            )

            // Card and QR payments get their own subtitle. Other methods get only the title, and
            // their subtitle keeps whatever text it already has.
            when (session?.paymentMethodType) {
                SSMobileCoreEnumType.PaymentMethodType.PaymentMethodTypeCardPayment -> {
                    view.findViewById<TextView>(subTitleId).text =
                        SSMPOSApp.getPaymentTypeLabel(
                            session?.reference, session?.paymentModeType?.modeValue
                        )

                    // A refund's title becomes the mode label when admin-login refunds are
                    // enabled, otherwise the plain refund title.
                    if (session?.paymentModeType == SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardRefundPayment) {
                        if (Enums.AppFeature.RefundWithLoginAdmin.isSupported && session?.paymentModeType == SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardRefundPayment) {
                            view.findViewById<TextView>(titleId).text = SSMPOSApp.getPaymentTypeLabel(session?.reference, session?.paymentModeType?.modeValue)
                        }else{
                            view.findViewById<TextView>(titleId).text = resources.getString(R.string.PAYMENT_ENTRY_REFUND_TITLE)
                        }
                        //show transaction detail layout if feature is enabled for Refunds

                        if (Enums.AppFeature.MatchRefundNonCardPresent.isSupported) {
                            // With MatchRefundNonCardPresent the refund card is shown and the
                            // subtitle shows the reference held in s.pushToken.
                            val transactionDetail = s.transactionDetail
                            var maxRefundAmount = CoreUtil.formatAmount(transactionDetail?.maxRefundAllowed)
                            val authorizedAmount = CoreUtil.formatAmount(transactionDetail?.amountAuthorized)
                            view.findViewById<TextView>(subTitleId)?.visibility = View.VISIBLE
                            view.findViewById<TextView>(subTitleId)?.text = s.pushToken
                            view.findViewById<CardView>(ViewIds.refundCardId)?.visibility = View.VISIBLE
                            val currencySymbol = AppInitializer.configuration2.currencySymbol
                            // Both values are formatted strings. The available-refund row appears
                            // only when they differ; otherwise the authorized amount alone fills
                            // the maximum field.
                            if (maxRefundAmount != null && maxRefundAmount != authorizedAmount) {
                                view.findViewById<LinearLayout>(ViewIds.availableRefundLayoutId)?.visibility = View.VISIBLE
                                view.findViewById<TextView>(ViewIds.availableRefundLabelId)?.text = resources.getString(R.string.CARD_LBL_AVAILABLE_REFUND_AMOUNT)
                                view.findViewById<TextView>(ViewIds.maxRefundCurrencyId)?.text = currencySymbol
                                view.findViewById<TextView>(ViewIds.maxRefundAmountId)?.text = maxRefundAmount
                                view.findViewById<TextView>(ViewIds.authorizedCurrencyId)?.text = currencySymbol
                                view.findViewById<TextView>(ViewIds.authorizedAmountId)?.text = authorizedAmount
                            } else {
                                view.findViewById<TextView>(ViewIds.maxRefundCurrencyId)?.text = currencySymbol
                                view.findViewById<TextView>(ViewIds.maxRefundAmountId)?.text = authorizedAmount.toString()
                            }
                            // remove the margins of the payment description button
                            val lpurchDesc = view.findViewById<View>(descId).layoutParams
                            val params = lpurchDesc as ViewGroup.MarginLayoutParams
                            params.setMargins(0, 0, 0, 0)
                            view.findViewById<View>(descId).layoutParams = params
                        }
                    }

                    //shows the card payment titles for card_cash_out
                    if (session?.paymentModeType == SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardCashOut) {
                        // Cash-out card mode is labelled as a one-time card payment.
                        view.findViewById<TextView>(titleId).text =
                            resources.getString(R.string.CARD_LBL_CARD_PAYMENT)
                        view.findViewById<TextView>(subTitleId).text =
                            resources.getString(R.string.CARD_LBL_ONE_TIME_PAYMENT)
                    }
                }

                SSMobileCoreEnumType.PaymentMethodType.PaymentMethodTypeQRPayment -> {
                    // The feature picks between a subtitle showing only the QR type and one
                    // showing both the mode and the QR type.
                    if (Enums.AppFeature.QRPaymentEntryCustomSubtitles.isSupported) {
                        view.findViewById<TextView>(subTitleId).text = resources.getString(
                            R.string.QR_LBL_ONE_TIME_PAYMENT, session?.qrType?.qrType
                        )
                    } else {
                        view.findViewById<TextView>(subTitleId).text = resources.getString(
                            R.string.QR_PAYMENT_PAYMENT_MODE_QR_TYPE,
                            session?.paymentModeType?.modeValue,
                            session?.qrType?.qrType
                        )
                    }

                    if (session?.moreOptionType != null) {
                        // a more option shows its name and hides the description button
                        view.findViewById<TextView>(subTitleId).text = session.moreOptionType?.optionName
                        submitButton?.visibility = View.GONE
                    }
                }
                else -> {
                }
            }

            // Tip and cash-out entries override the headers set above and hide the description
            // button. That also makes validatePayment skip its description checks and showTutorial
            // return early.
            if (entryType == PaymentEntryType.TipsAmountPaymentEntry) {
                view.findViewById<TextView>(subTitleId).text =
                    getString(R.string.PAYMENT_ENTRY_TIP_AMOUNT)
                submitButton?.visibility = View.GONE
            }

            if (entryType == PaymentEntryType.CashOutPaymentEntry) {
                view.findViewById<TextView>(titleId).text = "Cash Out"
                view.findViewById<TextView>(subTitleId).text = "Please enter cash out amount"
                submitButton?.visibility = View.GONE
            }

            // restore the amounts from the session and display them
            val conf = AppInitializer.configuration2

            val currencySymbol = conf.currencySymbol
            view.findViewById<TextView>(ViewIds.defaultCurrencyId)?.text = currencySymbol
            view.findViewById<TextView>(ViewIds.entryCurrencyId)?.text = currencySymbol

            // Each saved amount is restored only when above zero and is unscaled by
            // applyAmountDigits; a missing value counts as "0". With compact format and 2 decimal
            // places, a stored "1500" becomes "15".
            this.amount = if ((s.mobileNumber ?: "0").toLong() > 0) {
                applyAmountDigits(s.mobileNumber ?: "0", false) ?: "0"
            } else {
                "0"
            }

            this.tipsAmount = if ((s.email ?: "0").toLong() > 0) {
                applyAmountDigits(s.email ?: "0", false) ?: "0"
            } else {
                "0"
            }

            this.cashOutAmount = if ((s.settleDate ?: "0").toLong() > 0) {
                applyAmountDigits(s.settleDate ?: "0", false) ?: "0"
            } else {
                "0"
            }

            // Redraws after all three strings are restored, so the display matches entryType.
            updateAmountDisplay()

            // A saved description other than the hint becomes the current one and switches the
            // button to its edit look; otherwise the add look is shown.
            if (s.address != null && (!s.address.equals(getString(R.string.PAYMENT_SALES_DESCRIPTION_HINT), ignoreCase = true) && !s.address.isNullOrEmpty()) ) {
                this.description = s.address
                val buttonText = submitButton?.text;
                if (buttonText.isNullOrEmpty() == true) {
                    submitButton?.setIconResource(R.drawable.icon_edit_white_icon)
                    submitButton?.iconTint = null
                } else {
                    submitButton?.text =
                        resources.getString(R.string.PAYMENT_SALES_DESCRIPTION_EDIT_NOTE)
                }
            } else {
                if (s.address == null) this.description = null // none kept: the sale starts over (SessionState.resetFields)
                val buttonText = submitButton?.text;
                if (buttonText.isNullOrEmpty() == true) {
                    submitButton?.setIconResource(R.drawable.icon_edit_b)
                } else {
                    submitButton?.text =
                        resources.getString(R.string.PAYMENT_SALES_DESCRIPTION_ADD_NOTE)
                }
            }



            // With PaymentConfirmation on, the button keeps the text it already has; otherwise it
            // gets the standard confirm label.
            val confirm = view.findViewById<MaterialButton>(confirmId)
            if (confirm != null) {
                val resId: CharSequence?
                if (!Enums.AppFeature.PaymentConfirmation.isSupported) {
                    resId = requireActivity().resources.getString(R.string.PAYMENT_BTN_CONFIRM)
                } else {
                    resId = view.findViewById<MaterialButton>(confirmId)?.text
                }
                confirm.text = resId
            }

            // With MatchRefund and a transaction detail, shows the original reference and
            // authorized amount. Nothing here hides the layout when there is no detail.
            if (Enums.AppFeature.MatchRefund.isSupported) {
                val transactionDetail = s.transactionDetail
                if (transactionDetail != null) {
                    transactionDetailLayout?.visibility = View.VISIBLE
                    referenceNoText?.text = s.pushToken
                    currencyText?.text = AppInitializer.configuration2.currencySymbol
                    amountAuthorizedText?.text =
                        CoreUtil.formatAmount(transactionDetail.amountAuthorized)
                }
            }
        }
    }

    /**
     * Shows a one-time overlay anchored on the description button. It does not appear when
     * tutorials are hidden, when the stored flag says not to, or when the button is hidden.
     * Orientation picks the layout. Any exception while checking or building is caught and
     * ignored, leaving no overlay.
     */
    fun showTutorial() {
        if (Enums.AppFeature.HideTutorial.isSupported) {
            return
        }

        try {
            if (UserSession.instance.shouldShowTutorial("TUTORIAL_PAYMENT_ENTRY_BTN_PAYMENT_DESC")) {

                if (submitButton?.visibility == View.GONE) {
                    return
                }

                // set the anchor view target and display
                val layoutId: Int = if (resources.configuration.orientation ==
                    Configuration.ORIENTATION_LANDSCAPE
                ) {
                    R.layout.layout_tutorial_payment_desc_landscape
                } else {
                    R.layout.layout_tutorial_payment_desc
                }
                // Dismissing the overlay calls markTutorialSeen. The built overlay is kept in
                // tutorial so onConfigurationChanged can dismiss it.
                tutorial = TutorialOverlay.builder(requireActivity()).onDismiss {
                    markTutorialSeen()
                }.layout(layoutId).backgroundColor(
                    ContextCompat.getColor(requireContext(), R.color.tutorial_bg)
                ).textColor(
                    ContextCompat.getColor(requireContext(), R.color.colorTutorial)
                ).anchor(submitButton).scale(1.2f).build().show()

            }
        } catch (e: Exception) {
        }
    }

    /**
     * Stores false under the same key that showTutorial passes to shouldShowTutorial.
     */
    private fun markTutorialSeen() {
        UserSession.instance.putFlag("TUTORIAL_PAYMENT_ENTRY_BTN_PAYMENT_DESC", false)
    }

    /**
     * Converts between typed and stored amounts when the configuration uses a compact amount
     * format with decimal places. With multiply it appends that many zeros; without, it drops that
     * many trailing characters. With 2 places, "15" becomes "1500" and "1500" becomes "15".
     * Without that format, or with 0 places, the value passes through unchanged, and null stays
     * null.
     */
    fun applyAmountDigits(amt: String?, multiply: Boolean): String? {
        val conf = AppInitializer
        if (conf.configuration2.isCompactAmountFormat && conf.configuration2.decimalPlaces.toInt() > 0) {
            return if (multiply) {
                val str = "0".repeat(conf.configuration2.decimalPlaces.toInt())

                amt?.plus(str)
            } else {
                amt?.substring(0, amt.length - conf.configuration2.decimalPlaces.toInt())
            }
        } else {
            return amt
        }
    }

    /**
     * A null view, or a missing id, leaves the matching field null, and the safe calls elsewhere
     * then skip it.
     */
    fun bindViews(view: View?) {
        defaultAmountText = view?.findViewById(R.id.lbl_default_amount)
        entryAmountText = view?.findViewById(R.id.lbl_entry_amount)
        defaultAmountLayout = view?.findViewById(R.id.layout_default_amount)
        entryAmountLayout = view?.findViewById(R.id.layout_entry_amount)
        customButton = view?.findViewById(R.id.btnPaymentCustomRight)
        transactionDetailLayout = view?.findViewById(R.id.layout_payment_entry_transaction_detail)

        referenceNoText = view?.findViewById(R.id.lbl_payment_entry_transaction_reference_no)
        currencyText = view?.findViewById(R.id.lbl_payment_entry_transaction_currency)
        amountAuthorizedText = view?.findViewById(R.id.lbl_payment_entry_transaction_amount)
    }

    /**
     * The right custom button goes to onKeypadButton11Click, which onKeypadInput treats as
     * backspace because of its id. The description button hands the current description to the
     * listener.
     */
    fun bindClickListeners(view: View) {
        view.findViewById<View>(ViewIds.descriptionButtonId)?.setOnSafeClickListener {
            listener?.onDescriptionChanged(description)
        }
        view.findViewById<MaterialButton>(ViewIds.confirmButtonId)?.setOnClickListener { onConfirmButtonClick(it) }
        view.findViewById<Button>(ViewIds.keypadButton1Id)?.setOnClickListener { onKeypadButton1Click(it) }
        view.findViewById<Button>(ViewIds.keypadButton2Id)?.setOnClickListener { onKeypadButton2Click(it) }
        view.findViewById<Button>(ViewIds.keypadButton3Id)?.setOnClickListener { onKeypadButton3Click(it) }
        view.findViewById<Button>(ViewIds.keypadButton4Id)?.setOnClickListener { onKeypadButton4Click(it) }
        view.findViewById<Button>(ViewIds.keypadButton5Id)?.setOnClickListener { onKeypadButton5Click(it) }
        view.findViewById<Button>(ViewIds.keypadButton6Id)?.setOnClickListener { onKeypadButton6Click(it) }
        view.findViewById<Button>(ViewIds.keypadButton7Id)?.setOnClickListener { onKeypadButton7Click(it) }
        view.findViewById<Button>(ViewIds.keypadButton8Id)?.setOnClickListener { onKeypadButton8Click(it) }
        view.findViewById<Button>(ViewIds.keypadButton9Id)?.setOnClickListener { onKeypadButton9Click(it) }
        view.findViewById<Button>(ViewIds.keypadButton10Id)?.setOnClickListener { onKeypadButton10Click(it) }
        view.findViewById<ImageButton>(ViewIds.extraButtonId)?.setOnClickListener { onExtraButtonClick(it) }
        view.findViewById<ImageButton>(ViewIds.btnPaymentCustomRight)?.setOnClickListener { onKeypadButton11Click(it) }
    }

    /**
     * This public static method will return PaymentEntryFragment instance
     * and you could keep the instance
     */
    companion object PaymentEntryFactory {
        /**
         * The default type is standard. Passing null gives the same behaviour, since no branch
         * matches null.
         */
        fun create(entryType: PaymentEntryType? = PaymentEntryType.StandardPaymentEntry): PaymentEntryFragment {
            val f = PaymentEntryFragment()
            f.entryType = entryType

            return f
        }
    }
}
