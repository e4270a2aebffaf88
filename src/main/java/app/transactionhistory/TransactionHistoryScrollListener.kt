/*
 * Links a pull-to-load list to TransactionHistoryFragment. It forwards scroll deltas to the
 * fragment's main listener. On load-more it advances pageNo and asks for that page as OnLoadMore
 * through the same tab dispatch a search uses. On resume it disables swipe refresh and attaches
 * the fragment's adapter when the recycler view has none. Refresh events are ignored.
 */
package app.transactionhistory

import androidx.recyclerview.widget.RecyclerView
import app.pelrefen.PullEndlessRecyclerFragment
import app.transactionhistory.TransactionHistoryTab.TransactionHistoryTabType
import my.com.elnefen.mpos.common.Enums

class TransactionHistoryScrollListener(
    private val pullView: PullEndlessRecyclerFragment,
    private val fragment: TransactionHistoryFragment,
): PullEndlessRecyclerFragment.EndlessScrollListener {

    override fun onScrolled2(recyclerView: RecyclerView, dx: Int, dy: Int) {
        fragment.mainListener?.onScrollChanged(dx, dy)
    }

    override fun onRefresh() {}

    override fun onLoadMore() {
        fragment.apply {
            // The increment happens before the request; handleLoadError lowers pageNo again if
            // that page fails.
            pageNo++
            when (tabType) {
                TransactionHistoryTabType.TransactionHistoryTabTypeTransactionHistory, TransactionHistoryTabType.TransactionHistoryTabTypeSettlementHistory -> searchQrPage(
                    pageNo, Enums.SSPullEndlessActionType.OnLoadMore
                )

                TransactionHistoryTabType.TransactionHistoryTabTypeQR -> searchPage(
                    pageNo, Enums.SSPullEndlessActionType.OnLoadMore
                )

                else -> {}
            }
        }
    }

    override fun onResumeLoad() {
        pullView.disableSwipeRefresh()

        if (pullView.getRecyclerView()?.adapter == null) {
            pullView.setAdapter(fragment.transactionAdapter!!)
        }
    }
}
