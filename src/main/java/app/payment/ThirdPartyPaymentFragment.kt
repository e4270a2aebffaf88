/*
 * Displays a third-party payment request and starts the payment on submit. bindViews reads the
 * payment session and the preset amount from SessionState into the views, and setupRecyclerView
 * lists the request's item descriptions. On submit, startPayment checks in turn that a payment
 * method is supported, that location permission is granted and that the amount is valid, then
 * passes the amount to the host activity. The host activity must implement
 * ThirdPartyFragmentListener. The amount is kept as a plain string in amountText and is only
 * scaled to cents when it is handed off.
 */
package app.payment

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.attestation.CoreUtil
import app.auth2.SessionState
import app.config2.UserSession
import com.baiduri.tap2pay.R.id as ViewIds
import app.setup.AppInitializer
import app.ui.dialog.AlertDialogCallback
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import app.base.BaseFragment
import com.baiduri.tap2pay.R
import com.google.android.material.button.MaterialButton
import cardreader.BaseDeviceManager
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentMethodType
import my.com.elnefen.SSMobileThirdPartyEngine.model.vo.ThirdPartyDescriptionVO
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums.RecyclerViewSelectionRowButton
import my.com.elnefen.mpos.model.vo.SingleRowModelVO
import my.com.elnefen.mpos.ui.base.AppBaseActivity
import my.com.elnefen.mpos.ui.payment.PaymentMainActivity
import payment.ReaderIOType
import app.device.PermissionUtil
import adapter.BaseRecyclerAdapter
import app.list.RowViewHolder
import ui.viewholder.SingleRowViewHolder

/**
 * A simple [Fragment] subclass.
 */
@Suppress("UNCHECKED_CAST", "COMPATIBILITY_WARNING")
class ThirdPartyPaymentFragment() : BaseFragment() {

    companion object

    /**
     * Activity that hosts the fragment
     * implements this interface to handle event fired from the fragment
     */
    interface ThirdPartyFragmentListener {
        /**
         * fired when payment starts for Third Party integration
         * @param amount requested amount
         */
        fun onThirdPartyPaymentStart(amount: String?)
    }

    /**
     * Bound in bindViews and shows amountText after it is passed through CoreUtil.formatAmount.
     */
    var amountTextView: TextView? = null

    var accountTextView: TextView? = null

    /**
     * Bound in bindViews, which may also hide it for QR payments with a more option set;
     * setupClickListener only attaches the click handler when this is non-null.
     */
    var submitButton: Button? = null
    // item descriptions list.
    var itemDescriptions: MutableList<ThirdPartyDescriptionVO>? = null

    /**
     * Raw amount without cents. It is "0" when the request has no positive preset, is checked
     * against limits in validateAmount, and gets "00" appended by getAmountInCents.
     */
    private var amountText = ""
    /**
     * Descriptions joined with "|" by buildRows, for example "a|b|c" for three items.
     */
    private var descriptionsText = ""
    /**
     * After buildRows this holds the last description processed, or the "dscp" value when that
     * fallback is used.
     */
    var description: String? = null
    private var title = ""

    /**
     * Set in onAttach and cleared in onDetach, so startPayment checks it for null before calling
     * it.
     */
    private var listener: ThirdPartyFragmentListener? = null

    /**
     * Attaching to a context that does not implement ThirdPartyFragmentListener throws, so the
     * fragment can only live inside such a host.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ThirdPartyFragmentListener) {
            this.listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement ThirdPartyFragmentListener")
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_payment_third_party, container, false)

        // Order matters: bindViews sets submitButton and may hide it, and setupClickListener
        // relies on it already being bound.
        this.bindViews(view)
        this.setupRecyclerView(view)
        this.setupClickListener()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the reference so a detached fragment no longer calls the old host.
        this.listener = null
    }

    /**
     * Build the requested amount from {@code amountText}
     * @return Requested amount
     */
    private fun getAmountInCents(): String {
        // Example: amountText "25" with the compact amount format and decimalPlaces "2" returns
        // "2500". With decimalPlaces "0", or without the compact format, it returns "25". parseInt
        // throws if decimalPlaces is not an integer.
        var mAmountText = amountText
        val configurationManager = AppInitializer.configuration2
        if (configurationManager.isCompactAmountFormat && Integer.parseInt(configurationManager.decimalPlaces) > 0) {
            mAmountText += "00" // cents.
        }

        return mAmountText
    }

    /**
     * The item description array takes precedence and produces one titled row per entry. Without
     * it, a single untitled row is built from the hash map's "dscp" value. When neither exists, an
     * empty list is returned.
     */
    private fun buildRows(): List<SingleRowModelVO> {
        // Build all rows to display
        val rows = ArrayList<SingleRowModelVO>()
        description = ""
        // load item descriptions.
        loadItemDescriptions()
        if (itemDescriptions != null && itemDescriptions!!.isNotEmpty()) {
            var count = 0
            for (thirdPartyDescriptionVO in itemDescriptions!!) {
                description = thirdPartyDescriptionVO.getDescription()
                title = thirdPartyDescriptionVO.getTitle()
                // Concatenate all descriptions
                if ((itemDescriptions?.size ?: 0) > (++count)) {
                    descriptionsText += String.format("%s%s", description.toString(), "|")
                } else {
                    descriptionsText += description
                }
                // description.toString() turns a null description into the text "null".
                rows.add(SingleRowModelVO(true, RecyclerViewSelectionRowButton.NoButton, title, description.toString()))
            }
        } else {
            var hasDescription = false
            val integrationVO = SessionState.getInstance().thirdPartyRequest
            if (integrationVO != null) {
                if (integrationVO.itemDescriptionHashMap != null && !integrationVO.itemDescriptionHashMap.isEmpty()) {
                    hasDescription = true
                }
            }
            // hasDescription is only true when the request exists and its hash map is non-empty,
            // so the map read below is non-null.
            if (hasDescription) {
                val apiNoHashMap = SessionState.getInstance().thirdPartyRequest?.itemDescriptionHashMap
                description = apiNoHashMap?.get("dscp")
                // This branch clears the joined text because it has no array entries to join.
                descriptionsText = ""
                rows.add(SingleRowModelVO(true, RecyclerViewSelectionRowButton.NoButton, "", description.toString()))
            }
        }
        return rows
    }

    private fun setupRecyclerView(view: View) {
        // The RecyclerView is looked up by id each time; the adapter is created once per view
        // creation from buildRows.
        view.findViewById<RecyclerView>(ViewIds.descriptionRecyclerView).layoutManager = LinearLayoutManager(activity)
        view.findViewById<RecyclerView>(ViewIds.descriptionRecyclerView).itemAnimator = DefaultItemAnimator()

        // Build all rows to display
        val rows = buildRows()
        // Add it to recycler view adapter
        val rowAdapter = ThirdPartyRowAdapter(rows)
        view.findViewById<RecyclerView>(ViewIds.descriptionRecyclerView).adapter = rowAdapter
    }

    private fun bindViews(view: View) {
        amountTextView = view.findViewById<TextView>(ViewIds.amountTextView)
        accountTextView = view.findViewById<TextView>(ViewIds.accountTextView)
        submitButton = view.findViewById<MaterialButton>(ViewIds.submitButton)
        // Update all Payment details
        val sessionState = SessionState.getInstance()
        val paymentSession = sessionState.paymentSession
        // Display payment method name
        view.findViewById<TextView>(ViewIds.paymentMethodTextView).text = SSMPOSApp.getPaymentTypeLabel(paymentSession?.reference, paymentSession?.paymentMethodType?.getTypeName())
        // Only card and QR payments set a mode label; other method types leave paymentModeTextView
        // as inflated.
        when (paymentSession?.paymentMethodType) {
            PaymentMethodType.PaymentMethodTypeCardPayment ->
                view.findViewById<TextView>(ViewIds.paymentModeTextView).text = SSMPOSApp.getPaymentTypeLabel(paymentSession.reference, paymentSession.paymentModeType?.getModeValue())
            PaymentMethodType.PaymentMethodTypeQRPayment -> {
                view.findViewById<TextView>(ViewIds.paymentModeTextView).text = resources.getString(R.string.QR_PAYMENT_PAYMENT_MODE_QR_TYPE, paymentSession.paymentModeType?.getModeValue(), paymentSession.qrType?.getQRType())
                // Show the more option name instead when one is set.
                val moreOptionType = paymentSession.moreOptionType
                // When a more option is set, its name replaces the QR mode label just written, and
                // the submit button is hidden, so startPayment cannot run from this screen.
                if (moreOptionType != null && moreOptionType.toString().isNotEmpty()) {
                    view.findViewById<TextView>(ViewIds.paymentModeTextView).text = moreOptionType.optionName
                    // More options doesn't use the Submit button
                    submitButton?.visibility = View.GONE
                }
            }
            else -> {}
        }
        // Set account number
        accountTextView?.text = AppInitializer.configuration2.accountNumber
        // Check if amount is preset
        val presetAmount = sessionState.thirdPartyRequest?.amount
        // A null, empty, zero or negative preset becomes "0". A preset that is not a whole number,
        // such as "12.50", makes toLong throw here.
        amountText = if (presetAmount.isNullOrEmpty() || presetAmount.toLong() <= 0L) {
            // set a default amount
            "0"
        } else {
            presetAmount
        }
        amountTextView?.text = CoreUtil.formatAmount(amountText)
    }

    /**
     * The limit comes from the NFC limit when the reader is NFC; otherwise it is the QR or the
     * card limit, depending on the session's payment mode. A missing limit becomes 0, which turns
     * off the upper check. Example: limit 50000 and amountText "60000" shows the exceeds alert and
     * returns false. The comparison uses amountText before cents are appended.
     */
    private fun validateAmount(): Boolean {
        // Pick the limit for the current reader or payment method.
        val maxAmount: Long = if (BaseDeviceManager.getInstance().deviceInfo == ReaderIOType.ReaderIOTypeNFC) {
            UserSession.getInstance().nfcAmountLimit?.toLong() ?: 0L
        } else {
            val paymentSession = SessionState.getInstance().paymentSession
            if (PaymentMethodType.fromPaymentModeId(paymentSession?.reference) == PaymentMethodType.PaymentMethodTypeQRPayment) {
                UserSession.getInstance().qrAmountLimit?.toLong() ?: 0L
            } else {
                UserSession.getInstance().cardAmountLimit?.toLong() ?: 0L
            }
        }

        // Empty text or any value of zero or below counts as a missing amount.
        if (amountText.isEmpty() || amountText.toDouble() <= 0) {
            // Missing amount.
            val title = resources.getString(R.string.ALERT_PAYMENT_MISSING_AMOUNT_TITLE)
            val msg = resources.getString(R.string.ALERT_PAYMENT_MISSING_AMOUNT_MSG)

            // Single-action dialog with no callback and request code 0, so dismissing it only
            // returns the user to this screen.
            AlertDialogManager.show3(SSMPOSApp.getActiveContext(), null, AlertDialogType.AlertDialogTypeSingleAction, 0, title, msg, SSMPOSApp.getActiveContext().getString(R.string.ALERT_BTN_OK), null)
            return false
        } else if (maxAmount > 0 && amountText.toLong() > maxAmount) {
            // Amount exceeds the limit.
            val title = resources.getString(R.string.ALERT_PAYMENT_EXCEEDS_AMOUNT_TITLE)
            val msg = resources.getString(R.string.ALERT_PAYMENT_EXCEEDS_AMOUNT_MSG)

            AlertDialogManager.show3(SSMPOSApp.getActiveContext(), null, AlertDialogType.AlertDialogTypeSingleAction, 0, title, msg, SSMPOSApp.getActiveContext().getString(R.string.ALERT_BTN_OK), null)
            return false
        }
        return true
    }

    /**
     * Load the item description data
     */
    private fun loadItemDescriptions() {
        // Builds a new list on each call, so repeated loads replace rather than add to the
        // previous items.
        itemDescriptions = ArrayList()
        val itemDescriptionArray = SessionState.getInstance().thirdPartyRequest?.itemDescriptionArray
        if (itemDescriptionArray != null && !itemDescriptionArray.isEmpty()) {
            itemDescriptions?.addAll(itemDescriptionArray)
        }
    }

    private fun setupClickListener() {
        if (submitButton != null) submitButton!!.setOnClickListener { startPayment() }
    }

    private fun startPayment() {
        // Check if payment is supported for any of enabled payment method(s)
        if (!UserSession.getInstance().isFastTapSupported && !UserSession.getInstance().isMposSupported) {
            AlertDialogManager.show3(SSMPOSApp.getActiveContext(), SSMPOSApp.getActiveContext() as AlertDialogCallback, AlertDialogType.AlertDialogTypeSingleAction, 1032, resources.getString(R.string.app_name), resources.getString(R.string.ALERT_PAYMENT_ERROR_NOT_SUPPORTED), resources.getString(R.string.ALERT_BTN_OK), null)
        } else {
            // Request location permission if it is not granted yet
            if (!PermissionUtil.hasPermission(SSMPOSApp.getActiveContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                // The flag is only set when the host is a PaymentMainActivity.
                val paymentMainActivity: AppBaseActivity? = activity as? PaymentMainActivity
                if (paymentMainActivity != null) {
                    paymentMainActivity.routeBackPrompted = true
                }
                // Requests the permission with request code 10000; this tap does not continue to
                // validation or payment.
                this.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 10000)
            } else {
                if (!validateAmount()) {
                    // Amount is missing or exceeds the limit.
                    return
                } else {
                    if (this.listener != null) {
                        // The host receives the amount already scaled by getAmountInCents.
                        this.listener!!.onThirdPartyPaymentStart(getAmountInCents())
                    }
                }
            }
        }
    }

    /**
     * Save amount text
     */
    fun saveAmount() {
        // Stores the cents-scaled amount in SessionState's mobileNumber field.
        SessionState.getInstance().mobileNumber = getAmountInCents()
    }

    /**
     * Rows are display-only: selection and click callbacks are empty, and every row uses a
     * SingleRowViewHolder.
     */
    private class ThirdPartyRowAdapter internal constructor(modelData: List<SingleRowModelVO>) : BaseRecyclerAdapter<SingleRowModelVO>(modelData) {

        override fun onRowSelectionChanged(item: SingleRowModelVO, wasSelected: Boolean) {}

        override fun onRowClicked(item: SingleRowModelVO) {}

        override fun createRowViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder<SingleRowModelVO> {
            return SingleRowViewHolder(this, parent, true)
        }
    }
}
