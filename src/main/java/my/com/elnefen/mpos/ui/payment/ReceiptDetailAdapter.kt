/*
 * A read-only list of settlement receipt detail rows. Every row uses the same view holder whatever
 * the view type, and row clicks and selection changes are ignored.
 */
package my.com.elnefen.mpos.ui.payment

import adapter.BaseRecyclerAdapter
import app.list.RowViewHolder
import android.view.ViewGroup
import my.com.elnefen.mpos.model.vo.SettlementReceiptDetailVO
import app.transactionhistory.SettlementReceiptViewHolder

class ReceiptDetailAdapter(rows: List<SettlementReceiptDetailVO>) : BaseRecyclerAdapter<SettlementReceiptDetailVO>(rows) {
    override fun createRowViewHolder(parent: ViewGroup, type: Int): RowViewHolder<SettlementReceiptDetailVO> {
        // The type argument is ignored, so every row is built the same way, with the flag set to
        // true.
        return SettlementReceiptViewHolder(this, parent, true)
    }

    override fun onRowClicked(row: SettlementReceiptDetailVO) {
    }

    override fun onRowSelectionChanged(
        item: SettlementReceiptDetailVO,
        isChecked: Boolean
    ) {
    }
}
