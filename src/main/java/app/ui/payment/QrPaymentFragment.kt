/*
 * Shows a payment tab that lists the QR payment types of the app's QR payment method in a
 * RecyclerView and starts QR payment activities from it. onCreateView binds the card, title and
 * icon views and wires the card and title to checkQrSupport. checkQrSupport checks device support,
 * fills a fresh PaymentSelection in SessionState through prepareQrSession and opens the QR screen,
 * while tapping a row goes through saveSelectedQrType instead. onViewCreated filters the QR types,
 * picks a list or grid layout by device type and count, and builds the rows with
 * buildSelectionRows, which also stores the filtered list in SessionState.qrTypes for
 * updateSchemeIcon and prepareQrSession to read. Results from launched activities come back
 * through resultLauncher, which passes only codes 5001 and 5039 on to navigateByResultCode.
 */
package app.ui.payment

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.attestation.PaymentState
import app.auth2.SessionState
import app.base.BaseFragment
import app.config2.UserSession
import app.decoration.GridSpacingDecoration
import cardreader.BaseDeviceManager
import app.pelrefen.setOnSafeClickListener
import com.baiduri.tap2pay.R.id as ViewIds
import app.navigation.ThirdPartyIntegrationManager
import app.setup.AppInitializer
import app.setup.PaymentSelection
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import com.baiduri.tap2pay.R
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentMethodType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentModeType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.QRMode
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.QRType
import my.com.elnefen.SSMobileThirdPartyEngine.shared.ThirdPartyEnum
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.model.vo.PaymentMethodVO
import my.com.elnefen.mpos.model.vo.QRPaymentSelectionRowModelVO
import my.com.elnefen.mpos.model.vo.QRTypeVO
import my.com.elnefen.mpos.ui.base.AppBaseActivity
import my.com.elnefen.mpos.ui.landing.TabBaseManagerActivity
import my.com.elnefen.mpos.ui.login.LoginActivity
import my.com.elnefen.mpos.ui.payment.qr.MMPQRPaymentActivity
import my.com.elnefen.mpos.ui.payment.qr.QRPaymentActivity
import my.com.elnefen.mpos.ui.qr.QRMainActivity

/**
 * Payment tab fragment listing the available QR payment types.
 */
class QrPaymentFragment : BaseFragment(){

    /**
     * Assigned only at the end of onViewCreated, so before that onConfigurationChanged's
     * recyclerView calls do nothing and createLinearLayoutManager creates a new manager.
     */
    private var recyclerView: RecyclerView? = null
    private var adapter: RecyclerView.Adapter<*>? = null
    /**
     * Set in onViewCreated. onConfigurationChanged sets new managers directly on the RecyclerView
     * and leaves this field as it was.
     */
    private var layoutManager: RecyclerView.LayoutManager? = null
    private var cardView: CardView? = null
     private var titleView: TextView? = null
    private var containerLayout: ConstraintLayout? = null
    /**
     * Never visible together with fallbackIcon: setupClickListeners shows exactly one of the two,
     * depending on PaymentTabSupportSchemesIcon.
     */
    private var schemeIcon: ImageView? = null
    private var fallbackIcon: ImageView? = null

    /**
     * Read once when the fragment object is constructed. buildSelectionRows and onViewCreated both
     * filter this same reference.
     */
    private val paymentMethodList: List<PaymentMethodVO>? =
        SSMPOSApp.getPaymentMethodList()
    /**
     * Set to true only in the tablet branch of onViewCreated when more than eight QR types remain.
     * onConfigurationChanged reads it to choose between a grid and a linear layout after rotation.
     */
    private var gridEnabled: Boolean = false

    /**
     * Registered in a field initializer so that registration happens while the fragment is being
     * created, as the Activity Result API requires.
     */
    private val resultLauncher: ActivityResultLauncher<Intent> =
        this.registerForActivityResult<Intent, ActivityResult>(
            ActivityResultContracts.StartActivityForResult(),
            ActivityResultCallback { result: ActivityResult ->
                val resultCode = result.resultCode
                // Any other result code is ignored. Because 5001 relaunches login through this
                // same launcher, a login that again returns 5001 reopens login.
                if (resultCode == 5001 || resultCode == 5039) {
                    navigateByResultCode(result.resultCode)
                }
            }
        )

    /**
     * Called when the QR payment card or title is clicked.
     * Shows an alert if QR payment is not supported, otherwise prepares
     * the QR session and opens the QR payment screen.
     */
    private fun  checkQrSupport() {
        // When isFastTapSupported is true, every other check is skipped. Otherwise the alert shows
        // if isMposSupported is false, or if Bluetooth is off and the device manager reports
        // unsupported. Example: fast tap false, mPOS true, Bluetooth off, device supported gives
        // false || (true && false) = false, so the flow continues.
        if (!UserSession.getInstance().isFastTapSupported) {
            if (!UserSession.getInstance().isMposSupported || (!BaseDeviceManager.getInstance()
                    .isBluetoothEnabled && !BaseDeviceManager.getInstance().isSupported)
            ) {
                AlertDialogManager.show3(
                    SSMPOSApp.getActiveContext(),
                    { _: Int, _: Int ->
                        // Report the failure back to a pending third-party request
                        if (SessionState.getInstance().thirdPartyRequest != null) {
                            // Sends "0" with the same not-supported text the dialog shows.
                            ThirdPartyIntegrationManager.sendStatus(
                                "0",
                                this.resources.getString(R.string.ALERT_PAYMENT_ERROR_NOT_SUPPORTED)
                            )
                        }
                    },
                    AlertDialogType.AlertDialogTypeSingleAction,
                    1032,
                    this.resources.getString(R.string.app_name),
                    this.resources.getString(R.string.ALERT_PAYMENT_ERROR_NOT_SUPPORTED),
                    this.resources.getString(R.string.ALERT_BTN_OK),
                    null
                )
                // Returning here skips resetFields, so session fields stay as they were while the
                // alert is shown.
                return
            }
        }


        // Clears per-transaction session fields before prepareQrSession installs a new
        // PaymentSelection.
        SessionState.resetFields()

        prepareQrSession()
        // prepareQrSession may resume a third-party request and return early, but that return ends
        // only prepareQrSession. The QR screen is still opened here through the 5037 branch.
        navigateByResultCode(5037)
    }

    /**
     * Called when user selects a specific QR type.
     *
     * @param qrTypeVO the selected QR type VO
     */
    private fun saveSelectedQrType(qrTypeVO: QRTypeVO?){
        // A new PaymentSelection replaces the session on every row tap, so no field of an earlier
        // selection carries over.
        var paymentSelection: PaymentSelection = PaymentSelection()

        SessionState.getInstance().paymentSession = paymentSelection
        // Save QR type
        val session = SessionState.getInstance().paymentSession
        if (session != null) {
            session.paymentMethodType = PaymentMethodType.PaymentMethodTypeQRPayment
            // Reference, paymentModeType and qrType all come from the same paymentModeId. A null
            // qrTypeVO passes null to each lookup.
            session.reference = qrTypeVO?.paymentModeId
            session.paymentModeType = PaymentModeType.fromModeId(qrTypeVO?.paymentModeId)
            session.qrType = QRType.fromPaymentModeId(qrTypeVO?.paymentModeId)
            // Uses the first QR mode of the selected type. This expects qrModeList, when non-null,
            // to hold at least one entry, because get(0) on an empty list throws.
            session.qrMode =
                QRMode.fromId((qrTypeVO?.qrModeList?.get(0))?.qrModeId)
        }
        // PaymentState gets the QR method, and the QR one-time-payment mode id as request id,
        // whichever QR type was tapped.
        PaymentState.getInstance()
            .setPaymentMethod(PaymentMethodType.PaymentMethodTypeQRPayment)
        PaymentState.getInstance()
            .setRequestId(PaymentModeType.PaymentModeTypeQROneTimePayment.modeId)

        // Start the QR payment screen unless a third-party request is pending.
        val flow = ThirdPartyIntegrationManager
        // Unlike prepareQrSession, a pending third-party request here only suppresses the activity
        // launch. Nothing is resumed in this method.
        if (!flow.hasRequest()) {
            startQrPaymentActivity()
        }
        SessionState.clearPaymentSession()
    }

    /**
     * Starts the QR payment activity.
     */
    private fun startQrPaymentActivity() {
        // Resets session fields and the coupon before launching. Both branches pass
        // From_Activity_Code 5038, an extra that the 5037 path of navigateByResultCode does not
        // add.
        SessionState.resetFields()
        SessionState.clearBraneliaCoupon()

        // MMPQR support selects MMPQRPaymentActivity over QRPaymentActivity, the same choice
        // navigateByResultCode makes for 5037.
        if (Enums.AppFeature.MMPQR.isSupported()) {
            // MMPQRPaymentActivity
            val intent = Intent(
                SSMPOSApp.getActiveContext(),
                MMPQRPaymentActivity::class.java
            )
            intent.putExtra("From_Activity_Code", 5038)
            // Started from the active app context rather than through resultLauncher, so no result
            // comes back to this fragment.
            SSMPOSApp.getActiveContext().startActivity(intent)
        } else {
            val intent = Intent(
                SSMPOSApp.getActiveContext(),
                QRPaymentActivity::class.java
            )
            intent.putExtra("From_Activity_Code", 5038)
            SSMPOSApp.getActiveContext().startActivity(intent)
        }
    }

    /**
     * Navigate based on the given activity code.
     */
    private fun navigateByResultCode(resultCode: Int) {
        // Codes without a branch do nothing. 5001 goes through resultLauncher so the login result
        // is checked again, while 5037 and 5039 use plain startActivity and return no result.
        when (resultCode) {
            5001 -> {
                // Login
                val loginIntent = Intent(SSMPOSApp.getActiveContext(), LoginActivity::class.java)
                loginIntent.putExtra("Login_Activity_Type", LoginActivity.LoginActivityType.LoginActivityTypeLoginLevel2)
                loginIntent.putExtra("From_Activity_Code", 5013)
                resultLauncher.launch(loginIntent)
            }

            5037 -> {
                // UI for MMP and Non MMP
                if (Enums.AppFeature.MMPQR.isSupported) {
                    // UI for MMP
                    val mmpQRPaymentIntent = Intent(SSMPOSApp.getActiveContext(), MMPQRPaymentActivity::class.java)
                    SSMPOSApp.getActiveContext().startActivity(mmpQRPaymentIntent)
                } else {
                    // UI for Non MMP
                    val qrPaymentIntent = Intent(SSMPOSApp.getActiveContext(), QRPaymentActivity::class.java)
                    SSMPOSApp.getActiveContext().startActivity(qrPaymentIntent)
                }
            }

            5039 -> {
                val qrRevertMerchantVerificationIntent = Intent(SSMPOSApp.getActiveContext(), QRMainActivity::class.java)
                SSMPOSApp.getActiveContext().startActivity(qrRevertMerchantVerificationIntent)
            }
        }
    }

    /**
     * Updates the scheme icon based on the first session QR type.
     */
    private fun updateSchemeIcon() {
        // A null schemeIcon skips the image update, but the scale step below still runs.
        schemeIcon?.let {
            val sessionState = SessionState.getInstance()
            // A null or empty list leads to a null id for fromPaymentModeId.
            val firstQrType = sessionState.qrTypes?.firstOrNull()
            val qrType = QRType.fromPaymentModeId(firstQrType?.paymentModeId)
            // Get Logo according to Qr Type
            val iconResId: Int = when (qrType) {
                QRType.QRTypeAliPay -> R.drawable.illustration_otp_alipay
                QRType.QRTypeWechat, QRType.QRTypeWeChatPayCN -> R.drawable.illustration_otp_wechatpay
                QRType.QRTypeTouchNGo -> R.drawable.illustration_otp_touchngo
                QRType.QRTypeMaybank -> R.drawable.illustration_otp_maybankqr
                QRType.QRTypeGrabPay -> R.drawable.illustration_otp_grabpay
                QRType.QRTypeDuitNow -> R.drawable.illustration_otp_duitnowqr
                QRType.QRTypeMCash -> R.drawable.illustration_otp_mcash
                QRType.QRTypeBoost -> R.drawable.illustration_otp_boost
                QRType.QRTypeShopeePay -> R.drawable.illustration_otp_shopeepay
                QRType.QRTypePay2Me -> R.drawable.illustration_otp_pay2me
                QRType.QRTypeFasspay -> R.drawable.illustration_otp_fasspay
                QRType.QRTypeAeon -> R.drawable.illustration_otp_aeon
                QRType.QRTypeUnionPay -> R.drawable.illustration_otp_unionpay
                QRType.QRTypePaydy -> R.drawable.illustration_otp_paydy
                // QRTypeJoyWallet and QRTypeAAPocket use numeric drawable ids as they stand,
                // unlike the R.drawable references around them.
                QRType.QRTypeJoyWallet -> 2131231032
                QRType.QRTypeAAPocket -> 2131231015
                QRType.QRTypeATLAS -> R.drawable.illustration_otp_atlas
                QRType.QRTypeSakuPay -> R.drawable.illustration_otp_sakupay
                else -> 0
            }
            // An unmapped type maps to 0, and setImageResource(0) leaves the view with no
            // drawable. The inner let returns the value unchanged.
            it.setImageResource(iconResId.let { it1 -> it1 })
        }

        // Fit the Joy Wallet logo inside the icon view
        val qrTypeForScale = QRType.fromPaymentModeId(
            SessionState.getInstance().qrTypes?.firstOrNull()?.paymentModeId
        )
        // The type is looked up again from the same first entry, so it matches the one used for
        // the icon. Only QRTypeJoyWallet changes the scale type.
        val isJoyWallet = qrTypeForScale == QRType.QRTypeJoyWallet
        if (isJoyWallet) schemeIcon?.setScaleType(ImageView.ScaleType.FIT_CENTER)
    }

    /**
     * Prepares the QR payment session and resumes a pending third-party
     * QR payment option request.
     */
    private fun prepareQrSession(){
        // Defaults to QRModeShow. Only the non-FassBayar branch can keep this default, when no
        // entry matches.
        var qrMode: QRMode? = QRMode.QRModeShow

        val sessionFASSPAY =
            AppInitializer.configuration2.applicationIdentifier ==
                    Enums.ApplicationIdentifier.FassBayar.getValue()

        // Non-FassBayar apps with a non-empty list take the mode of a QRTypeDuitNow entry, the
        // last one if several match. When qrTypes holds the list stored by buildSelectionRows,
        // those entries were already removed for such apps, so nothing matches and qrMode stays
        // QRModeShow.
        if (!sessionFASSPAY && !SessionState.getInstance().qrTypes.isNullOrEmpty()) {
            // Take the QR mode of the DuitNow entry
            for (item in SessionState.getInstance().qrTypes!!) {
                if (item.qrType == QRType.QRTypeDuitNow.getQRType()) {
                    // Expects a matching entry's qrModeList to be non-empty when present.
                    qrMode = QRMode.fromId(item.qrModeList?.get(0)?.qrModeId)
                }
            }
        } else {
            // A null or empty list passes null to QRMode.fromId.
            qrMode = QRMode.fromId(
                SessionState.getInstance().qrTypes?.firstOrNull()?.qrModeList?.get(0)?.qrModeId
            )
        }

        // A new PaymentSelection is installed before either branch fills it.
        SessionState.getInstance().paymentSession = PaymentSelection()

        // With exactly one type, GetFirstQRType points the session at that type and its absence
        // points it at QRTypeDuitNow. Two or more types, an empty list or null all take the else
        // branch, which always selects QRTypeDuitNow and leaves qrMode unset.
        if (SessionState.getInstance().qrTypes?.size == 1) {
            val session = SessionState.getInstance().paymentSession
            if (session != null) {
                session.paymentMethodType = PaymentMethodType.PaymentMethodTypeQRPayment
                session.paymentModeType = PaymentModeType.PaymentModeTypeQROneTimePayment
                session.reference =
                    (if (Enums.AppFeature.GetFirstQRType.isSupported)
                        SessionState.getInstance().qrTypes?.get(0)?.paymentModeId
                    else
                        QRType.QRTypeDuitNow.getPaymentModeId())
                session.qrType =
                    (if (Enums.AppFeature.GetFirstQRType.isSupported)
                        QRType.fromPaymentModeId(
                            SessionState.getInstance().qrTypes?.get(0)
                                ?.paymentModeId
                        )
                    else
                        QRType.QRTypeDuitNow)
                session.qrMode = qrMode
            }
        } else {
            val session = SessionState.getInstance().paymentSession
            if (session != null) {
                session.paymentMethodType = PaymentMethodType.PaymentMethodTypeQRPayment
                session.paymentModeType = PaymentModeType.PaymentModeTypeQROneTimePayment
                session.reference = QRType.QRTypeDuitNow.getPaymentModeId()
                session.qrType = QRType.QRTypeDuitNow
            }
        }

        // Same method and request id that saveSelectedQrType sets.
        PaymentState.getInstance().setPaymentMethod(PaymentMethodType.PaymentMethodTypeQRPayment)
        PaymentState.getInstance().setRequestId(PaymentModeType.PaymentModeTypeQROneTimePayment.getModeId())

        // if third party request, resume it first.
        val flow = ThirdPartyIntegrationManager
        if (flow.hasRequest()) {
            val thirdPartyIntegrationRequestVO = SessionState.getInstance()
                .thirdPartyRequest
            // Only a request whose action is ActionTypeQRPaymentOption is converted. Any other
            // pending request leaves this method unchanged.
            if ((thirdPartyIntegrationRequestVO?.getActionType() ==
                        ThirdPartyEnum.ActionType.ActionTypeQRPaymentOption)
            ) {
                // The action becomes ActionTypeQRPayment, and the session's chosen QR type is
                // copied onto the request before resuming.
                SessionState.getInstance().thirdPartyRequest
                    ?.setActionType(ThirdPartyEnum.ActionType.ActionTypeQRPayment)

                // valueOf matches by name, so the session qrType's toString must equal a
                // ThirdPartyEnum.QRType constant name. A null qrType gives the string "null", and
                // valueOf throws.
                SessionState.getInstance().thirdPartyRequest?.setQRType(
                    ThirdPartyEnum.QRType.valueOf(
                        SessionState.getInstance().paymentSession?.qrType.toString()
                    )
                )

                flow.resumeAfterLaunch()
                return
            }
        }
    }



      /**
       * Reuses the RecyclerView's current manager if it is a LinearLayoutManager, which includes a
       * GridLayoutManager as a subclass, else creates one on the active context. Both the default
       * and the landscape case set HORIZONTAL, so the result is horizontal for every orientation
       * value.
       */
      private fun createLinearLayoutManager(orientation: Int): LinearLayoutManager {
        val linearLayoutManager = (if (recyclerView?.getLayoutManager()
                    is LinearLayoutManager
            ) recyclerView?.getLayoutManager() else null) as LinearLayoutManager?
        val ll = linearLayoutManager ?: LinearLayoutManager(
            SSMPOSApp.getActiveContext()
        )
        ll.orientation = LinearLayoutManager.HORIZONTAL
        when (orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> ll
                .orientation = LinearLayoutManager.HORIZONTAL
        }
        return ll
    }

    /**
     * Builds one row per remaining QR type. As side effects it stores the filtered list in
     * SessionState.qrTypes, refreshes the scheme icon for FassBayar, and shows or hides the icon
     * container. It must run after bindViews so that containerLayout and schemeIcon are set.
     */
    private fun buildSelectionRows(): Array<QRPaymentSelectionRowModelVO> {

        val table = mutableListOf<QRPaymentSelectionRowModelVO>()

        // Exact, case-sensitive match on the QR type name. The !! and [0] expect at least one QR
        // payment method, and only the first mode of the first such method is used.
        val qrPaymentMethod = paymentMethodList!!.filter { method ->
            method.paymentMethodValue.equals(
                PaymentMethodType.PaymentMethodTypeQRPayment.getTypeName(),
                ignoreCase = false
            )
        }
        val paymentMode = qrPaymentMethod[0].paymentModeList?.get(0)
        var qrTypes: List<QRTypeVO>? = paymentMode?.qrTypeList

        // DuitNow is excluded unless the app is FassBayar
        if (AppInitializer.configuration2.applicationIdentifier != Enums.ApplicationIdentifier.FassBayar.getValue()) {
            // Example: ids for [A, DuitNow, B] become [A, B] for any app other than FassBayar.
            qrTypes = qrTypes?.filter { item ->
                item.paymentModeId != QRType.QRTypeDuitNow.getPaymentModeId()
            }
        }

        // This filtered list is what updateSchemeIcon, prepareQrSession and the row loop below
        // read.
        SessionState.getInstance().qrTypes = qrTypes

        // Update the QR scheme logo for FassBayar
        if (AppInitializer.configuration2.applicationIdentifier ==
            Enums.ApplicationIdentifier.FassBayar.getValue()) {

            updateSchemeIcon()
        }

        // Show/Hide bottom container based on available QR types
        containerLayout?.let{
            // True only for a non-null, non-empty list. The container is also hidden whenever
            // HideBottomQRIcons is supported.
            val hasQrTypes = SessionState.getInstance().qrTypes
                ?.takeIf { it.isNotEmpty() } != null

            it.visibility = if (hasQrTypes && !Enums.AppFeature.HideBottomQRIcons.isSupported) View.VISIBLE else View.GONE

        }

        // Expects qrTypes to be non-null here. Rows keep the list's order, so the adapter shows
        // types in the order received.
        SessionState.getInstance().qrTypes!!.forEach { item->
            val qrType = QRType.fromPaymentModeId(item.paymentModeId)
            val iconID : Int
            // Icon ids are numeric drawable ids as they stand, except QRTypeBoost, which uses an
            // R.drawable reference. Unmapped types get 0 and show no image.
            when(qrType){
                QRType.QRTypeAliPay -> {
                    iconID = 2131230865
                }
                QRType.QRTypeTouchNGo -> {
                    iconID = 2131230877
                }
                QRType.QRTypeWeChatPayCN,
                QRType.QRTypeWechat ->{
                    iconID = 2131230879
                }
                QRType.QRTypeMCash -> {
                    iconID = 2131230873
                }
                QRType.QRTypeMaybank -> {
                    iconID = 2131230872
                }
                QRType.QRTypeGrabPay -> {
                    iconID = 2131230871
                }
                QRType.QRTypeFasspay -> {
                    iconID = 2131230870
                }
                QRType.QRTypeDuitNow -> {
                    iconID = 2131230869
                }
                QRType.QRTypeBoost -> {
                    iconID = R.drawable.dashboard_qr_boostpay
                }
                QRType.QRTypeAeon -> {
                    iconID = 2131230864
                }
                QRType.QRTypeUnionPay -> {
                    iconID = 2131230878
                }
                QRType.QRTypeShopeePay -> {
                    iconID = 2131230876
                }
                QRType.QRTypeJoyWallet -> {
                    iconID = 2131231014
                }
                QRType.QRTypeMaya -> {
                    iconID = 2131231008
                }
                QRType.QRTypePH ->{
                    iconID = 2131231045
                }
                QRType.QRTypeAAPocket -> {
                    iconID = 2131230998
                }
                QRType.QRTypePay2Me -> {
                    iconID = 2131230874
                }
                QRType.QRTypeSakuPay -> {
                    iconID = 2131230875
                }
                QRType.QRTypeATLAS-> {
                    iconID = 2131230866
                }
                QRType.QRTypeViet-> {
                    iconID = 2131231052
                }
                else -> iconID = 0
            }

            // The adapter later reads rowTitle, iconID and qrType from each row built here.
            table.add(
                QRPaymentSelectionRowModelVO(
                    true,
                    Enums.RecyclerViewSelectionRowButton.RightArrowButton,
                    item,
                    item.qrType,
                    null,
                    iconID,
                    false
                )
            )
        }

        return table.toTypedArray()

    }

    /**
     * Rows are fixed at construction and never changed by the adapter, so a different list needs a
     * new adapter.
     */
    inner class PaymentAdapter(private val myDataset: Array<QRPaymentSelectionRowModelVO>) :
        RecyclerView.Adapter<PaymentAdapter.SelectionViewHolder>() {
        override fun onBindViewHolder(holder: SelectionViewHolder, position: Int) {
            // Views are looked up by id on every bind rather than cached in the holder.
            holder.rowView.findViewById<TextView>(R.id.more_option_qr_lbl).text =
                myDataset[position].rowTitle
            holder.rowView.findViewById<ImageView>(R.id.more_option_qr_icon).setImageResource(myDataset[position].iconID)

            // The listener captures position at bind time. A tap resets session fields, then saves
            // the row's QR type, which builds the payment session and may start the QR screen.
            holder.rowView.setOnSafeClickListener {
                    SessionState.resetFields()
                    saveSelectedQrType(myDataset[position].qrType)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectionViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.viewholder_more_option_qr_selection, parent, false)

            return SelectionViewHolder(view)
        }

        override fun getItemCount(): Int {
            return myDataset.size
        }

        /**
         * Holds only the row view. Its children are found in onBindViewHolder.
         */
        inner class SelectionViewHolder(view: View) : RecyclerView.ViewHolder(view){
            val rowView: View = view
        }
    }

    /**
     * Binds all layout views to their references.
     */
    private fun bindViews(view: View?) {

        // With a null view, every field is set to null, and the later ?. calls skip them.
        cardView = view?.findViewById(ViewIds.qrPaymentCard)
        titleView = view?.findViewById(ViewIds.qrPaymentTitle)
        containerLayout = view?.findViewById(ViewIds.qrIconContainer)
        schemeIcon = view?.findViewById(ViewIds.qrSchemeIcon)
        fallbackIcon = view?.findViewById(ViewIds.qrDefaultIcon)


    }

    /**
     * Sets up click listeners for all interactive elements.
     */
    private fun setupClickListeners() {
        // Card and title both run checkQrSupport.
        cardView?.setOnSafeClickListener {
            checkQrSupport()
        }
        titleView?.setOnSafeClickListener {
            checkQrSupport()
        }
        // Scheme icon visibility
        if (Enums.LayoutFeature.PaymentTabSupportSchemesIcon.isSupported) {
            // Exactly one of the scheme and fallback icons is visible, chosen by the
            // PaymentTabSupportSchemesIcon layout feature.
            schemeIcon?.visibility = View.VISIBLE
            fallbackIcon?.visibility = View.GONE
        } else {
            schemeIcon?.visibility = View.GONE
            fallbackIcon?.visibility = View.VISIBLE
        }


    }

    /**
     * Called when the configuration is changed.
     * Support tablet screen.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        // Only tablets react. On other devices the layout set in onViewCreated stays after
        // rotation.
        super.onConfigurationChanged(newConfig)
        if (resources.getBoolean(R.bool.is_tablet)) {
            val activity = requireActivity()

            // Let the host activity refresh its layout
            (activity as? AppBaseActivity)?.applyOrientation()

            // Refresh UI
            updateSchemeIcon()

            // Set up the RecyclerView
            recyclerView?.setLayoutManager(createLinearLayoutManager(newConfig.orientation))
            // The manager set just above is replaced for portrait and landscape. Any other
            // orientation value keeps that horizontal linear manager.
            when (newConfig.orientation) {
                Configuration.ORIENTATION_PORTRAIT -> if (gridEnabled == true) {
                    // The span count is the screen width in pixels divided by 220 using integer
                    // division, e.g. 1080 / 220 = 4 columns. The !! expects the fragment to still
                    // have a context.
                    recyclerView?.setLayoutManager(
                        GridLayoutManager(
                            context,
                            this.context?.resources?.displayMetrics?.widthPixels!! / 220,
                            GridLayoutManager.VERTICAL,
                            false
                        )
                    )
                } else {
                    recyclerView?.setLayoutManager(
                        LinearLayoutManager(
                            context,
                            LinearLayoutManager.HORIZONTAL,
                            false
                        )
                    )
                }

                // The landscape grid uses two horizontal rows, matching the tablet landscape
                // layout in onViewCreated.
                Configuration.ORIENTATION_LANDSCAPE -> if (gridEnabled == true) {
                    recyclerView?.setLayoutManager(
                        GridLayoutManager(
                            context,
                            2,
                            GridLayoutManager.HORIZONTAL,
                            false
                        )
                    )
                } else recyclerView?.setLayoutManager(
                    LinearLayoutManager(
                        context,
                        LinearLayoutManager.HORIZONTAL,
                        false
                    )
                )
            }
        }
    }

    /**
     * Creates the view for the QR payment tab.
     * Inflates layout and binds views, sets up click listeners.
     */

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflation, view binding and click wiring happen here. The RecyclerView is set up later,
        // in onViewCreated.
        val view: View? = inflater.inflate(R.layout.fragment_new_qr_payment, container, false)
        bindViews(view)
        // Must follow bindViews, because the listeners are attached to the bound fields.
        setupClickListeners()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Shows the tutorial once; otherwise auto-starts card processing when
     * Bluetooth is on and the card reader is not ready yet.
     */
    override fun onResume() {
        // Each resume runs at most one of the two branches. The tutorial comes first, and
        // isUserGuideShown is set before showing it so it appears only once per SessionState.
        super.onResume()
        val sessionState = SessionState.getInstance()

        if (!sessionState.isUserGuideShown && !Enums.AppFeature.HideTutorial.isSupported) {
            sessionState.isUserGuideShown = true
            (this.context as? TabBaseManagerActivity)?.showTutorial()
        } else if (BaseDeviceManager.getInstance().isBluetoothEnabled &&
            !BaseDeviceManager.getInstance().isPaused() &&
            !sessionState.isCardReaderReady &&
            !AppInitializer.configuration2.isReaderPromptDisabled
        ) {
            // Marking the reader ready before showReaderConnection keeps later resumes from starting
            // it again.
            sessionState.isCardReaderReady = true
            sessionState.isProcessing = true
            // The flags above are set even when the context is not a TabBaseManagerActivity and no
            // prompt is shown.
            val activity = this.context as? TabBaseManagerActivity
            activity?.showReaderConnection()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

       // This local shadows the field until the last line assigns it.
       val recyclerView: RecyclerView = view.findViewById(R.id.fragment_new_payment_qr_more_option_recycler_view)

        // Repeats the filter of buildSelectionRows only to count the types for the layout choice.
        // buildSelectionRows recomputes the list for the rows.
        var qrPaymentMethod = paymentMethodList?.filter { method ->
                method.paymentMethodValue.equals(
                    PaymentMethodType.PaymentMethodTypeQRPayment.getTypeName(),
                    ignoreCase = false
                )
            }
        // get(0) expects at least one QR payment method with at least one mode. A null
        // paymentMethodList gives null qrTypes, and the !! below then throws.
        var paymentMode = qrPaymentMethod?.get(0)?.paymentModeList?.get(0)
        var qrTypes: List<QRTypeVO>? = paymentMode?.qrTypeList


        // DuitNow is excluded unless the app is FassBayar
        if (AppInitializer.configuration2.applicationIdentifier !=
            (Enums.ApplicationIdentifier.FassBayar.value)) {
            qrTypes = qrTypes?.filter { item ->
                item.paymentModeId != QRType.QRTypeDuitNow.paymentModeId
            }
        }

        // Set up the RecyclerView
        if (recyclerView.resources.getBoolean(R.bool.is_tablet)) {
            // On tablets, more than eight types use a grid: two horizontal rows in landscape, or
            // width/220 vertical columns in portrait. Eight or fewer use a single horizontal line.
            // Example: 9 types on a 1600-pixel-wide portrait tablet give 1600 / 220 = 7 columns.
            if (qrTypes!!.size > 8) {
                gridEnabled = true
                // Set up the RecyclerView
                layoutManager = if (recyclerView.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                    GridLayoutManager(
                        recyclerView.context,
                        2,
                        GridLayoutManager.HORIZONTAL,
                        false
                    )
                else
                    GridLayoutManager(
                        recyclerView.context,
                        recyclerView.context.resources.displayMetrics.widthPixels / 220,
                        GridLayoutManager.VERTICAL,
                        false
                    )
            } else {
                layoutManager = LinearLayoutManager(
                    recyclerView.context,
                    RecyclerView.HORIZONTAL,
                    false
                )
            }

            // Rows are built after the layout choice, and this call also updates SessionState and
            // the icon container.
            adapter = PaymentAdapter(buildSelectionRows())
            recyclerView.setLayoutManager(layoutManager)
            recyclerView.adapter = adapter
            recyclerView.itemAnimator = DefaultItemAnimator()
            recyclerView.setHasFixedSize(true)
        } else {
            // On phones, more than eight types use the list margin and a two-row horizontal grid,
            // otherwise the standard margin and a four-column vertical grid. Example: 9 types give
            // 2 rows scrolling sideways, while 6 types give rows of 4 and 2.
            val horizontalMarginRes =
                if (qrTypes!!.size > 8)  R.dimen.landing_screen_rv_horizontal_margin_list
                else  R.dimen.landing_screen_rv_horizontal_margin
            val margin = recyclerView.resources.getDimensionPixelSize(horizontalMarginRes)

            if (qrTypes.size > 8) {
                layoutManager = GridLayoutManager(recyclerView.context, 2, RecyclerView.HORIZONTAL, false)
                // The large grid gets both GridSpacingDecoration and the margin spacing, while the
                // small grid gets only the margin spacing.
                recyclerView.addItemDecoration(GridSpacingDecoration())

                recyclerView.addItemDecoration(SpacingDecoration(margin))
            } else {
                layoutManager = GridLayoutManager(recyclerView.context, 4, RecyclerView.VERTICAL, false)
                recyclerView.addItemDecoration(SpacingDecoration(margin))
            }

            adapter = PaymentAdapter(buildSelectionRows())
            recyclerView.layoutManager = layoutManager
            recyclerView.adapter = adapter
            recyclerView.itemAnimator = DefaultItemAnimator()
            recyclerView.setHasFixedSize(true)
        }
        // Stored last so that onConfigurationChanged and createLinearLayoutManager work on this
        // view.
        this.recyclerView = recyclerView
    }
}
