/*
 * Shows a payment-method screen with two QR options, a proceed option for card payment and a grid
 * of accepted card logos, and starts the matching flow when one is tapped. onCreateView reads the
 * PaymentSelection from the arguments, binds the views, then setupClickListeners fills texts,
 * builds the logo rows and wires the taps. A QR tap builds a new selection from that QR type's
 * mode ID, while the proceed tap reuses the passed selection. Both paths store the selection in
 * SessionState and PaymentState, run attestation behind a loading dialog, and on success open the
 * next activity through navigateByRequestCode. onResume uses shared SessionState flags to choose
 * between the tutorial and the reader-connection prompt, and onActivityResult routes returning
 * result codes back into navigateByRequestCode.
 */
package app.ui.payment

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import app.attestation.AttestationDialogs
import app.attestation.PaymentState
import app.auth2.SessionState
import app.base.BaseFragment
import app.config2.UserSession
import cardreader.BaseDeviceManager
import app.pelrefen.setOnSafeClickListener
import com.baiduri.tap2pay.R.id as ViewIds
import app.loadingview.LoadingViewDialog
import app.navigation.ThirdPartyIntegrationManager
import app.setup.AppInitializer
import app.setup.PaymentSelection
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import com.baiduri.tap2pay.R
import valbeno.wrapper.SdkManager
import payment.CardType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentMethodType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentModeType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.QRType
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums.AppFeature
import my.com.elnefen.mpos.ui.bluetooth.ConnectBluetoothActivity
import my.com.elnefen.mpos.ui.landing.TabBaseManagerActivity
import my.com.elnefen.mpos.ui.payment.PaymentMainActivity
import my.com.elnefen.mpos.ui.payment.qr.MMPQRPaymentActivity
import my.com.elnefen.mpos.ui.payment.qr.QRPaymentActivity
import my.com.elnefen.mpos.ui.qr.QRMainActivity
import my.com.elnefen.mpos.ui.settings.SettingsMenuActivity
import my.com.elnefen.mpos.ui.branelia.BraneliaCouponActivity

class PaymentMethodFragment : BaseFragment() {

    // Views
    private var titleView: TextView? = null
    private var phTextView: TextView? = null
    private var mayaTextView: TextView? = null

    /**
     * Set by newInstance and read back from the arguments in onCreateView. It is null when the
     * fragment was built without that argument, and the proceed tap dereferences it with !!, so
     * that path depends on newInstance.
     */
    private var paymentMethod : PaymentSelection? = null
    /**
     * Receives the logo rows built in loadCardIcons. Rows are only appended, never removed.
     */
    private var cardLogoContainer: LinearLayout? = null

    private var phOption: ConstraintLayout? = null
    private var mayaOption: ConstraintLayout? = null
    private var thirdOption: ConstraintLayout? = null

    companion object {
        /**
         * paymentMethod is set here and kept in the fragment arguments, so a fragment that the
         * system recreates reads it back in onCreateView.
         */
        fun newInstance(ssMPOSPaymentMethod : PaymentSelection): PaymentMethodFragment {
            val fragment = PaymentMethodFragment()
            fragment.paymentMethod = ssMPOSPaymentMethod
            fragment.arguments = Bundle().apply { putSerializable("paymentMethod", ssMPOSPaymentMethod) }
            return fragment
        }
    }

    /**
     * Branches on the result code rather than the request code, and passes that value on as a
     * request code to navigateByRequestCode; for example, a result of 5039 opens QRMainActivity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (resultCode) {
            5001,
            5039 -> navigateByRequestCode(resultCode)
            // After the reader screen, continue to card payment only when the device manager reports it
            5036 -> if (BaseDeviceManager.getInstance().isPaused()) navigateByRequestCode(
                5016
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        paymentMethod = arguments?.getSerializable("paymentMethod") as PaymentSelection?
        val view = inflater.inflate(R.layout.fragment_all_payment, container, false)
        // bindViews must run before setupClickListeners, which writes text into and attaches
        // listeners to the views found here. Every access is null-safe, so a missing view is
        // skipped without an error.
        bindViews(view)
        setupClickListeners()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Once the PIN flag is set, or the HideTutorial feature is on, the reader prompt may be
        // shown. Otherwise the tutorial is shown.
        if (SessionState.getInstance().isPinSet || AppFeature.HideTutorial.isSupported()
        ) {
            if (BaseDeviceManager.getInstance().isBluetoothEnabled() &&
                !BaseDeviceManager.getInstance().isPaused() &&
                !SessionState.getInstance()
                    .isCardReaderReady && !AppInitializer
                    .configuration2.isReaderPromptDisabled
            ) {
                // Marking the reader ready before showing the prompt makes the !isCardReaderReady
                // test fail on the next onResume, so the prompt is not shown again while the flag
                // stays true.
                SessionState.getInstance().isCardReaderReady = true
                SessionState.getInstance().isProcessing = true
                (context as? TabBaseManagerActivity)?.showReaderConnection()
            }
        } else {
            // Setting isPinSet before showing the tutorial sends the next onResume into the first
            // branch, so the tutorial appears once.
            SessionState.getInstance().isPinSet = true
            (context as? TabBaseManagerActivity)?.showTutorial()
        }
    }

    /**
     * Each lookup uses ?., so a null view leaves every field null and the later ?. calls on these
     * fields do nothing.
     */
    private fun bindViews(view: View?) {
        cardLogoContainer = view?.findViewById(ViewIds.layoutCardLogos)
        thirdOption = view?.findViewById(ViewIds.layoutProceed)
        titleView = view?.findViewById(ViewIds.textTitle)
        phTextView = view?.findViewById(ViewIds.textQrPh)
        mayaTextView = view?.findViewById(ViewIds.textQrMaya)

        phOption = view?.findViewById(ViewIds.layoutQrPh)
        mayaOption = view?.findViewById(ViewIds.layoutQrMaya)
    }

    private fun setupClickListeners() {
        // Logos are built before texts and listeners. Because loadCardIcons appends rows to
        // cardLogoContainer, it relies on running once per inflated view.
        loadCardIcons()

        // Set text dynamically
        titleView?.text = SSMPOSApp.getPaymentTypeLabel((paymentMethod?.reference ?: ""), (paymentMethod?.paymentMethodType?.typeName ?: ""))
        // Option labels come from the QRType enum values, not from layout strings.
        phTextView?.text = QRType.QRTypePH.getQRType()
        mayaTextView?.text = QRType.QRTypeMaya.getQRType()

        // QR Code PH
        phOption?.setOnSafeClickListener {
            // Only the payment mode ID is passed; startPayment derives the whole selection from
            // it.
            startPayment(QRType.QRTypePH.getPaymentModeId())
        }

        // QR Code Maya
        mayaOption?.setOnSafeClickListener {
            startPayment(QRType.QRTypeMaya.getPaymentModeId())
        }

        // Proceed Next
        thirdOption?.setOnSafeClickListener {
            // The selection is stored here and, when fast tap is supported, stored again inside
            // checkAndProceed after resetFields. In the unsupported branch only this first write
            // remains.
            persistPaymentMethod(paymentMethod!!)
            checkAndProceed()
        }
    }

    /**
     * This maps each SDK card scheme to its CardType code, and schemes without a branch are
     * skipped. No Meldedex code comes from here, so the Meldedex icon can only appear through the
     * login info list.
     */
    private fun getSupportedCardTypes(): List<Int> {
        val types = mutableListOf<Int>()
        var cardSchemes = SdkManager.getInstance().supportedCardSchemes
        for (cardScheme in cardSchemes){
            when (cardScheme) {
                SdkManager.CardScheme.WrapperCardSchemeMccs -> types.add(CardType.CardTypeMccs.getCode())
                SdkManager.CardScheme.WrapperCardSchemeVisa -> types.add(CardType.CardTypeVisa.getCode())
                SdkManager.CardScheme.WrapperCardSchemeMaster -> types.add(CardType.CardTypeMaster.getCode())
                SdkManager.CardScheme.WrapperCardSchemeJcb -> types.add(CardType.CardTypeJcb.getCode())
                SdkManager.CardScheme.WrapperCardSchemeAmex -> types.add(CardType.CardTypeAmex.getCode())
                SdkManager.CardScheme.WrapperCardSchemeCup -> types.add(CardType.CardTypeUnionPay.getCode())
                SdkManager.CardScheme.WrapperCardSchemeVccs -> types.add(CardType.CardTypeVccs.getCode())
                SdkManager.CardScheme.WrapperCardSchemeDiscover -> types.add(CardType.CardTypeDiscover.getCode())
                SdkManager.CardScheme.WrapperCardSchemeMada -> types.add(CardType.CardTypeMada.getCode())
                else -> {}
            }
        }
        // Codes keep the SDK's scheme order, which becomes the logo order in loadCardIcons when
        // login info supplies no list.
        return types
    }

    /**
     * Opens the screen for a request code; a code with no branch does nothing. Only 5036 and 5041
     * use the fragment's startActivityForResult, so only those results return to this fragment's
     * onActivityResult. The other codes start from the active context.
     */
    private fun navigateByRequestCode(requestCode: Int) {
        when(requestCode) {
            5037 -> {
                // The MMPQR feature flag decides which QR payment activity handles the QR flow
                // started by startPayment.
                val intent = if (AppFeature.MMPQR.isSupported()) {
                    Intent(
                        SSMPOSApp.getActiveContext(),
                        MMPQRPaymentActivity::class.java
                    )
                } else {
                    Intent(
                        SSMPOSApp.getActiveContext(),
                        QRPaymentActivity::class.java
                    )
                }

                SSMPOSApp.getActiveContext().startActivity(intent)
            }
            // Started for result with the same code, so when the reader screen finishes with
            // result 5036, onActivityResult checks the device manager and may continue to 5016.
            5036 -> {
                val intent = Intent(
                    SSMPOSApp.getActiveContext(),
                    ConnectBluetoothActivity::class.java
                )
                intent.putExtra(
                    "Settings_Menu_Activity_State",
                    SettingsMenuActivity.SettingsMenuState.SettingsMenuReader
                )
                intent.putExtra("Connect_Bluetooth_Is_Show_Notification", false)

                // Start activity
                startActivityForResult(intent, 5036)
            }
            5039 -> {
                val intent = Intent(
                    SSMPOSApp.getActiveContext(),
                    QRMainActivity::class.java
                )
                SSMPOSApp.getActiveContext().startActivity(intent)
            }
            // Card payment screen, reached after successful attestation in checkAndProceed or
            // after the reader screen returns.
            5016 -> {
                val intent = Intent(
                    SSMPOSApp.getActiveContext(),
                    PaymentMainActivity::class.java
                )
                SSMPOSApp.getActiveContext().startActivity(intent)
            }
            5041 -> {
                val intent = Intent(
                    SSMPOSApp.getActiveContext(),
                    BraneliaCouponActivity::class.java
                )
                intent.putExtra(
                    "Branelia_Activity_Type",
                    BraneliaCouponActivity.ActivityType.FragmentBraneliaCashCoupon
                )
                startActivityForResult(intent, 5041)
            }
        }
    }

    /**
     * Card codes come from loginInfo.supportedCardSchemes when that string is non-empty, and from
     * the SDK otherwise. Each known code adds one drawable: the Mada code goes to the plain list,
     * every other known code goes to the indent list, and unknown codes are skipped. Both lists
     * are then laid out at most four icons per row.
     */
    private fun loadCardIcons() {

        val defaultImagePlain = mutableListOf<Drawable>()
        val defaultImageIndent = mutableListOf<Drawable>()
        var supportCards: List<Int> = emptyList()

        if(!SessionState.getInstance().loginInfo?.supportedCardSchemes.isNullOrEmpty()) {
            // A value such as "1|2|5" splits into [1, 2, 5]. Each piece must parse as an Int,
            // because toInt throws NumberFormatException, and that includes the empty piece left
            // by a trailing |.
            var keyList: List<String> =
                SessionState.getInstance().loginInfo?.supportedCardSchemes?.split("|") ?: emptyList()
            for (key in keyList) {
                supportCards += key.toInt()
            }
        } else {
            supportCards = getSupportedCardTypes()
        }

        // Logos follow the order of the codes, and a code listed twice adds its logo twice.
        for (card in supportCards) {

            if (card == CardType.CardTypeVisa.getCode()) {
                if (ContextCompat.getDrawable(requireContext(), R.drawable.ic_card_visa) != null) {
                    val iconVisa: Drawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_card_visa)!!
                    defaultImageIndent.add(iconVisa);
                }
            } else if (card == CardType.CardTypeMaster.getCode()) {
                if (ContextCompat.getDrawable(requireContext(), R.drawable.ic_card_mastercard) != null) {
                    val iconMaster: Drawable =
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_card_mastercard)!!
                    defaultImageIndent.add(iconMaster);
                }
            } else if (card == CardType.CardTypeAmex.getCode()) {
                if (ContextCompat.getDrawable(requireContext(), R.drawable.ic_card_amex) != null) {
                    val iconAmex: Drawable =
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_card_amex)!!
                    defaultImageIndent.add(iconAmex);
                }
            } else if (card == CardType.CardTypeJcb.getCode()) {
                if (ContextCompat.getDrawable(requireContext(), R.drawable.ic_card_jcb) != null) {
                    val iconJcb: Drawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_card_jcb)!!
                    defaultImageIndent.add(iconJcb);
                }
            } else if (card == CardType.CardTypeUnionPay.getCode()) {
                if (ContextCompat.getDrawable(requireContext(), R.drawable.ic_card_unionpay) != null) {
                    val iconUnionPay: Drawable =
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_card_unionpay)!!
                    defaultImageIndent.add(iconUnionPay);
                }
            } else if (card == CardType.CardTypeMccs.getCode()) {
                if (ContextCompat.getDrawable(requireContext(), R.drawable.ic_card_mccs) != null) {
                    val iconMccs: Drawable =
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_card_mccs)!!
                    defaultImageIndent.add(iconMccs);
                }
            } else if (card == CardType.CardTypeVccs.getCode()) {
                if (ContextCompat.getDrawable(requireContext(), R.drawable.ic_card_vccs) != null) {
                    val iconVccs: Drawable =
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_card_vccs)!!
                    defaultImageIndent.add(iconVccs);
                }
            } else if (card == CardType.CardTypeDiscover.getCode()) {
                if (ContextCompat.getDrawable(requireContext(), R.drawable.ic_card_discover) != null) {
                    val iconDiscover: Drawable =
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_card_discover)!!
                    defaultImageIndent.add(iconDiscover);
                }
            } else if (card == CardType.CardTypeMada.getCode()) {
                if (ContextCompat.getDrawable(requireContext(), R.drawable.ic_mada) != null) {
                    val iconDiscover: Drawable =
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_mada)!!
                    defaultImagePlain.add(iconDiscover);
                }
            } else if (card == CardType.CardTypeMeldedex.getCode()) {
                if (ContextCompat.getDrawable(requireContext(), R.drawable.ic_card_meldedex) != null) {
                    val iconMeldedex: Drawable =
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_card_meldedex)!!
                    defaultImageIndent.add(iconMeldedex);
                }
            }
        }

        // Weight for equal spacing
        val weightParams = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { weight = 1f }

        // A width of 0 with weight 1 splits a row's width evenly among its icons, and one params
        // object is shared by every ImageView. chunked(4) gives rows of at most four, so six logos
        // become a row of four and then a row of two.
        for (chunk in defaultImagePlain.chunked(4)) {

            val rowLayout = LinearLayout(activity).apply {
                // Inside this loop the plain list is non-empty, so these rows are WRAP_CONTENT
                // wide.
                layoutParams = LinearLayout.LayoutParams(
                    if (defaultImagePlain.size > 0) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    // setMargins takes pixels, so the 100 px top gap covers a different physical
                    // height on different screen densities.
                    setMargins(10, 100, 10, 20)
                }
                this.orientation = LinearLayout.HORIZONTAL
                this.gravity = Gravity.START
            }

            for (bitmap in chunk) {
                val imgView = ImageView(activity).apply {
                    layoutParams = weightParams
                    setImageDrawable(bitmap)
                }
                rowLayout.addView(imgView)
            }

            cardLogoContainer?.addView(rowLayout)
        }

        // Indent rows are added after any plain rows. With no plain logos they fill the width and
        // are centered; with plain logos they wrap and align to the start, matching the plain
        // rows.
        for (chunk in defaultImageIndent.chunked(4)) {

            val rowLayout = LinearLayout(activity).apply {
                layoutParams = LinearLayout.LayoutParams(
                    if (defaultImagePlain.size > 0) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(10, 100, 10, 20)
                }
                this.orientation = LinearLayout.HORIZONTAL
                this.gravity = if (defaultImagePlain.size > 0) Gravity.START else Gravity.CENTER
            }

            for (bitmap in chunk) {
                val imgView = ImageView(activity).apply {
                    layoutParams = weightParams
                    setImageDrawable(bitmap)
                }
                rowLayout.addView(imgView)
            }

            cardLogoContainer?.addView(rowLayout)
        }
    }

    /**
     * resetFields runs before initPaymentMethod, so the new selection is written after the reset.
     * The loading dialog is dismissed in the callback whatever the outcome, and a failed
     * attestation leaves the user on this screen. The active context must be an Activity, or the
     * cast throws ClassCastException. The last attest2 argument is true here and false on the card
     * path.
     */
    private fun startPayment(paymentMode: String) {
        SessionState.resetFields()

        initPaymentMethod(paymentMode)
        LoadingViewDialog.show(SSMPOSApp.getActiveContext(), R.style.Animation_Fade_In)
        AttestationDialogs.attest2(
            SSMPOSApp.getActiveContext() as Activity,
            { isSuccess, responseCode, responseMessage, values ->
                LoadingViewDialog.dismiss()
                if (isSuccess) {
                    navigateByRequestCode(5037)
                }
            },
            false,
            true
        )
    }

    private fun checkAndProceed() {

        // Fast tap support decides between card attestation and a not-supported alert. Only the
        // supported branch resets the session fields.
        if(UserSession.getInstance().isFastTapSupported) {
            SessionState.resetFields()
            persistPaymentMethod(paymentMethod!!)
            LoadingViewDialog.show(SSMPOSApp.getActiveContext(), R.style.Animation_Fade_In)
            AttestationDialogs.attest2(
                SSMPOSApp.getActiveContext() as Activity,
                { isSuccess, responseCode, responseMessage, values ->
                    LoadingViewDialog.dismiss()
                    if (isSuccess) {
                        navigateByRequestCode(5016)
                    }
                },
                false,
                false
            )
        } else {
            // Single-action alert with id 1032. Its callback reports the failure to a third-party
            // caller when one is pending.
            AlertDialogManager.show3(
                SSMPOSApp.getActiveContext(),
                { which, id ->  showNotSupportedAlert(which, id)},
                AlertDialogType.AlertDialogTypeSingleAction,
                1032,
                resources.getString(R.string.app_name),
                resources.getString(R.string.ALERT_PAYMENT_ERROR_NOT_SUPPORTED),
                resources.getString(R.string.ALERT_BTN_OK),
                null
            )
        }
    }

    /**
     * which and id are ignored. Status "0" with the not-supported text is sent only while
     * SessionState holds a third-party request.
     */
    private fun showNotSupportedAlert(`which`: Int, id: Int) {
        if (SessionState.getInstance().thirdPartyRequest != null) {
            ThirdPartyIntegrationManager.sendStatus(
                "0",
                resources.getString(R.string.ALERT_PAYMENT_ERROR_NOT_SUPPORTED)
            )
        }
    }

    /**
     * All four fields derive from the single mode ID, and reference keeps the raw ID, which
     * persistPaymentMethod then stores as the request ID. The local variable shadows the
     * paymentMethod field, so the field keeps the fragment's argument and a later proceed tap is
     * unaffected.
     */
    private fun initPaymentMethod(paymentMode:String) {
        var paymentMethod = PaymentSelection()
        paymentMethod.paymentMethodType = PaymentMethodType.fromPaymentModeId(paymentMode)
        paymentMethod.reference = paymentMode
        paymentMethod.paymentModeType = PaymentModeType.fromModeId(paymentMode)
        paymentMethod.qrType = QRType.fromPaymentModeId(paymentMode)
        persistPaymentMethod(paymentMethod)
    }

    /**
     * Writes the selection to both shared stores. SessionState gets a new PaymentSelection built
     * from it, and PaymentState gets its method type plus its reference as the request ID.
     */
    private fun persistPaymentMethod(paymentMethod: PaymentSelection) {
        SessionState.getInstance().paymentSession = PaymentSelection(paymentMethod)
        PaymentState.getInstance().setPaymentMethod(paymentMethod.paymentMethodType)
        PaymentState.getInstance().setRequestId(paymentMethod.reference)
    }
}
