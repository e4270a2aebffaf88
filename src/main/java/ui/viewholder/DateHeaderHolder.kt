/*
 * Shows one header string in the header layout's title view, and bind copies the item into it each
 * time the row is reused.
 */
package ui.viewholder

import android.view.ViewGroup
import android.widget.TextView

import com.baiduri.tap2pay.R

import app.list.RowViewHolder

/**
 * Section header of the notification inbox: the date its notifications share.
 */
class DateHeaderHolder(
    delegate: RowViewHolder.ItemActionListener<*>?,
    parent: ViewGroup,
    clickable: Boolean
) : RowViewHolder<String>(delegate, parent, R.layout.list_header_transaction_history, clickable) {
    /**
     * Looked up once per holder.
     */
    private val titleLabel: TextView = itemView.findViewById(R.id.headerTitleText)

    override fun bind(item: String, position: Int, count: Int) {
        titleLabel.text = item
    }
}
