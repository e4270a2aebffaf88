/*
 * Binds string rows of a list to a header layout: the holder inflates that layout, finds its text
 * view once, and each bind writes the item's text into it.
 */
package app.transactionhistory

import android.view.ViewGroup
import android.widget.TextView
import com.baiduri.tap2pay.R.id as ViewIds
import com.baiduri.tap2pay.R
import app.list.RowViewHolder
import app.list.RowViewHolder.ItemActionListener

class SettlementDateHeaderViewHolder(
    itemActionListener: ItemActionListener<String?>?,
    parent: ViewGroup,
    selectable: Boolean,
) :
    RowViewHolder<String?>(itemActionListener, parent, R.layout.list_header_settlement_history_list, selectable) {
    /**
     * This lookup runs once, when the holder is built, so rebinding a recycled holder only changes
     * its text.
     */
    private val headerText: TextView = itemView.findViewById(ViewIds.tvSectionHeader)
    /**
     * A null item clears the header text.
     */
    override fun bind(item: String?, position: Int, type: Int) {
        headerText.text = item
    }
}
