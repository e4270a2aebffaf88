/*
 * Shows one settlement as a list row and reports taps on it back to the delegate. bind stores the
 * settlement and fills the label, mid, amount and date views from it and from the app
 * configuration. onClick later passes that stored settlement to the delegate, and drops any tap
 * that comes within the double-tap timeout of the previous accepted one.
 */
package app.transactionhistory

import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.codec.LongStringUtil
import app.codec.TextUtil
import com.baiduri.tap2pay.R.id as ViewIds
import app.list.RowViewHolder
import app.list.RowViewHolder.ItemActionListener
import app.setup.AppInitializer
import com.baiduri.tap2pay.R
import my.com.elnefen.mpos.model.vo.SettlementVO

class SettlementViewHolder(
    delegate: ItemActionListener<SettlementVO>,
    parent: ViewGroup,
    selectable: Boolean,
) :
    RowViewHolder<SettlementVO>(delegate, parent, R.layout.list_content_settlement_history_list, selectable) {
    private val title: TextView = itemView.findViewById(ViewIds.tvLabelLeft)
    private val midText: TextView = itemView.findViewById(ViewIds.tvLabelMiddle)
    private val midContainer: ConstraintLayout = itemView.findViewById(ViewIds.midLayout)
    /**
     * Set at construction time, so a tap within the double-tap timeout of the holder being created
     * is also ignored.
     */
    private var lastClickTime = System.currentTimeMillis()
    private val amountText: TextView = itemView.findViewById(ViewIds.tvAmount)
    private val dateText: TextView = itemView.findViewById(ViewIds.tvDate)
    /**
     * Kept from the last bind so onClick can hand it to the delegate; it is null until bind runs.
     */
    private var settlement : SettlementVO? = null

    override fun bind(settlementVO: SettlementVO, position: Int, type: Int) {
        settlement = settlementVO
        val initializer = AppInitializer
        title.text = initializer.configuration2.settlementLabel
        midText.text = settlementVO.mid
        // Visibility is reset to VISIBLE first because holders are reused; otherwise a row hidden
        // for an earlier settlement without a mid would stay hidden.
        midContainer.visibility = View.VISIBLE
        if (settlementVO.mid == null) {
            midContainer.visibility = View.GONE
        }
        amountText.text = TextUtil.formatNumberString(settlementVO.totalAmount,
            !initializer.configuration2.isCompactAmountFormat)
        // Requires settlementDateTimeMilis to be non-null, because the !! throws otherwise.
        dateText.text = LongStringUtil.formatDate(settlementVO.settlementDateTimeMilis!!.toLong(),
            initializer.configuration2.dateTimeFormat)

    }

    override fun onClick(v: View?) {
        // Example: if the timeout were 300 ms, a second tap 200 ms after the first returns here,
        // and only the first tap reaches the delegate.
        if (System.currentTimeMillis() - lastClickTime < ViewConfiguration.getDoubleTapTimeout()) {
            return
        }
        lastClickTime = System.currentTimeMillis()
        delegate.onItemSelected(settlement)
    }
}
