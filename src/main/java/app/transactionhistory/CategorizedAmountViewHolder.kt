/*
 * Renders one categorized settlement row: the currency symbol as title, a type label and a
 * formatted total. The label comes from the card type code for a card entry, or from the payment
 * mode id for a payment or QR entry. The position argument from the adapter does not locate the
 * row; it only decides whether the bottom separator shows.
 */
package app.transactionhistory

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.baiduri.tap2pay.R

import com.baiduri.tap2pay.R.id as ViewIds
import app.setup.AppInitializer
import app.codec.TextUtil
import payment.CardType

import app.list.RowViewHolder

import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentMethodType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentModeType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.QRType
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.model.vo.CardInfoVO
import my.com.elnefen.mpos.model.vo.SettlementHistoryPaymentModeVO

class CategorizedAmountViewHolder(string_listener: RowViewHolder.ItemActionListener<String>?, parent: ViewGroup, enabled: Boolean) :
    RowViewHolder<Any>(string_listener, parent, R.layout.list_content_settlement_history_detail_categorized_amount, enabled) {

    private val tvType: TextView =
        itemView.findViewById(ViewIds.settlementCategorizedType)

    private val tvTitle: TextView =
        itemView.findViewById(ViewIds.settlementCategorizedTitle)

    private val tvAmount: TextView =
        itemView.findViewById(ViewIds.settlementCategorizedAmount)

    private val rltSeparator: RelativeLayout =
        itemView.findViewById(ViewIds.settlementCategorizedSeparator)

    /**
     * Read once at construction, before any bind changes it, so a recycled holder can return to
     * the layout's own separator visibility.
     */
    private val separatorDefaultVisibility: Int = rltSeparator.visibility


    override fun bind(data: Any, position: Int, size: Int) {
        tvTitle.text = AppInitializer.configuration2.currencySymbol

        if(data is CardInfoVO) {
            // Card entries are labelled from their card type code through CardType.
            tvType.text = CardType.fromCode(data.cardType).label
            // The flag passed is the inverse of the compact amount setting; payment mode entries
            // use the same call.
            tvAmount.text = TextUtil.formatNumberString(data.totalAmount, !AppInitializer.configuration2.isCompactAmountFormat)
        } else if(data is SettlementHistoryPaymentModeVO) {
            // A payment mode that maps to the QR method is labelled with its QR type name, which
            // is null when fromPaymentModeId finds no QR type. Any other mode takes its label from
            // SSMPOSApp, using the mode id and its mode value.
            tvType.text = when(PaymentMethodType.fromPaymentModeId(data.paymentModeId)) {
                                PaymentMethodType.PaymentMethodTypeQRPayment -> QRType.fromPaymentModeId(data.paymentModeId)?.qrType
                                else -> SSMPOSApp.getPaymentTypeLabel(data.paymentModeId, PaymentModeType.fromModeId(data.paymentModeId)?.modeValue)
                            }
            tvAmount.text = TextUtil.formatNumberString(data.totalAmount, !AppInitializer.configuration2.isCompactAmountFormat)
        }
        // The adapter passes -1 for the last row of a group and size for the final categorized
        // row. Any other position restores the separator visibility set by the layout.
        if(position == -1) {
            rltSeparator.visibility = View.VISIBLE
        } else if(position == size) {
            rltSeparator.visibility = View.INVISIBLE
        } else {
            rltSeparator.visibility = separatorDefaultVisibility
        }
    }

}
