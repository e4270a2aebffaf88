/*
 * Collects the cardholder's signature on a drawing view and reports the result to the host
 * activity. newInstance stores the card details from an intent as fragment arguments, and onCreate
 * reads them back into fields. setupViews then fills the texts with recurring, refund or normal
 * payment wording and adds a SignatureView into the container. Submit stays disabled until the
 * SignatureView reports a touch through onSignatureTouched. Submit captures the container and
 * passes the signature string to the listener, while retry clears the drawing and notifies the
 * listener. signatureCount, set by newInstance or setRemainingAttempts, decides whether retry is
 * enabled.
 */
package payment.signature

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import app.base.BaseFragment
import com.baiduri.tap2pay.R
import com.google.android.material.button.MaterialButton
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentModeType
import my.com.elnefen.mpos.SSMPOSApp
import app.auth2.SessionState
import app.setup.AppInitializer
import app.signature.SignatureListener
import app.signature.SignatureView
import com.baiduri.tap2pay.R.id as ViewIds

class PaymentSignatureFragment() : BaseFragment(), SignatureListener {
    private var viewMap: MutableMap<Int, View> = mutableMapOf()
    private var signatureView: SignatureView? = null
    private var backButton: ImageButton? = null
    private var titleText: TextView? = null
    private var acknowledgementText: TextView? = null
    private var detailsText: TextView? = null
    private var loadingView: TextView? = null
    private var nameText: TextView? = null
    private var agreementText: TextView? = null
    private var retryButton: Button? = null
    private var submitButton: MaterialButton? = null
    private var signatureContainer: RelativeLayout? = null
    private var signatureCount: Int = 0
    private var listener: PaymentSignatureFragmentListener? = null
    private var amount: String? = null
    private var pan: String? = null
    private var applicationLabel: String? = null
    private var cardholderName: String? = null
    private var recurring: Boolean = false
    private var isRefund: Boolean = false

    /**
     * The host activity must implement the listener, or attaching throws a RuntimeException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is PaymentSignatureFragmentListener) {
            this.listener = context
        } else {
            throw RuntimeException(
                "${context.toString()} must implement PaymentSignatureFragmentListener"
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments are wrapped in a fresh Intent so that readExtras serves both the intent
        // from newInstance and the arguments the framework restores when the fragment is
        // recreated.
        arguments?.let { readExtras(Intent().putExtras(it)) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_signature, container, false)
        bindViews(view)
        setupViews()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun clearViews() {
        viewMap.clear()
    }

    private fun bindViews(view: View) {
        backButton = view.findViewById(ViewIds.signatureBackButton)
        titleText = view.findViewById(ViewIds.titleText)
        acknowledgementText = view.findViewById(ViewIds.acknowledgementText)
        detailsText = view.findViewById(ViewIds.detailsText)
        loadingView = view.findViewById(ViewIds.loadingView)
        nameText = view.findViewById(ViewIds.nameText)
        agreementText = view.findViewById(ViewIds.agreementText)
        retryButton = view.findViewById(ViewIds.retryButton)
        submitButton = view.findViewById(ViewIds.submitButton)
        signatureContainer = view.findViewById(ViewIds.signatureContainer)
    }

    /**
     * The host calls this to change the attempt count. Before the view exists, updateRetryButton
     * finds a null retryButton and does nothing, so only the count is stored.
     */
    fun setRemainingAttempts(count: Int)
    {
        signatureCount = count
        updateRetryButton()
    }

    private fun setupViews() {
        // isRefund is recomputed from the current payment session on every view setup. With no
        // session, the comparison is false and the normal agreement text is used.
        isRefund = SessionState.getInstance().paymentSession?.paymentModeType == PaymentModeType.PaymentModeTypeCardRefundPayment
        // For a recurring signature the title and details are hidden and only string resources are
        // shown. Amount, PAN and application label are not displayed.
        if (recurring) {
            titleText?.visibility = View.GONE
            detailsText?.visibility = View.GONE


            acknowledgementText?.text = SSMPOSApp.getActiveContext().getString(R.string.SIGNATURE_ACKNOWLEDGEMENT_TITLE)
            agreementText?.text = resources.getString(R.string.SIGNATURE_PAYMENT_AGREEMENT_TNC)
        } else {
            titleText?.text = AppInitializer.configuration2.titleText
            acknowledgementText?.text = amount
            // The is_tablet resource picks the layout of the details line: "label" then "PAN" on
            // two lines on tablets, and "label, PAN" on one line otherwise.
            if (resources.getBoolean(R.bool.is_tablet)) {
                detailsText?.text = "$applicationLabel\n$pan"
            }
            else {
                detailsText?.text = "$applicationLabel, $pan"
            }
            if (isRefund) {
                agreementText?.text =  resources.getString(R.string.SIGNATURE_PAYMENT_AGREEMENT_REFUND)
            }
            else {
                agreementText?.text = resources.getString(R.string.SIGNATURE_PAYMENT_AGREEMENT)
            }

        }
        nameText?.text = cardholderName
        // Submit starts disabled and only onSignatureTouched enables it, so an untouched pad
        // cannot be submitted.
        submitButton?.isEnabled = false
        updateRetryButton()

        // The SignatureView is built in code with the app's active context. Its delegate is this
        // fragment, so touches reach onSignatureTouched. It is added to fill the container.
        signatureView = SignatureView(SSMPOSApp.getActiveContext(), null)
        signatureView?.setDelegate(this)
        signatureView?.setBackgroundColor(Color.WHITE)
        signatureContainer?.addView(signatureView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        backButton?.setOnClickListener {
            listener?.onSignatureCancel()
        }
        retryButton?.setOnClickListener {
            retrySignature()
        }
        submitButton?.setOnClickListener {
            captureSignature()
        }
    }

    /**
     * Retry is enabled only while signatureCount is above zero. For example, a count of 2 leaves
     * it enabled, while 0 disables it and applies the grey borderless style.
     */
    private fun updateRetryButton() {
        retryButton?.text = buildRetryText()
        retryButton?.isEnabled = signatureCount > 0
        if (retryButton?.isEnabled == false) {
            retryButton?.setTextAppearance(
                SSMPOSApp.getActiveContext(),
                R.style.BorderlessButton_Grey
            )
        }
    }

    /**
     * An UnderlineSpan covers the whole retry label, from index 0 to its length.
     */
    private fun buildRetryText(): SpannableString {
        val retryStringText: String = getString(R.string.SIGNATURE_RETRY_FIRST_UNDERLINED)

        val spannableString = SpannableString(retryStringText)
        spannableString.setSpan(UnderlineSpan(), 0, spannableString.length, 0)
        return spannableString
    }

    // Clears the drawn signature; only allowed while a signature is present.
    private fun retrySignature() {
        // The submit button's enabled state serves as the flag that something has been drawn.
        // Retrying shows loadingView again and disables submit, restoring the state before the
        // first touch. signatureCount is not changed here; only newInstance and
        // setRemainingAttempts change it.
        if (submitButton?.isEnabled == true) {
            signatureView?.clear()
            loadingView?.visibility = View.VISIBLE
            submitButton?.isEnabled = false
            updateRetryButton()
            listener?.onRetry()
        }
    }

    /**
     * The SignatureView calls this through the SignatureListener delegate set in setupViews.
     */
    override fun onSignatureTouched() {
        submitButton?.isEnabled = true
        loadingView?.visibility = View.GONE
    }

    /**
     * The drawing cache is turned on before the container is handed to captureView. The signature
     * string is then read from the SignatureView, and the listener receives null if no
     * SignatureView exists.
     */
    private fun captureSignature() {
        signatureContainer?.isDrawingCacheEnabled = true
        signatureView?.captureView(signatureContainer)
        listener?.onSignatureCaptured(signatureView?.getSignatureString())
    }

    /**
     * A missing extra leaves its string field null. A null intent or null extras also makes
     * recurring fall back to false.
     */
    private fun readExtras(intent: Intent?) {
        amount = intent?.extras?.getString("Signature_Amount")
        applicationLabel = intent?.extras?.getString("Signature_Application_Label")
        pan = intent?.extras?.getString("Signature_Pan")
        cardholderName = intent?.extras?.getString("Signature_Name")
        recurring = intent?.extras?.getBoolean("Signature_Is_Recurring_Signature") ?: false
    }

    interface PaymentSignatureFragmentListener {
        fun onSignatureCancel()
        fun onRetry()
        fun onSignatureCaptured(signature: String?)
    }

    companion object {
        /**
         * Extras are kept as fragment arguments and copied into fields, and count seeds signatureCount
         * before any views exist.
         */
        fun newInstance(intent: Intent?, count: Int): PaymentSignatureFragment {
            val fragment = PaymentSignatureFragment()

            fragment.apply {
                this.signatureCount = count
                // If the intent or its extras are null, arguments stay null and onCreate skips
                // readExtras, keeping the values read just below.
                arguments = intent?.extras
                readExtras(intent)
            }

            return fragment
        }
    }
}
