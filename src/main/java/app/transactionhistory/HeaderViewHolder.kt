/*
 * Header row for the transaction history list. It inflates the header layout and looks up the
 * title view once, when the holder is built. Each bind then only puts the given string into that
 * view.
 */
package app.transactionhistory

import android.view.ViewGroup
import android.widget.TextView

import app.list.RowViewHolder
import com.baiduri.tap2pay.R.id as ViewIds

import com.baiduri.tap2pay.R

class HeaderViewHolder(delegate: RowViewHolder.ItemActionListener<String>?, parent: ViewGroup, enabled: Boolean) :
    RowViewHolder<String>(delegate, parent, R.layout.list_header_transaction_history, enabled) {
    private val titleView: TextView

    init {
        titleView = itemView.findViewById(ViewIds.headerTitleText)
    }

    override fun bind(header: String, position: Int, type: Int) {
        titleView.text = header
    }
}
