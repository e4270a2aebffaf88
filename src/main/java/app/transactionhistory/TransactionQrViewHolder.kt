/*
 * Binds one transaction history row for a QR payment and handles its clicks. bind stores the
 * TransactionVO and derives the QR type from its payment mode id. It fills in a masked reference,
 * the type name, currency, formatted amount and date, then restyles voided rows and picks the type
 * logo. It also wires the detail button and a long-press copy of the reference, and sets row
 * opacity from the status. onClick later reads the stored transaction and forwards it to the
 * delegate, throttled by a timestamp kept between clicks.
 */
package app.transactionhistory

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.attestation.CoreUtil
import app.codec.LongStringUtil
import com.baiduri.tap2pay.R.id as ViewIds
import app.list.RowViewHolder
import app.setup.AppInitializer
import com.baiduri.tap2pay.R
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.QRType
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.model.vo.TransactionVO

/**
 * Transaction history row for a QR payment.
 */
class TransactionQrViewHolder(delegate: RowViewHolder.ItemActionListener<TransactionVO>,
                              parent: ViewGroup,
                              selectable: Boolean): RowViewHolder<TransactionVO>(delegate, parent, R.layout.list_content_transaction_history_qr, selectable) {

    /**
     * Last item given to bind, read by onClick; it stays null until the first bind.
     */
    private var transaction: TransactionVO? = null
    /**
     * Time of the last accepted click; because it starts at construction time, a click within the
     * double-tap timeout of creating the holder is ignored.
     */
    private var mLastClickTime: Long = System.currentTimeMillis()
    override fun bind(transactionVO: TransactionVO, position: Int, viewType: Int) {
        // Kept so onClick, which has no item argument, can report the bound transaction. The date
        // line further down throws if transactionDateTimeMilis is null.
        transaction = transactionVO
        //RPP
        val qrType = QRType.fromPaymentModeId(transactionVO.paymentModeId)
        // Only the last four characters of the reference are shown
        if(qrType == QRType.QRTypeDuitNow && transactionVO.rppID !=null && !transactionVO.rppID.isNullOrEmpty())
        {
            (itemView.findViewById<View?>(ViewIds.qrReference) as TextView).text = when ((transactionVO.rppID?.length ?: 0) > 4) {
                // The rppID is shown only for QRTypeDuitNow with a non-empty rppID. All but its
                // last four characters are replaced by exactly four asterisks, whatever the hidden
                // length: "A1B2C3D4E5" (10 characters) becomes "****D4E5". A value of four or
                // fewer characters is shown whole.
                true -> transactionVO.rppID?.replaceRange(0, transactionVO.rppID?.length!! - 4, "*".repeat(4))
                false -> transactionVO.rppID
            }
        }else{
            (itemView.findViewById<View?>(ViewIds.qrReference) as TextView).text = when ((transactionVO.qrId?.length ?: 0) > 4) {
                // Same masking applied to qrId; a null qrId gives length 0 and sets null text,
                // which a TextView shows as empty.
                true -> transactionVO.qrId?.replaceRange(0, transactionVO.qrId?.length!! - 4, "*".repeat(4))
                false -> transactionVO.qrId
            }
        }
        // QR type
        (itemView.findViewById<View?>(ViewIds.qrTypeName) as TextView).text =
            QRType.fromPaymentModeId(transactionVO.paymentModeId).qrType
        // Currency
        (itemView.findViewById<View?>(ViewIds.qrCurrency) as TextView).text =
            AppInitializer.configuration2.currencySymbol
        // Amount
        (itemView.findViewById<View?>(ViewIds.qrAmount) as TextView).text =
            CoreUtil.formatAmount(transactionVO.amountAuthorized)
        // Date and time
        (itemView.findViewById<View?>(ViewIds.qrDateTime) as TextView).text =
            LongStringUtil.formatDate(transactionVO.transactionDateTimeMilis?.toLong()!!,
                AppInitializer.configuration2.dateTimeFormat)

        //VOIDED Transaction
        if (transactionVO.transactionStatus == 106){
            // Runs after the amount and currency were written above, so it rewrites their current
            // text. Any minus in the formatted amount is removed and "- " is put before the
            // currency symbol, e.g. symbol S with amount "-12.50" shows "- S" and "12.50", both in
            // colorPrimary. The prefix cannot build up over rebinds because the currency text is
            // set afresh earlier in each bind.
            val amountVoid = itemView.findViewById<TextView?>(ViewIds.qrAmount)?.text.toString()
            itemView.findViewById<TextView?>(ViewIds.qrAmount)?.text = amountVoid.replace("-", "")
            itemView.findViewById<TextView>(ViewIds.qrAmount).setTextColor(ContextCompat.getColor(SSMPOSApp.getActiveContext(), R.color.colorPrimary))
            itemView.findViewById<TextView?>(ViewIds.qrCurrency)?.text = "- ${itemView.findViewById<TextView?>(ViewIds.qrCurrency)?.text}"
            itemView.findViewById<TextView>(ViewIds.qrCurrency).setTextColor(ContextCompat.getColor(SSMPOSApp.getActiveContext(), R.color.colorPrimary))
        }else{
            // Non-voided rows reset both colours to black, so colorPrimary from an earlier voided
            // item bound to this holder does not persist.
            itemView.findViewById<TextView>(ViewIds.qrAmount).setTextColor(ContextCompat.getColor(SSMPOSApp.getActiveContext(), R.color.colorBlack))
            itemView.findViewById<TextView>(ViewIds.qrCurrency).setTextColor(ContextCompat.getColor(SSMPOSApp.getActiveContext(), R.color.colorBlack))
        }

        // QR type logo
        val logoImageView = itemView.findViewById<ImageView>(R.id.cardView_payment_imgViewQRType)
        // The logo follows the same qrType used to choose the reference. QRTypeWechat and
        // QRTypeWeChatPayCN share one drawable, and an unmatched type clears the image.
        when {
            qrType == QRType.QRTypeAliPay -> {
                logoImageView.setImageDrawable(ContextCompat.getDrawable(SSMPOSApp.getActiveContext(), 2131231017))
            }
            (qrType == QRType.QRTypeDuitNow) -> { // duitnow
                logoImageView.setImageDrawable(ContextCompat.getDrawable(SSMPOSApp.getActiveContext(), 2131231023))
            }
            (qrType == QRType.QRTypeTouchNGo) -> { // TG
                logoImageView.setImageDrawable(ContextCompat.getDrawable(SSMPOSApp.getActiveContext(), 2131231040))
            }
            (qrType == QRType.QRTypeBoost) -> {
                logoImageView.setImageDrawable(ContextCompat.getDrawable(SSMPOSApp.getActiveContext(), 2131231020))
            }
            (qrType == QRType.QRTypeFasspay) -> {
                logoImageView.setImageDrawable(ContextCompat.getDrawable(SSMPOSApp.getActiveContext(), 2131231024))
            }
            (qrType == QRType.QRTypeGrabPay) -> {
                logoImageView.setImageDrawable(ContextCompat.getDrawable(SSMPOSApp.getActiveContext(), 2131231025))
            }
            (qrType == QRType.QRTypeMaybank) -> {
                logoImageView.setImageDrawable(ContextCompat.getDrawable(SSMPOSApp.getActiveContext(), 2131231027))
            }
            (qrType == QRType.QRTypeMCash) -> {
                logoImageView.setImageDrawable(ContextCompat.getDrawable(SSMPOSApp.getActiveContext(), 2131231028))
            }
            (qrType == QRType.QRTypeWechat || qrType == QRType.QRTypeWeChatPayCN) -> {
                logoImageView.setImageDrawable(ContextCompat.getDrawable(SSMPOSApp.getActiveContext(), 2131231043))
            }
            (qrType == QRType.QRTypeAeon) -> {
                logoImageView.setImageDrawable(ContextCompat.getDrawable(SSMPOSApp.getActiveContext(), 2131231016))
            }
            (qrType == QRType.QRTypeUnionPay) -> {
                logoImageView.setImageDrawable(ContextCompat.getDrawable(SSMPOSApp.getActiveContext(), 2131231041))
            }
            (qrType == QRType.QRTypeJoyWallet) -> {
                logoImageView.setImageDrawable(ContextCompat.getDrawable(SSMPOSApp.getActiveContext(), 2131231032))
            }
            (qrType == QRType.QRTypeShopeePay) -> {
                logoImageView.setImageDrawable(ContextCompat.getDrawable(SSMPOSApp.getActiveContext(), 2131231039))
            }
            (qrType == QRType.QRTypeMaya) -> {
                logoImageView.setImageDrawable(ContextCompat.getDrawable(SSMPOSApp.getActiveContext(), 2131231026))
            }
            (qrType == QRType.QRTypePH) -> {
                logoImageView.setImageDrawable(ContextCompat.getDrawable(SSMPOSApp.getActiveContext(), 2131231036))
            }
            (qrType == QRType.QRTypeAAPocket) -> {
                logoImageView.setImageDrawable(ContextCompat.getDrawable(SSMPOSApp.getActiveContext(), 2131231015))
            }
            (qrType == QRType.QRTypePay2Me) -> {
                logoImageView.setImageDrawable(ContextCompat.getDrawable(SSMPOSApp.getActiveContext(), 2131231030))
            }
            (qrType == QRType.QRTypeSakuPay) -> {
                logoImageView.setImageDrawable(ContextCompat.getDrawable(SSMPOSApp.getActiveContext(), 2131231038))
            }
            (qrType == QRType.QRTypeATLAS) -> {
                logoImageView.setImageDrawable(ContextCompat.getDrawable(SSMPOSApp.getActiveContext(), 2131231018))
            }
            (qrType == QRType.QRTypePaydy) -> {
                logoImageView.setImageDrawable(ContextCompat.getDrawable(SSMPOSApp.getActiveContext(), 2131231031))
            }
            (qrType == QRType.QRTypeViet) -> {
                logoImageView.setImageDrawable(ContextCompat.getDrawable(SSMPOSApp.getActiveContext(), 2131231042))
            }
            else -> {
                logoImageView.setImageDrawable(null)
            }
        }

        // View button
        itemView.findViewById<ImageButton>(ViewIds.qrViewButton).setOnClickListener(View.OnClickListener {
            // Sends the bound item to the delegate's detail handler; each bind replaces the
            // previous listener with one holding the new item.
            delegate.onDetailClick(transactionVO)
        })
        // A long press copies the full, unmasked reference: rppID when it is non-empty, otherwise
        // qrId. Unlike the displayed text, this choice does not check the QR type, so an item of
        // another type that has an rppID copies that rppID.
        itemView.setOnLongClickListener {

            // The nullable cast lets a missing clipboard service yield null, and the safe call
            // below then skips setting the clip.
            var clipboard :ClipboardManager? = SSMPOSApp.getActiveContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?;
            // The clip label is always the QR reference string, even when the copied value is an
            // rppID.
            var clip = ClipData.newPlainText(
                SSMPOSApp.getActiveContext().getResources().getString(R.string.TRANSACTION_HISTORY_DETAIL_QR_REF_COPIED),

                if (!transactionVO.rppID.isNullOrEmpty()) {
                    transactionVO.rppID
                } else {
                    transactionVO.qrId
                });
            clipboard?.setPrimaryClip(clip);

            // The toast names whichever field was copied, followed by " copied.".
            val word = if (!transactionVO.rppID.isNullOrEmpty()) {
                SSMPOSApp.getActiveContext().getResources().getString(R.string.TRANSACTION_HISTORY_DETAIL_RPP_ID_COPIED);
            } else {
                SSMPOSApp.getActiveContext().getResources().getString(R.string.TRANSACTION_HISTORY_DETAIL_QR_REF_COPIED);
            }
            Toast.makeText(SSMPOSApp.getActiveContext(), word + " copied.", Toast.LENGTH_SHORT).show();
             // Consume the event
            true
        };
        // Statuses 102 and 107 dim the row to 30% opacity; every other status restores full
        // opacity, so a holder bound again is not left dimmed.
        itemView.setAlpha(if ((transactionVO.transactionStatus == 102 || transactionVO.transactionStatus == 107)) 0.3F else 1.0F)
    }

    /**
     * Drops a click that arrives within the system double-tap timeout of the last accepted one;
     * only accepted clicks move mLastClickTime. With a 300 ms timeout and an accepted click at
     * 1000 ms, a click at 1200 ms is ignored and one at 1350 ms goes through.
     */
    override fun onClick(view: View?) {
        if (System.currentTimeMillis() - mLastClickTime < ViewConfiguration.getDoubleTapTimeout()) {
            return
        }
        mLastClickTime = System.currentTimeMillis()
        // Before any bind, transaction is null and that null is passed on.
        delegate.onItemClick(transaction)
    }
}
