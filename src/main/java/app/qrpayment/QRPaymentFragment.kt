/*
 * Shows the QR code for a payment and the sale details around it, and passes button taps to the
 * host through QRPaymentListener. Sale data arrives through newInstance or applyQrStart and is
 * kept in private fields. When the view is created, bindViews picks one of two sets of views by
 * the RevampPaymentTab feature. renderQrCode then turns barcodeData into a cropped bitmap plus a
 * per-type logo, and updateViews writes that bitmap, the amount and the session labels into the
 * bound views. The payment session held by SessionState supplies the QR type and labels and
 * receives the finished bitmap, and the same steps run again whenever the fragment is shown after
 * being hidden.
 */
package app.qrpayment

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import app.attestation.CoreUtil
import app.auth2.SessionState
import app.base.BaseFragment
import app.config2.UserSession
import com.baiduri.tap2pay.R.id as ViewIds
import app.setup.AppInitializer
import barcode.BarcodeFactory
import com.baiduri.tap2pay.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.zxing.WriterException
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.model.vo.QRStartVO

/**
 * Must be attached to a context that implements QRPaymentListener. Every view field stays null
 * until bindViews runs, so each view access uses ?. and is skipped before then.
 */
class QRPaymentFragment : BaseFragment() {

    companion object Factory {
        /**
         * Copies the QRStartVO fields into a new fragment before it is attached, using the same
         * mapping as applyQrStart. With a null vo every field becomes null, so the Int fields lose
         * their 0 defaults and renderQrCode finds no barcode data to draw.
         */
        fun newInstance(vo: QRStartVO?): QRPaymentFragment {
            val fragment = QRPaymentFragment()
            fragment.barcodeData = vo?.barcodeData
            fragment.qrId = vo?.qrId
            fragment.traceNo = vo?.traceNo
            fragment.qrExpireTime = vo?.qrExpireTime
            fragment.qrInquiryTime = vo?.qrInquiryTime
            fragment.transactionRequestId = vo?.transactionRequestID
            // The net amount is used only when isRebateContinue is true. False, null or a null vo
            // all take vo?.amount, which is itself null when vo is null.
            fragment.amount = if (vo?.isRebateContinue == true) vo.amountNet else vo?.amount
            return fragment
        }
    }

    /**
     * Set in onAttach and cleared in onDetach. Button handlers call it with ?., so a tap after
     * detach does nothing.
     */
    var listener: QRPaymentListener? = null
    /**
     * Latest cropped code image. renderQrCode also copies it into the SessionState singleton, and
     * updateViews and showQr put it into qrImageView and logoImageView.
     */
    internal var qrBitmap: Bitmap? = null
    /**
     * Logo for the current QR type. Types without a branch in renderQrCode leave the previous
     * value in place.
     */
    internal var typeLogoBitmap: Bitmap? = null
    private var amount: String? = null
    private var qrId: String? = null
    private var traceNo: String? = null

    private var barcodeData: String? = null
    private var qrExpireTime: Int? = 0
    private var qrInquiryTime: Int? = 0
    private var transactionRequestId: Int? = 0

    private var qrImageView: ImageView? = null
    private var titleText: TextView? = null
    private var modeText: TextView? = null
    private var merchantText: TextView? = null
    private var amountText: TextView? = null
    private var referenceText: TextView? = null
    private var qrIdText: TextView? = null
    private var primaryLayout: ConstraintLayout? = null
    private var fadeLayout: ConstraintLayout? = null
    private var fabButton: FloatingActionButton? = null
    private var mainScroll: ScrollView? = null
    private var altScroll: ScrollView? = null
    private var shareButton: MaterialButton? = null
    private var doneButton: MaterialButton? = null
    private var cancelButton: MaterialButton? = null
    private var qrLayout: ConstraintLayout? = null
    private var duitNowLayout: ConstraintLayout? = null
    private var logoImageView: ImageView? = null
    private var qrTypeIcon: ImageView? = null
    private var qrCard: CardView? = null
    private var vietLogoView: ImageView? = null
    private var kbankTextOne: TextView? = null
    private var kbankTextTwo: TextView? = null

    /**
     * Reloads the sale data into an existing fragment and returns it for chaining. Views are not
     * touched here; the new code is drawn the next time renderQrCode and updateViews run, as
     * onHiddenChanged does when the fragment is shown.
     */
    fun applyQrStart(vo: QRStartVO?): QRPaymentFragment {
        barcodeData = vo?.barcodeData
        qrId = vo?.qrId
        traceNo = vo?.traceNo
        qrExpireTime = vo?.qrExpireTime
        qrInquiryTime = vo?.qrInquiryTime
        transactionRequestId = vo?.transactionRequestID
        amount = if (vo?.isRebateContinue == true) vo.amountNet else vo?.amount
        return this
    }

    /**
     * Writes session and sale data into whichever view set bindViews bound, so it must run after
     * bindViews and after renderQrCode, whose qrBitmap it displays. It reads paymentSession from
     * SessionState on each call, so the labels follow the current session rather than values
     * stored in this fragment.
     */
    internal fun updateViews() {
        // This flag must match the one bindViews used, because it decides which scroll view is
        // visible and the bound views live inside one of them.
        if (Enums.AppFeature.RevampPaymentTab.isSupported()) {
            mainScroll?.visibility = View.GONE
            altScroll?.visibility = View.VISIBLE
            shareButton?.visibility = View.VISIBLE
            // The revamp string takes a single argument, the QR type name joined with the receipt
            // label. The other string takes the mode value and the QR type as two separate
            // arguments.
            modeText?.text = resources.getString(
                R.string.QR_NEW_PAYMENT_PAYMENT_MODE_QR_TYPE,
                SessionState.getInstance().paymentSession?.qrType?.qrType + " " + resources.getString(
                    R.string.BTN_QR_RECEIPT
                )
            )
        } else {
            mainScroll?.visibility = View.VISIBLE
            altScroll?.visibility = View.GONE
            shareButton?.visibility = View.GONE
            modeText?.text = resources.getString(
                R.string.QR_PAYMENT_PAYMENT_MODE_QR_TYPE,
                SessionState.getInstance().paymentSession?.paymentModeType?.modeValue,
                SessionState.getInstance().paymentSession?.qrType?.qrType
            )
        }

        // titleText is bound only in the non-revamp branch of bindViews, so under RevampPaymentTab
        // this assignment is skipped.
        titleText?.text = SSMPOSApp.getPaymentTypeLabel(
            SessionState.getInstance().paymentSession?.reference,
            SessionState.getInstance().paymentSession?.paymentMethodType?.typeName
        )

        merchantText?.text = AppInitializer.configuration2.merchantName
        // amount holds either the net or the gross value, as chosen in applyQrStart or
        // newInstance; CoreUtil formats it for display.
        amountText?.text = CoreUtil.formatAmount(amount)
        qrIdText?.text = qrId

        // Each handler only forwards to the listener, and the host decides what the tap does.
        fabButton?.setOnClickListener {
            listener?.onShareRequested()
        }

        doneButton?.setOnClickListener {
            listener?.onCancelRequested()
        }
        cancelButton?.setOnClickListener { listener?.onRefreshRequested() }
        cancelButton?.visibility = View.VISIBLE

        shareButton?.setOnClickListener {
            listener?.onDoneRequested()
        }

        qrImageView?.setImageBitmap(qrBitmap)
        // logoImageView sits in the DuitNow layout, so it gets the same code image and is ready if
        // showDuitNowLayout has swapped layouts.
        logoImageView?.setImageBitmap(qrBitmap)

        if (SessionState.getInstance().paymentSession?.qrType === SSMobileCoreEnumType.QRType.QRTypeViet) {
            vietLogoView?.setImageBitmap(typeLogoBitmap)
        }

        // Runs before showQrIdText below. With both features on, qrIdText is hidden here and made
        // visible again there, while the reference text and the status layout stay hidden.
        if (Enums.AppFeature.MMPQR.isSupported()){
            hideStatusViews()
        }

        if (Enums.AppFeature.RevampPaymentTab.isSupported()){
            showQrIdText()
        }

        if (AppInitializer.configuration2.applicationIdentifier == Enums.ApplicationIdentifier.KBank.getValue()){
            kbankTextOne?.text = UserSession.instance.transactionLimit
            kbankTextTwo?.text = UserSession.instance.fallbackTerminalId
        }
    }

    /**
     * The done button is always shown, and the cancel button only with MMPQRCancelTransaction.
     * Nothing in this fragment hides them again.
     */
    internal fun showActionButtons() {
        doneButton?.visibility = View.VISIBLE
        if (Enums.AppFeature.MMPQRCancelTransaction.isSupported()) {
            cancelButton?.visibility = View.VISIBLE
        }
    }

    /**
     * GONE frees the space these views took in the layout, so the remaining content moves up.
     */
    internal fun hideStatusViews() {
        qrIdText?.visibility = View.GONE
        referenceText?.visibility = View.GONE
        primaryLayout?.visibility = View.GONE
    }

    /**
     * INVISIBLE keeps qrLayout's space reserved in its parent, unlike GONE, and zero elevation
     * removes the card's shadow. renderQrCode calls this for QRTypeDuitNow, and nothing here
     * switches back.
     */
    internal fun showDuitNowLayout() {
        qrLayout?.visibility = View.INVISIBLE
        duitNowLayout?.visibility = View.VISIBLE
        qrCard?.cardElevation = 0f
    }

    /**
     * Replaces the code on an already visible screen: it stores the new data, redraws through
     * renderQrCode and sets both image views. If the data is null or empty, renderQrCode keeps the
     * old bitmap, so the previous code stays on screen.
     */
    internal fun showQr(barcodeData: String?, referenceText: String?) {
        this.barcodeData = barcodeData
        renderQrCode()
        qrImageView?.setImageBitmap(qrBitmap)
        logoImageView?.setImageBitmap(qrBitmap)
        // The referenceText parameter shadows the field of the same name, and its value goes to
        // qrIdText, not to the referenceText view.
        qrIdText?.text = referenceText
    }

    /**
     * Sets the referenceText view, which hideStatusViews may already have hidden.
     */
    internal fun setReferenceText(refText: String?) {
        referenceText?.text = refText
    }

    internal fun showQrIdText() {
        // Shows qrIdText for every application identifier except the one that is also checked at
        // the end of updateViews.
        if (AppInitializer.configuration2.applicationIdentifier != Enums.ApplicationIdentifier.KBank.getValue()) {
            qrIdText?.visibility = View.VISIBLE
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A RuntimeException here stops attach outright, so listener is set for the whole time
        // between attach and detach.
        if (context !is QRPaymentListener) {
            throw RuntimeException(context.toString() + " must implement QRPaymentFragmentListener")
        } else {
            listener = context
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_qr_payment, container, false)

        // Order matters. renderQrCode may call showDuitNowLayout, and updateViews writes into
        // views, and both need the references that bindViews sets.
        bindViews(view)

        this.renderQrCode()
        updateViews()

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the reference to the host so the fragment does not keep a detached context alive.
        listener = null

    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // Only showing redraws. Hiding clears nothing, so qrBitmap and the SessionState copy keep
        // the last code.
        if (!hidden) {
            renderQrCode() // a new sale's code, which applyQrStart gave it while hidden
            updateViews()
        }
    }

    /**
     * Call only while attached, because the cast to WindowManager needs a context. Only
     * WriterException from encoding is caught and logged.
     */
    fun renderQrCode() {
        try {
            val manager = context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = manager.defaultDisplay
            val size = Point()
            display.getSize(size)
            val width = size.x
            val height = size.y
            // Picks the shorter screen side as the size passed to BarcodeFactory; for example, a
            // 1080 x 1920 display gives 1080.
            val smallerDimension = if (width < height) width else height
            val qrData = barcodeData

            // Null or empty data leaves qrBitmap, typeLogoBitmap and the session bitmap as they
            // were.
            if (!qrData.isNullOrEmpty()) {
                val qrbitmap = BarcodeFactory.createBarcode(qrData, smallerDimension)
                // Cropping trims the white border, so only the area containing non-white pixels is
                // displayed.
                qrBitmap = cropBitmap(qrbitmap)
                // The QR type is read from the current payment session on every call rather than
                // stored in the fragment.
                val qrType: SSMobileCoreEnumType.QRType? =
                    SessionState.getInstance().paymentSession?.qrType

                // Logo drawable resource ids per QR type
                when (qrType) {
                    // Branches that only set typeLogoBitmap keep the default bitmap drawn above.
                    SSMobileCoreEnumType.QRType.QRTypeBoost -> typeLogoBitmap =
                        BitmapFactory.decodeResource(resources, 2131231003)
                    SSMobileCoreEnumType.QRType.QRTypeFasspay -> typeLogoBitmap =
                        BitmapFactory.decodeResource(resources, 2131231006)
                    SSMobileCoreEnumType.QRType.QRTypeGrabPay -> typeLogoBitmap =
                        BitmapFactory.decodeResource(resources, 2131231007)
                    SSMobileCoreEnumType.QRType.QRTypeTouchNGo -> typeLogoBitmap =
                        BitmapFactory.decodeResource(resources, 2131230925)
                    // DuitNow draws the code again, replaces the default bitmap
                    // and switches to the DuitNow layout.
                    SSMobileCoreEnumType.QRType.QRTypeDuitNow -> {
                        typeLogoBitmap =
                            BitmapFactory.decodeResource(resources, 2131230924)
                        // createBarcodeSized takes width and height separately, and both receive
                        // smallerDimension here.
                        val duitnowQrExpanded = BarcodeFactory.createBarcodeSized(
                            qrData,
                            smallerDimension,
                            smallerDimension
                        )

                        qrBitmap = cropBitmap(duitnowQrExpanded)
                        // Because the switch happens during rendering, showQr and onHiddenChanged
                        // also trigger it whenever the session type is QRTypeDuitNow.
                        showDuitNowLayout()
                    }
                    SSMobileCoreEnumType.QRType.QRTypeMaybank -> typeLogoBitmap =
                        BitmapFactory.decodeResource(resources, 2131231009)
                    SSMobileCoreEnumType.QRType.QRTypeMCash -> typeLogoBitmap =
                        BitmapFactory.decodeResource(resources, 2131231010)
                    SSMobileCoreEnumType.QRType.QRTypeAliPay -> typeLogoBitmap =
                        BitmapFactory.decodeResource(resources, 2131230923)
                    SSMobileCoreEnumType.QRType.QRTypeWeChatPayCN -> typeLogoBitmap =
                        BitmapFactory.decodeResource(resources, 2131231053)
                    SSMobileCoreEnumType.QRType.QRTypeAeon -> {
                        typeLogoBitmap =
                            BitmapFactory.decodeResource(resources, 2131230999)
                    }
                    SSMobileCoreEnumType.QRType.QRTypeUnionPay -> typeLogoBitmap =
                        BitmapFactory.decodeResource(resources, 2131231041)
                    SSMobileCoreEnumType.QRType.QRTypeJoyWallet -> typeLogoBitmap =
                        BitmapFactory.decodeResource(resources, 2131231014)
                    SSMobileCoreEnumType.QRType.QRTypeShopeePay -> typeLogoBitmap =
                        BitmapFactory.decodeResource(resources, 2131231048)
                    SSMobileCoreEnumType.QRType.QRTypeAAPocket -> typeLogoBitmap =
                        BitmapFactory.decodeResource(resources, 2131230998)
                    // This branch and the four after it redraw with the same createBarcode call
                    // and arguments as the default above, then crop again.
                    SSMobileCoreEnumType.QRType.QRTypePay2Me -> {
                        typeLogoBitmap =
                            BitmapFactory.decodeResource(resources, 2131231012)
                        val pay2me = BarcodeFactory.createBarcode(
                            qrData,
                            smallerDimension
                        )
                        qrBitmap = cropBitmap(pay2me)
                    }
                    SSMobileCoreEnumType.QRType.QRTypeSakuPay -> {
                        typeLogoBitmap =
                            BitmapFactory.decodeResource(resources, 2131231046)
                        val qrImg = BarcodeFactory.createBarcode(
                            qrData,
                            smallerDimension
                        )
                        qrBitmap = cropBitmap(qrImg)
                    }
                    SSMobileCoreEnumType.QRType.QRTypeATLAS -> {
                        typeLogoBitmap =
                            BitmapFactory.decodeResource(
                                resources,
                                2131231002
                            )
                        val qrImg = BarcodeFactory.createBarcode(
                            qrData,
                            smallerDimension
                        )
                        qrBitmap = cropBitmap(qrImg)
                    }
                    SSMobileCoreEnumType.QRType.QRTypePaydy -> {
                        typeLogoBitmap =
                            BitmapFactory.decodeResource(resources, 2131231013)
                        val qrImg = BarcodeFactory.createBarcode(
                            qrData,
                            smallerDimension
                        )
                        qrBitmap = cropBitmap(qrImg)
                    }
                    SSMobileCoreEnumType.QRType.QRTypeViet -> {
                        typeLogoBitmap =
                            BitmapFactory.decodeResource(resources, 2131231052)
                        val qrImg = BarcodeFactory.createBarcode(
                            qrData,
                            smallerDimension
                        )
                        qrBitmap = cropBitmap(qrImg)
                    }
                    // This type sets no logo bitmap. It shows qrTypeIcon with a fixed drawable
                    // instead, and typeLogoBitmap keeps whatever an earlier call left.
                    SSMobileCoreEnumType.QRType.QRTypePH -> {
                        qrTypeIcon?.visibility = View.VISIBLE
                        qrTypeIcon?.setImageResource(2131231045)
                    }
                    else -> {}
                }
                // Publishes the final bitmap, after any per-type redraw, to the SessionState
                // singleton for code outside this fragment.
                SessionState.getInstance().qrBitmap = qrBitmap
            }
        } catch (e: WriterException) {
            // If a per-type redraw fails, the default cropped bitmap is already stored in
            // qrBitmap, but the session copy is not updated.
            AppInitializer.logger2.error("Could not encode barcode : $e")
        }
    }

    /**
     * Both view sets exist in fragment_qr_payment, and the RevampPaymentTab flag picks which ids
     * are bound. The two scroll views are bound in either case so that updateViews can toggle
     * them.
     */
    fun bindViews(view: View) {
        mainScroll = view.findViewById(ViewIds.main_scroll)
        altScroll = view.findViewById(ViewIds.secondary_scroll)
        if (Enums.AppFeature.RevampPaymentTab.isSupported()) {
            modeText = view.findViewById(ViewIds.payment_mode_text_secondary)
            merchantText = view.findViewById(ViewIds.tv_app_identity2)
            amountText = view.findViewById(ViewIds.amount_text_secondary)
            qrImageView = view.findViewById(ViewIds.qr_imageview_secondary)
            referenceText = view.findViewById(ViewIds.reference_text_secondary)
            qrIdText = view.findViewById(ViewIds.qr_id_text_new)
            primaryLayout = view.findViewById(ViewIds.transaction_status_layout_new)
            fadeLayout = view.findViewById(ViewIds.fade_layout_new)
            fabButton = view.findViewById(ViewIds.fab_submit_secondary)
            doneButton = view.findViewById(ViewIds.btn_done_secondary)
            qrCard = view.findViewById(ViewIds.qr_cardview_new)
            qrTypeIcon = view.findViewById(ViewIds.qr_type_image_secondary)
            qrLayout = view.findViewById(ViewIds.qr_layout_secondary)
            duitNowLayout = view.findViewById(ViewIds.duitnow_qr_layout_secondary)
            logoImageView = view.findViewById(ViewIds.duitnow_small_logo_layout_secondary)
            shareButton = view.findViewById(ViewIds.share_qr_button)
        } else {
            titleText = view.findViewById(ViewIds.payment_title_text)
            modeText = view.findViewById(ViewIds.payment_mode_text)
            merchantText = view.findViewById(ViewIds.merchant_text)
            amountText = view.findViewById(ViewIds.amount_text)
            qrImageView = view.findViewById(ViewIds.qr_imageview)
            referenceText = view.findViewById(ViewIds.reference_text)
            qrIdText = view.findViewById(ViewIds.qr_id_text)
            primaryLayout = view.findViewById(ViewIds.transaction_status_layout)
            fadeLayout = view.findViewById(ViewIds.fade_layout)
            fabButton = view.findViewById(ViewIds.fab_submit)
            doneButton = view.findViewById(ViewIds.btn_done)
            qrCard = view.findViewById(ViewIds.qr_cardview)
            // qrTypeIcon and shareButton use the same ids in both branches.
            qrTypeIcon = view.findViewById(ViewIds.qr_type_image_secondary)
            qrLayout = view.findViewById(ViewIds.qr_layout)
            duitNowLayout = view.findViewById(ViewIds.duitnow_qr_layout)
            logoImageView = view.findViewById(ViewIds.duitnow_small_logo_layout)
            shareButton = view.findViewById(ViewIds.share_qr_button)
        }
    }

    /**
     * Does nothing before bindViews. The animations load from SSMPOSApp's active context rather
     * than this fragment's context, and visibility is set right after the animation starts.
     */
    fun setFadeVisible(visible: Boolean) {
        fadeLayout?.apply {
            if (visible) {
                startAnimation(
                    AnimationUtils.loadAnimation(
                        SSMPOSApp.getActiveContext(),
                        R.anim.fade_in_anim
                    )
                )
                visibility = View.VISIBLE
            } else {
                startAnimation(
                    AnimationUtils.loadAnimation(
                        SSMPOSApp.getActiveContext(),
                        R.anim.fade_out_anim
                    )
                )
                visibility = View.GONE
            }
        }
    }

    /**
     * Returns the bounding box of all non-white pixels, found by four scans: columns from the left
     * and from the right, and rows from the top and from the bottom. Each scan stops at the first
     * line holding a non-white pixel, so a wide margin costs many getPixel calls on each side.
     */
    fun cropBitmap(bitmap: Bitmap): Bitmap {
        var height = bitmap.height
        val width = bitmap.width
        var firstXIndex = 0
        var lastXIndex = 0
        var firstYIndex = 0
        var lastYIndex = 0

        var xIndex = 0
        // The outer loop moves one column at a time. The inner loop tests pixels from top to
        // bottom and breaks on the first hit, and the outer condition then ends the scan.
        while (xIndex < width && firstXIndex == 0) {
            for (yIndex in 0 until height) {
                if (bitmap.getPixel(
                        xIndex,
                        yIndex
                    ) != -1
                ) { // Found non-white pixel
                    firstXIndex = xIndex
                    break // Break inner loop
                }
            }
            xIndex++
        }

        // Starts at the right edge and moves inward; for a 300 px wide bitmap the first column
        // tested is 299.
        xIndex = width - 1
        while (xIndex > -1 && lastXIndex == 0) {
            for (yIndex in 0 until height) {
                if (bitmap.getPixel(
                        xIndex,
                        yIndex
                    ) != -1
                ) { // Found non-white pixel
                    lastXIndex = xIndex
                    break // Break inner loop
                }
            }
            xIndex--
        }

        var yIndex = 0
        // Rows are scanned the same way, with x as the inner loop.
        while (yIndex < height && firstYIndex == 0) {
            for (xIndex in 0 until width) {
                if (bitmap.getPixel(
                        xIndex,
                        yIndex
                    ) != -1
                ) { // Found non-white pixel
                    firstYIndex = yIndex
                    break // Break inner loop
                }
            }
            yIndex++
        }

        yIndex = height - 1
        while (yIndex > -1 && lastYIndex == 0) {
            for (xIndex in 0 until width) {
                if (bitmap.getPixel(
                        xIndex,
                        yIndex
                    ) != -1
                ) { // Found non-white pixel
                    lastYIndex = yIndex
                    break // Break inner loop
                }
            }
            yIndex--
        }
        // Size is last minus first plus one. With a 20 px margin on a 300 px square, first is 20,
        // last is 279 and the result is 260 px wide.
        return Bitmap.createBitmap(
            bitmap,
            firstXIndex,
            firstYIndex,
            lastXIndex - firstXIndex + 1,
            lastYIndex - firstYIndex + 1
        )
    }

    /**
     * Implemented by the host context, as onAttach checks. fabButton calls onShareRequested,
     * doneButton calls onCancelRequested, cancelButton calls onRefreshRequested and shareButton
     * calls onDoneRequested.
     */
    interface QRPaymentListener {
        fun onRefreshRequested()
        fun onCancelRequested()
        fun onDoneRequested()
        fun onShareRequested()
    }

}
