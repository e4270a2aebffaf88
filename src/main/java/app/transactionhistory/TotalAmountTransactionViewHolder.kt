/*
 * Fills the sales total row with the currency symbol, the total amount, the transaction count and,
 * when present, the MID. When a settlement has no sales but has refunds, the row is hidden and
 * collapsed. Its layout params are saved on the first collapse and restored when the same holder
 * later binds a settlement that should show.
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

class TotalAmountTransactionViewHolder(string_listener: RowViewHolder.ItemActionListener<String>?, parent: ViewGroup, enabled: Boolean) :
    RowViewHolder<SettlementDetailVO>(string_listener, parent, R.layout.list_content_settlement_history_detail_total_amount_transaction, enabled) {

    private val tvLabel: TextView =
        itemView.findViewById(ViewIds.settlementTotalLabel)

    private val tvAmount: TextView =
    itemView.findViewById(ViewIds.settlementTotalAmount)

    private val tvMid: TextView =
    itemView.findViewById(ViewIds.settlementTotalMid)

    private val tvNumberOfTransactions: TextView =
    itemView.findViewById(ViewIds.settlementTotalCount)

    private val clyMidContainer: androidx.constraintlayout.widget.ConstraintLayout =
    itemView.findViewById(ViewIds.settlementTotalMidContainer)

    /**
     * Captured at construction, so a settlement without a MID puts the container back to the
     * layout's own visibility.
     */
    private val midContainerLayoutVisibility: Int = clyMidContainer.visibility

    private var shownLayoutParams: ViewGroup.LayoutParams? = null


    override fun bind(data: SettlementDetailVO, position: Int, size: Int) {
        // Null counts are read as 0. For example, 0 sales and 2 refunds hides the row, while 0
        // sales and 0 refunds still shows it.
        if(data?.noOfTransaction?:0 <= 0 && data?.noOfRefundedTransaction?:0 > 0) {
            // Saved only once, so the 0x0 params set below are never stored as the ones to
            // restore.
            if (shownLayoutParams == null) shownLayoutParams = itemView.layoutParams
            itemView.visibility = View.GONE
            itemView.layoutParams = ViewGroup.LayoutParams(0,0)
        } else {
            itemView.visibility = View.VISIBLE
            shownLayoutParams?.let { itemView.layoutParams = it }
            tvLabel.text = AppInitializer.configuration2.currencySymbol
            tvAmount.text = TextUtil.formatNumberString(data?.totalAmount, !AppInitializer.configuration2.isCompactAmountFormat)
            tvNumberOfTransactions.text = data?.noOfTransaction?.toString()
            // The MID container is only ever made visible here. Otherwise it returns to its layout
            // visibility.
            tvMid.text = data?.mid
            if (!data?.mid.isNullOrEmpty()) {
                clyMidContainer.visibility = View.VISIBLE
            } else {
                clyMidContainer.visibility = midContainerLayoutVisibility
            }
        }
    }

}
