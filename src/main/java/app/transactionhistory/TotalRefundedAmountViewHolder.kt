/*
 * Fills the refunded total row with the currency symbol, refunded amount and refund count. When
 * the refund count is zero or null, it hides the row and shrinks it to 0x0 instead. The adapter
 * always includes this row, so hiding it here is how a settlement without refunds ends up with no
 * refund line.
 */
package app.transactionhistory

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.baiduri.tap2pay.R

import com.baiduri.tap2pay.R.id as ViewIds
import app.setup.AppInitializer
import app.codec.TextUtil

import app.list.RowViewHolder

import my.com.elnefen.mpos.model.vo.SettlementDetailVO

class TotalRefundedAmountViewHolder(string_listener: RowViewHolder.ItemActionListener<String>?, parent: ViewGroup, enabled: Boolean) :
    RowViewHolder<SettlementDetailVO>(string_listener, parent, R.layout.list_content_settlement_history_detail_total_refunded_amount_transaction, enabled) {

    private val tvLabel: TextView =
        itemView.findViewById(ViewIds.settlementRefundedLabel)

    private val tvAmount: TextView =
    itemView.findViewById(ViewIds.settlementRefundedAmount)

    private val tvNumberOfRefundTransactions: TextView =
    itemView.findViewById(ViewIds.settlementRefundedCount)

    /**
     * Read when the holder is created, before any bind replaces it, and restored only if it was
     * non-null.
     */
    private val defaultLayoutParams: ViewGroup.LayoutParams? = itemView.layoutParams


    override fun bind(data: SettlementDetailVO, position: Int, size: Int) {
        if(data?.noOfRefundedTransaction?:0 <= 0) {
            itemView.visibility = View.GONE
            itemView.layoutParams = ViewGroup.LayoutParams(0,0)
        } else {
            itemView.visibility = View.VISIBLE
            defaultLayoutParams?.let { itemView.layoutParams = it }
            tvLabel.text = AppInitializer.configuration2.currencySymbol
            tvAmount.text = TextUtil.formatNumberString(data?.totalRefundedAmount, !AppInitializer.configuration2.isCompactAmountFormat)
            tvNumberOfRefundTransactions.text = data?.noOfRefundedTransaction?.toString()
        }
    }

}
