/*
 * Renders the loading row of a list whose item is a nullable flag: true shows a spinner with an
 * updating message, and false hides the spinner and shows a last-updated label stamped with the
 * current time.
 */
package app.transactionhistory

import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import app.codec.LongStringUtil
import com.baiduri.tap2pay.R.id as ViewIds
import app.setup.AppInitializer
import com.baiduri.tap2pay.R
import app.list.RowViewHolder
import app.list.RowViewHolder.ItemActionListener
import my.com.elnefen.mpos.SSMPOSApp

class SettlementLoadingViewHolder(
    listener: ItemActionListener<Boolean?>?,
    parent: ViewGroup,
    selectable: Boolean,
) :
    RowViewHolder<Boolean?>(listener, parent, R.layout.list_loading, selectable) {
    private val progressBar: ProgressBar =
        itemView.findViewById(ViewIds.progressLoading)
    private val loadingText: TextView =
        itemView.findViewById(ViewIds.tvLoadingMessage)
    /**
     * A null flag matches neither branch, so the row keeps whatever spinner visibility and text it
     * had from its previous binding.
     */
    override fun bind(isLoading: Boolean?, position: Int, type: Int) {
        if (isLoading == true) {
            progressBar.visibility = View.VISIBLE
            loadingText.text =
                SSMPOSApp.getActiveContext().getString(R.string.TRANSACTION_HISTORY_UPDATING)
        } else if (isLoading == false) {
            // The stamp is the clock time at the moment of binding, formatted with the configured
            // last-updated pattern.
            val lastUpdateTime: String? = LongStringUtil.formatDate(System.currentTimeMillis(),
                AppInitializer.configuration2.lastUpdatedDateFormat)
            progressBar.visibility = View.GONE
            loadingText.text = SSMPOSApp.getActiveContext().getString(R.string.TRANSACTION_HISTORY_LAST_UPDATED) + lastUpdateTime
        }
    }
}
