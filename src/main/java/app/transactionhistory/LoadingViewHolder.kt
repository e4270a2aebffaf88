/*
 * Renders the status row of the transaction history list, where the bound Boolean? chooses between
 * an in-progress state and a last-updated timestamp. RowViewHolder inflates list_loading. The
 * progress bar and the message view are looked up once, when the holder is built, so bind only
 * changes visibility and text.
 */
package app.transactionhistory

import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.baiduri.tap2pay.R.id as ViewIds
import app.list.RowViewHolder
import app.setup.AppInitializer
import app.codec.LongStringUtil
import com.baiduri.tap2pay.R
import my.com.elnefen.mpos.SSMPOSApp

class LoadingViewHolder(listener: RowViewHolder.ItemActionListener<Boolean?>?, parent: ViewGroup, isCompact: Boolean) :
    RowViewHolder<Boolean?>(listener, parent, R.layout.list_loading, isCompact) {

    val progressBar: ProgressBar = itemView.findViewById(ViewIds.loadingProgress)
    val messageText: TextView = itemView.findViewById(ViewIds.loadingMessage)

    /**
     * A null item matches neither branch, so the row keeps whatever visibility and text an earlier
     * binding left on this recycled holder.
     */
    override fun bind(item: Boolean?, position: Int, viewType: Int) {
        if (item == true) {
            progressBar.visibility = View.VISIBLE
            messageText.text =
                SSMPOSApp.getActiveContext().getString(R.string.TRANSACTION_HISTORY_UPDATING)
        } else if (item == false) {
            // The timestamp is the time of binding, formatted with the configured dateTimeFormat
            // and appended with no separator after the localized prefix.
            val format = LongStringUtil.formatDate(
                System.currentTimeMillis(),
                AppInitializer.configuration2.dateTimeFormat
            )
            progressBar.visibility = View.GONE
            messageText.text =
                SSMPOSApp.getActiveContext()
                    .getString(R.string.TRANSACTION_HISTORY_LAST_UPDATED) + format
        }
    }
}
