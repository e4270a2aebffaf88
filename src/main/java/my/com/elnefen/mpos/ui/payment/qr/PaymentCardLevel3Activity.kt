/*
 * Shows the QR payment providers passed in through the intent as a list, each row with a logo
 * picked from its QR type. Tapping a row writes the chosen provider into the PaymentSelection, the
 * session and PaymentState, then either passes control to a pending third-party request or opens
 * the QR payment screen. onCreate must read the intent extras before the views are set up, because
 * the row list is built from them. While a third-party request is pending, the back button reports
 * a cancellation to the calling app instead of closing the screen.
 */
package my.com.elnefen.mpos.ui.payment.qr

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.attestation.PaymentState
import app.auth2.SessionState
import app.pelrefen.setOnSafeClickListener
import com.baiduri.tap2pay.R.id as ViewIds
import app.navigation.ThirdPartyIntegrationManager
import app.setup.PaymentSelection
import com.baiduri.tap2pay.R
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentMethodType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentModeType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.QRMode
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.QRType
import my.com.elnefen.SSMobileThirdPartyEngine.shared.ThirdPartyEnum
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums.AppFeature
import my.com.elnefen.mpos.common.Enums.RecyclerViewSelectionRowButton
import my.com.elnefen.mpos.model.vo.QRPaymentSelectionRowModelVO
import my.com.elnefen.mpos.model.vo.QRTypeVO
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity

class PaymentCardLevel3Activity: MPOSAppBaseActivity() {

    /**
     * Taken from the intent extras and null if that extra is absent; then no method title is shown
     * and onPaymentModeSelected skips the field updates in its apply block.
     */
    private var paymentSelection: PaymentSelection? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: RecyclerView.Adapter<*>? = null
    private var layoutManager: RecyclerView.LayoutManager? = null
    /**
     * The providers to offer; null or empty gives a list with no rows.
     */
    private var qrTypeList: List<QRTypeVO>? = null

    /**
     * The cancellation status "0" goes through ThirdPartyIntegrationManager, and
     * super.navigateBack is not called on that path, so this screen does not close itself here.
     */
    override fun navigateBack() {

        if(SessionState.getInstance().thirdPartyRequest != null) {
            // report the cancellation back to the calling app
            ThirdPartyIntegrationManager.sendStatus(
                "0",
                resources.getString(R.string.ALERT_THIRD_PARTY_APP_STATUS_MESSAGE_CANCELLED)
            )
        } else {
            super.navigateBack()
        }
    }

    /**
     * The colorId argument is ignored; this screen always asks the base class for white.
     */
    override fun setStatusBarColor2(colorId: Int) {
        super.setStatusBarColor2(R.color.colorWhite)
    }

    private inner class RowHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * The rows array is fixed when the adapter is built, so showing other rows needs a new
     * adapter.
     */
    private inner class RowAdapter: RecyclerView.Adapter<RowHolder> {

        val rows: Array<QRPaymentSelectionRowModelVO>

        constructor(rowModels: Array<QRPaymentSelectionRowModelVO>) : super() {
            rows = rowModels

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
            val inflater = LayoutInflater.from(parent.context)
            val rowView = inflater.inflate(R.layout.viewholder_qr_payment_selection_row, parent, false)
            return RowHolder(rowView)
        }

        /**
         * Text and icon come from the row model at this position; an icon id of 0 comes from
         * buildRowModels when it had no logo for the type.
         */
        override fun onBindViewHolder(holder: RowHolder, position: Int) {
            holder.itemView.findViewById<TextView>(R.id.lbl_row_name).text = rows[position].rowTitle
            holder.itemView.findViewById<ImageView>(R.id.row_img_view).setImageResource(rows[position].iconID)

            // The click handler passes the row's qrType value on, and onPaymentModeSelected takes
            // it as the chosen QRTypeVO.
            holder.itemView.setOnSafeClickListener {
                onPaymentModeSelected(rows[position].qrType)
            }
        }

        override fun getItemCount(): Int {

            return this.rows.size

        }

    }

    /**
     * The provider is worked out from each VO's paymentModeId with QRType.fromPaymentModeId, not
     * from its qrType field, and that result only picks the logo.
     */
    private fun buildRowModels(): Array<QRPaymentSelectionRowModelVO> {

        val buttonType: RecyclerViewSelectionRowButton = RecyclerViewSelectionRowButton.RightArrowButton
        val interactEnabled = true
        val qrTypeItems = mutableListOf<QRPaymentSelectionRowModelVO>()

        // A null or empty qrTypeList gives an empty array.
        if(qrTypeList != null && qrTypeList!!.isNotEmpty()) {
            for(qrTypeVO in qrTypeList!!) {
                val qrType = QRType.fromPaymentModeId(qrTypeVO.paymentModeId)
                // Stays 0 for any type the when below does not list, since its else branch does
                // nothing. QRTypeWechat and QRTypeWeChatPayCN both map to the same wechat logo.
                var qrTypeIconId = 0

                when(qrType) {
                    QRType.QRTypeDuitNow -> {
                        qrTypeIconId = R.drawable.ic_logo_duitnow
                    }
                    QRType.QRTypeAliPay -> {
                        qrTypeIconId = R.drawable.ic_logo_alipay
                    }
                    QRType.QRTypeTouchNGo -> {
                        qrTypeIconId = R.drawable.ic_logo_touchngo
                    }
                    QRType.QRTypeWechat -> {
                        qrTypeIconId = R.drawable.ic_logo_wechat
                    }
                    QRType.QRTypeWeChatPayCN -> {
                        qrTypeIconId = R.drawable.ic_logo_wechat
                    }
                    QRType.QRTypeMCash -> {
                        qrTypeIconId = R.drawable.ic_logo_mcash
                    }
                    QRType.QRTypeMaybank -> {
                        qrTypeIconId = R.drawable.ic_logo_maybank_qr
                    }
                    QRType.QRTypeGrabPay -> {
                        qrTypeIconId = R.drawable.ic_logo_grab_pay
                    }
                    QRType.QRTypeFasspay -> {
                        qrTypeIconId = R.drawable.ic_logo_fasspay
                    }
                    QRType.QRTypeBoost -> {
                        qrTypeIconId = R.drawable.ic_logo_boost
                    }
                    QRType.QRTypeAeon -> {
                        qrTypeIconId = R.drawable.ic_logo_aeon
                    }
                    QRType.QRTypeUnionPay -> {
                        qrTypeIconId = R.drawable.ic_logo_unionpay
                    }
                    QRType.QRTypeJoyWallet -> {
                        qrTypeIconId = R.drawable.ic_logo_joy_wallet
                    }
                    QRType.QRTypeShopeePay -> {
                        qrTypeIconId = R.drawable.ic_logo_shopee_pay
                    }
                    QRType.QRTypeMaya -> {
                        qrTypeIconId = R.drawable.ic_logo_maya
                    }
                    QRType.QRTypePH -> {
                        qrTypeIconId = R.drawable.ic_logo_ph
                    }
                    QRType.QRTypeAAPocket -> {
                        qrTypeIconId = R.drawable.ic_logo_aa_pocket
                    }
                    QRType.QRTypePay2Me -> {
                        qrTypeIconId = R.drawable.ic_logo_pay2me
                    }
                    QRType.QRTypeSakuPay -> {
                        qrTypeIconId = R.drawable.ic_logo_sakupay
                    }
                    QRType.QRTypeATLAS -> {
                        qrTypeIconId = R.drawable.ic_logo_atlas
                    }
                    QRType.QRTypePaydy -> {
                        qrTypeIconId = R.drawable.ic_logo_paydy
                    }
                    QRType.QRTypeViet -> {
                        qrTypeIconId = R.drawable.ic_logo_viet
                    }
                    else -> {

                    }
                }

                // Every row gets the same enabled flag and right-arrow button; only the VO, its
                // qrType and the icon differ.
                val qrTypeRowModel = QRPaymentSelectionRowModelVO(interactEnabled, buttonType, qrTypeVO, qrTypeVO.qrType, null, qrTypeIconId, false)
                qrTypeItems.add(qrTypeRowModel)
            }
        }

        return qrTypeItems.toTypedArray()

    }

    private fun readIntentExtras() {
        paymentSelection = intent.extras?.get("Payment_Selection_Str_Payment_Method") as PaymentSelection?
        qrTypeList = intent.extras?.get("QR_Payment_Selection_QR_Type_List") as List<QRTypeVO>?
    }

    /**
     * Depends on readIntentExtras having run, because buildRowModels reads qrTypeList and the
     * header reads paymentSelection.
     */
    private fun setupViews() {
        adapter = RowAdapter(buildRowModels())

        layoutManager = LinearLayoutManager(this)

        val rv = findViewById<RecyclerView>(R.id.qr_payment_recyclerview)

        // The adapter's row count never changes after it is built, which matches
        // setHasFixedSize(true).
        rv.setHasFixedSize(true)
        rv.layoutManager = layoutManager
        rv.adapter = adapter

        recyclerView = rv

        val titlePayment = paymentSelection?.paymentMethodType?.getTypeName()
        findViewById<TextView>(ViewIds.lbl_payment_method).text = titlePayment

        // Only card, QR and Branelia payment have a header image here; any other type, or a null
        // selection, leaves the image as the layout defines it.
        when(paymentSelection?.paymentMethodType) {
            PaymentMethodType.PaymentMethodTypeCardPayment -> findViewById<ImageView>(ViewIds.img_payment_method).setImageResource(R.drawable.img_one_time_payment_big)
            PaymentMethodType.PaymentMethodTypeQRPayment -> findViewById<ImageView>(ViewIds.img_payment_method).setImageResource(R.drawable.img_qr_payment_big)
            PaymentMethodType.PaymentMethodTypeBraneliaPayment -> findViewById<ImageView>(ViewIds.img_payment_method).setImageResource(R.drawable.img_branelia_payment_big)
            else -> { }
        }

    }

    /**
     * A null qrTypeVO sets reference and requestId to null and passes null to each fromModeId and
     * fromPaymentModeId lookup.
     */
    private fun onPaymentModeSelected(qrTypeVO: QRTypeVO?) {
        // The previous selection is cleared before this one is stored for the QR screen, which reads it later.
        SessionState.clearPaymentSession()
        paymentSelection?.apply {
            // The paymentModeId is stored as the reference here and as the PaymentState requestId
            // below.
            reference = qrTypeVO?.paymentModeId
            paymentModeType = PaymentModeType.fromModeId(qrTypeVO?.paymentModeId)
            qrType = QRType.fromPaymentModeId(qrTypeVO?.paymentModeId)
            // Uses the first QR mode as the default; an empty qrModeList gives no default mode.
            val qrMode = qrTypeVO?.qrModeList?.firstOrNull()?.qrModeId //default first qrmode
            this.qrMode = QRMode.fromId(qrMode)
        }

        // PaymentState keeps the same id as the selection's reference.
        PaymentState.instance.requestId = qrTypeVO?.paymentModeId

        // This must run before the hasRequest check, because it stores the updated selection in
        // the session and may resume the third-party flow.
        updateThirdPartyAction()

        // With a third-party request present, updateThirdPartyAction has already handed control
        // over, so no screen is opened here.
        if(!ThirdPartyIntegrationManager.hasRequest()) {
            launchQrPayment()
        }
    }

    /**
     * Session fields and the Branelia coupon are cleared before the next screen starts, so it
     * begins without them. Both branches start their activity from SSMPOSApp's active context with
     * the same From_Activity_Code.
     */
    private fun launchQrPayment() {
        SessionState.resetFields()
        SessionState.clearBraneliaCoupon()

        // The feature flag picks the screen: MMPQRPaymentActivity when MMPQR is supported,
        // otherwise QRPaymentActivity.
        if (AppFeature.MMPQR.isSupported) {
            val intent = Intent(SSMPOSApp.getActiveContext(), MMPQRPaymentActivity::class.java)
            intent.putExtra("From_Activity_Code", 5038)
            SSMPOSApp.getActiveContext().startActivity(intent)
        } else {
            val intent = Intent(SSMPOSApp.getActiveContext(), QRPaymentActivity::class.java)
            intent.putExtra("From_Activity_Code", 5038)
            SSMPOSApp.getActiveContext().startActivity(intent)
        }
    }

    private fun updateThirdPartyAction() {
        // The session gets a new PaymentSelection built from the one updated in
        // onPaymentModeSelected.
        SessionState.getInstance().paymentSession = PaymentSelection(paymentSelection)
        // Only a request whose action is the QR payment option is changed: it becomes a QR payment
        // with the chosen QR type, and then the third-party flow resumes.
        if(ThirdPartyIntegrationManager.hasRequest() &&
            SessionState.getInstance().thirdPartyRequest?.getActionType() == ThirdPartyEnum.ActionType.ActionTypeQRPaymentOption) {
            SessionState.getInstance().thirdPartyRequest?.setActionType(ThirdPartyEnum.ActionType.ActionTypeQRPayment)
            // The third-party QR type is found by the toString() text of the session's QR type.
            // Enum.valueOf throws IllegalArgumentException when that text names no
            // ThirdPartyEnum.QRType constant.
            SessionState.getInstance().thirdPartyRequest?.setQRType(ThirdPartyEnum.QRType.valueOf(SessionState.getInstance().paymentSession?.qrType.toString()))

            ThirdPartyIntegrationManager.resumeAfterLaunch()
        }
    }

    /**
     * The layout must be set before setupViews looks up its views, and readIntentExtras must come
     * before setupViews.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_payment_selection)

        super.setAppBarLeftButton(
            MPOSAppBaseActivity.AppBarLeftButton.BACK)

        readIntentExtras()

        setupViews()

    }


}
