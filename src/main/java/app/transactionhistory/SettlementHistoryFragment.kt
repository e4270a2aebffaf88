/*
 * Shows a paged list of settlements grouped by calendar date, backed by a settlement-history
 * object kept in SessionState. A page request goes through TransactionService, and
 * SettlementRequestCallback stores the response in SessionState, replacing it on refresh and
 * appending to it on load-more. handlePullAction then regroups the whole cached list into a
 * date-keyed map, hands it to the RowAdapter and switches between the list and empty containers.
 * PaginationCallbacks turns pull-to-refresh and endless-scroll events from the child list fragment
 * into page requests, and pageNo is the counter both it and the callbacks move. Tapping a row
 * fetches that settlement's detail and opens a detail activity with it.
 */
package app.transactionhistory

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.auth2.ServiceErrorHandler
import app.auth2.SessionState
import app.auth2.TransactionService
import app.codec.LongStringUtil
import app.pelrefen.PullEndlessRecyclerFragment
import com.baiduri.tap2pay.R.id as ViewIds
import app.loadingview.LoadingViewDialog
import app.navigation.ViewControlManager
import app.navigation.ViewControlManager.TabType
import app.setup.AppInitializer
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import com.baiduri.tap2pay.R
import app.list.RowViewHolder
import app.list.RowAdapter
import error.ErrorType
import error.ReaderException
import util.MainThreadRunner
import app.base.BaseFragment
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums.SSPullEndlessActionType
import my.com.elnefen.mpos.model.vo.SettlementDetailVO
import my.com.elnefen.mpos.model.vo.SettlementHistoryVO
import my.com.elnefen.mpos.model.vo.SettlementVO
import my.com.elnefen.mpos.ui.transactionHistory.SettlementHistoryDetailActivity
import java.util.Collections
import java.util.Date

/**
 * The parent fragment must implement SettlementHistoryFragmentListener; onCreate throws a
 * ClassCastException otherwise.
 */
class SettlementHistoryFragment : BaseFragment(), TransactionHistoryEmptyFragment.TransactionHistoryEmptyFragmentListener {

    /**
     * Created by ensureListFragment on the first loadInitialOrRefresh call; until then every list
     * call through the safe-call chain does nothing.
     */
    private var listFragment: PullEndlessRecyclerFragment? = null
    private var listContainer: View? = null
    private var emptyContainer: View? = null

    /**
     * Built in onCreate, but submitSettlements may replace it with whatever RowAdapter the
     * RecyclerView currently holds.
     */
    private var adapter: RowAdapter<SettlementVO>? = null
    var listener: SettlementHistoryFragmentListener? = null

    /**
     * One-based page counter: reset to 1 on refresh, raised by onLoadMore, and lowered again when
     * a load-more request fails while it is above 1.
     */
    private var pageNo = 1
    /**
     * Set by the request callback; it picks the error or the empty variant in showEmptyState.
     */
    private var hasError = false
    /**
     * Set to true only by loadInitialOrRefresh, after its first call.
     */
    private var initialized = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapter is built from whatever settlements are already cached, so it can start with
        // rows before any request returns.
        initAdapter()
        attachListener(parentFragment)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.prepareView()
        val view = inflater.inflate(R.layout.fragment_settlement_history, container, false)
        bindViews(view)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Each time the fragment becomes visible it reloads page 1 as a refresh, and the response
     * replaces all previously loaded pages.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            pageNo = 1
            requestPage(1, SSPullEndlessActionType.OnPullRefresh)
        }
    }

    /**
     * Renders the cached data first, then fetches page 1 only when the fragment is not yet
     * initialized or the cache is empty. For example, with five cached items and initialized true,
     * it re-renders without a request.
     */
    fun refreshIfEmpty() {
        handlePullAction(SSPullEndlessActionType.OnPullRefresh)

        val shouldFetch = !initialized ||
            SessionState.getInstance()
                .settlementHistory?.settlementList
                .isNullOrEmpty()

        if (shouldFetch) {
            pageNo = 1
            requestPage(1, SSPullEndlessActionType.OnPullRefresh)
        }
    }

    /**
     * The first call creates the child list fragment, then renders and fetches. initialized is
     * still false inside refreshIfEmpty at that point, so a fetch always happens. Later calls only
     * refetch page 1.
     */
    fun loadInitialOrRefresh() {
        if (!initialized) {
          ensureListFragment()
            refreshIfEmpty()
            initialized = true
        } else {
           pageNo = 1
           requestPage(1, SSPullEndlessActionType.OnPullRefresh)
        }
    }

    override fun onRetry() {
       refreshIfEmpty()
    }

    /**
     * A parent that does not implement the interface is reported with a message naming it.
     */
    private fun attachListener(parent: Fragment?) {
        listener = try {
            parent as SettlementHistoryFragmentListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$parent must implement SettlementHistoryFragmentListener")
        }
    }

    private fun bindViews(view: View) {
        listContainer = view.findViewById<RelativeLayout>(ViewIds.settlementListContainer)
        emptyContainer = view.findViewById<RelativeLayout>(ViewIds.settlementEmptyContainer)
    }

    /**
     * The page size of 20 matches itemsPerPage in requestPage and appendPage. The null check keeps
     * the child from being added twice, and commitAllowingStateLoss lets the add go through even
     * after state has been saved.
     */
    private fun ensureListFragment() {
        if (listFragment == null) {
            listFragment = PullEndlessRecyclerFragment.newInstance(20)
            listFragment!!.setEndlessScrollListener(PaginationCallbacks(listFragment!!, this))

            childFragmentManager.beginTransaction()
                .add(R.id.fragment_settlement_history_main_container, listFragment!!)
                .commitAllowingStateLoss()
        }
    }

    /**
     * Always resubmits the whole grouped cache, not just the new page. Writing hasMore == true
     * makes a null history or a null flag count as having no further pages. Any other action type
     * only switches to the list.
     */
    private fun handlePullAction(actionType: SSPullEndlessActionType) {
        submitSettlements(groupSettlementsByDate())

        val cachedSettlements = cachedSettlements

        if (cachedSettlements.isNullOrEmpty()) {
            showEmptyState(null, null)
        } else {
            when (actionType) {
                SSPullEndlessActionType.OnLoadMore -> {
                    listFragment?.onLoadFinished(
                        SessionState.getInstance().settlementHistory?.hasMore == true
                    )
                }

                SSPullEndlessActionType.OnPullRefresh -> {
                    listFragment?.onLoadFinishedAnimated(
                        SessionState.getInstance().settlementHistory?.hasMore == true
                    )
                }

                else -> {
                }
            }

            showListState()
        }
    }

    /**
     * Posted to the RecyclerView, so pageNo is read when the post runs, not at call time. Page 1
     * installs this fragment's adapter, while later pages update the adapter the RecyclerView
     * holds and adopt it. A null map leaves the current rows untouched.
     */
    private fun submitSettlements(groupedSettlements: Map<String, List<SettlementVO>>?) {
        listFragment?.getRecyclerView()?.post {
            groupedSettlements?.let { grouped ->
                if (pageNo == 1) {
                    adapter?.setData(grouped)
                    adapter?.notifyDataSetChanged()
                    listFragment?.getRecyclerView()?.adapter = adapter
                } else {
                    (listFragment?.getRecyclerView()?.adapter as? RowAdapter<SettlementVO>)
                        ?.setData(grouped)
                    listFragment?.getRecyclerView()?.adapter?.notifyDataSetChanged()
                    @Suppress("UNCHECKED_CAST")
                    adapter = (listFragment?.getRecyclerView()?.adapter as? RowAdapter<SettlementVO>)
                }
            }
        }
    }

    /**
     * The empty child is replaced on every call so its title and message are current;
     * handlePullAction passes nulls for both.
     */
    private fun showEmptyState(title: String?, message: String?) {
        val type = if (hasError)
            TransactionHistoryEmptyFragment.TransactionHistoryEmptyType.ErrorTransactionHistory
        else
            TransactionHistoryEmptyFragment.TransactionHistoryEmptyType.EmptyTransactionHistory

        childFragmentManager.beginTransaction()
            .replace(
                R.id.fragment_settlement_history_empty_container,
                TransactionHistoryEmptyFragment.create(
                    type,
                    title,
                    message,
                    TransactionHistoryTab.TransactionHistoryTabType.TransactionHistoryTabTypeSettlementHistory
                )
            )
            .commitAllowingStateLoss()

        emptyContainer?.setVisibility(View.VISIBLE)
        listContainer?.setVisibility(View.GONE)
    }

    private fun showListState() {
        emptyContainer?.setVisibility(View.GONE)
        listContainer?.setVisibility(View.VISIBLE)
    }

    /**
     * A load-more shows the adapter's footer loading row, and any other action shows the
     * full-screen loading dialog. The callback carries actionType so the response knows whether to
     * append or replace.
     */
    private fun requestPage(page: Int, actionType: SSPullEndlessActionType) {
        val isLoadMore = actionType == SSPullEndlessActionType.OnLoadMore
        updateLoadingState(isLoadMore, true)

        val request = SettlementHistoryVO()
        request.itemsPerPage = 20
        request.pagingNo = page
        MainThreadRunner.runOnMainThread {
            TransactionService.getInstance().fetchSettlementHistory(
                SSMPOSApp.getActiveContext(),
                request,
                SettlementRequestCallback(this, actionType)
            )
        }
    }

    /**
     * The loading dialog is dismissed in both outcomes. Only business errors raise an alert; other
     * errors just close the dialog.
     */
    private fun openSettlementDetailById(settlementId: String) {
        LoadingViewDialog.show(SSMPOSApp.getActiveContext(), R.style.Animation_Fade_In)

        val vo = SettlementDetailVO()
        vo.settlementID = settlementId

        TransactionService.getInstance().fetchSettlementDetail(
            SSMPOSApp.getActiveContext(),
            vo,
            object : ServiceErrorHandler.ServiceListener {
                override fun onServiceError(
                    serviceType: ServiceType,
                    error: ReaderException
                ) {
                    if (error.errorType == ErrorType.SSErrorTypeBusiness) {
                        AlertDialogManager.show3(
                            SSMPOSApp.getActiveContext(), null,
                            AlertDialogType.AlertDialogTypeNoAction,
                            0,
                            SSMPOSApp.getActiveContext().getString(R.string.app_name),
                            error.message,
                            SSMPOSApp.getActiveContext().getString(R.string.ALERT_BTN_OK),
                            null
                        )
                    }
                    LoadingViewDialog.dismiss()
                }

                override fun onServiceResult(
                    serviceType: ServiceType,
                    responseObject: Any
                ) {
                    // The safe cast means a response of another type opens the detail screen with
                    // a null extra.
                    openDetailScreen(responseObject as? SettlementDetailVO?)
                    LoadingViewDialog.dismiss()
                }
            }
        )
    }

    /**
     * Passes vo as it is, which may be null.
     */
    private fun openDetailScreen(vo: SettlementDetailVO?) {
        val intent = Intent(
            SSMPOSApp.getActiveContext(),
            SettlementHistoryDetailActivity::class.java
        )
        intent.putExtra(
            "Settlement_Selected_Detail",
            vo
        )
        startActivity(intent)
    }

    private fun initAdapter() {
        val groupedItems: Map<String, List<SettlementVO>>? = groupSettlementsByDate()

        // View type 0 is a settlement row, 1 a date header and 2 the loading footer; any other
        // type yields null. Only the row holder receives the adapter.
        adapter = object : RowAdapter<SettlementVO>(groupedItems, true) {
            override fun createRowViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder<*>? {
                return when (viewType) {
                    0 -> SettlementViewHolder(this, parent, true)
                    1 -> SettlementDateHeaderViewHolder(null, parent, false)
                    2 -> SettlementLoadingViewHolder(null, parent, false)
                    else -> null
                }
            }

            override fun onRowClicked(item: SettlementVO) {
                openSettlementDetailById(item.settlementID!!)
            }

            override fun onRowLongClicked(item: SettlementVO) {
            }

            override fun onRowSelectionChanged(item: SettlementVO, isChecked: Boolean) {
            }
        }
    }

    /**
     * Read fresh from SessionState on every access, so it always reflects the latest stored
     * response.
     */
    private val cachedSettlements: List<SettlementVO>?
        get() {
            val vo = SessionState.getInstance().settlementHistory
            return vo?.settlementList
        }

    /**
     * Merges a later page into the cached object in place. If there is no cache, or its list is
     * not a MutableList, no items are added. Example: 20 cached items plus a 20-item response with
     * hasMore false gives 40 items and hasMore false.
     */
    private fun appendPage(response: SettlementHistoryVO) {
        val cached: SettlementHistoryVO? = SessionState.getInstance().settlementHistory
        if (cached != null) {
            cached.hasMore = response.hasMore
            cached.itemsPerPage = 20

            val oldList = cached.settlementList as? MutableList<SettlementVO>
            if (oldList != null) {
                val newItems = response.settlementList
                oldList.addAll(newItems ?: ArrayList<SettlementVO>())
            }
        }
    }

    /**
     * Sorts the cached list in place, newest first, then buckets the items by formatted date. The
     * map keeps insertion order, so date groups stay newest first. It returns null only for an
     * empty cache; if every entry fails to parse, the map comes back empty.
     */
    private fun groupSettlementsByDate(): Map<String, List<SettlementVO>>? {
        val list = cachedSettlements
        if (list.isNullOrEmpty()) return null

        val grouped = mutableMapOf<String, List<SettlementVO>>()

        // Newest settlements first; unparsable timestamps compare as equal.
        Collections.sort(list) { a, b ->
            try {
                -Date(a.settlementDateTimeMilis!!.toLong()).compareTo(Date(b.settlementDateTimeMilis!!.toLong()))
            } catch (e: NumberFormatException) {
                0
            }
        }

        // Example: items at 10:00 and 09:00 on the same day land in one bucket in that order.
        for (settlementVO in list) {
            try {
                val milis = java.lang.Long.valueOf(settlementVO.settlementDateTimeMilis!!)
                val dateText = LongStringUtil.formatDate(
                    milis,
                    AppInitializer.configuration2.dateFormat
                )
                // The cast succeeds because every value stored in this map is an ArrayList created
                // here.
                val existingList = grouped[dateText] as? MutableList<SettlementVO> ?: ArrayList()

                // Only four fields are copied, so the rows hold copies rather than the session
                // objects.
                val cloned = SettlementVO()
                cloned.settlementDateTimeMilis = settlementVO.settlementDateTimeMilis
                cloned.settlementID = settlementVO.settlementID
                cloned.totalAmount = settlementVO.totalAmount
                cloned.mid = settlementVO.mid


                existingList.add(cloned)
                grouped[dateText] = existingList
            } catch (e2: Exception) {
                AppInitializer.logger2
                    .error("settlement history sorting exception - " + e2.message)
            }
        }
        return grouped
    }

    /**
     * A failure while rows are showing leaves the list in place; the empty view is redrawn only if
     * it is already visible.
     */
    private fun finishRequest(actionType: SSPullEndlessActionType, title: String?, message: String?) {
        when (actionType) {
            SSPullEndlessActionType.OnPullRefresh -> listFragment?.stopRefreshing()
            else -> listFragment?.resetLoadingState()
        }
        if (emptyContainer?.getVisibility() == View.VISIBLE) {
            showEmptyState(title, message)
        }
    }

    /**
     * A load-more uses the adapter's footer row, and any other request uses the dialog.
     */
    private fun updateLoadingState(isLoadMore: Boolean, show: Boolean) {
        if (isLoadMore) {
            setAdapterLoadingState(show)
        } else if (show) {
            LoadingViewDialog.show(SSMPOSApp.getActiveContext(), R.style.Animation_Fade_In)
        } else {
            LoadingViewDialog.dismiss()
        }
    }

    /**
     * After toggling the footer, a change notification is posted for the adapter's last position.
     */
    private fun setAdapterLoadingState(show: Boolean) {
        if (show) {
            adapter?.showLoading()
        } else {
            if (!show) {
                adapter?.hideLoading()
            }
        }

        listFragment?.getRecyclerView()?.post{
            adapter?.let {
                it.notifyItemChanged(it.itemCount - 1)
            }
        }
    }

    /**
     * Holds the fragment so it can move pageNo and issue requests directly.
     */
    internal class PaginationCallbacks(
        private val listFragment: PullEndlessRecyclerFragment,
        private val fragment: SettlementHistoryFragment
    ) : PullEndlessRecyclerFragment.EndlessScrollListener {
        override fun onScrolled2(recyclerView: RecyclerView, dx: Int, dy: Int) {
            fragment.listener?.onScrolled3(dx, dy)
        }

        /**
         * Attaches the adapter only when the RecyclerView has none; this relies on initAdapter
         * having run in onCreate.
         */
        override fun onResumeLoad() {
            if (listFragment.getRecyclerView()?.adapter == null) {
                listFragment.setAdapter(fragment.adapter!!)
            }
        }

        override fun onRefresh() {
            fragment.pageNo = 1
            fragment.requestPage(fragment.pageNo, SSPullEndlessActionType.OnPullRefresh)
        }

        /**
         * The counter is raised before the request. Example: with pageNo 2 this requests page 3,
         * and an error sets it back to 2.
         */
        override fun onLoadMore() {
            ++fragment.pageNo
            fragment.requestPage(fragment.pageNo, SSPullEndlessActionType.OnLoadMore)
        }
    }

    private class SettlementRequestCallback(
        private val fragment: SettlementHistoryFragment,
        private val actionType: SSPullEndlessActionType
    ) : ServiceErrorHandler.ServiceListener {
        /**
         * Results are applied only while the transaction history tab is current. Otherwise the
         * response is not stored, but the loading indicator is still cleared.
         */
        override fun onServiceResult(
            serviceType: ServiceType,
            responseObject: Any
        ) {
            if (ViewControlManager.tabType === TabType.SSMPOSTabTypeTransactionHistory
            ) {
                fragment.hasError = false
                when (actionType) {
                    // A load-more response is hard-cast and appended. A refresh uses a safe cast,
                    // so a response of another type clears the cache and leads to the empty state.
                    SSPullEndlessActionType.OnLoadMore -> fragment.appendPage(responseObject as SettlementHistoryVO)
                    else -> SessionState.getInstance()
                        .settlementHistory = responseObject as? SettlementHistoryVO
                }
                fragment.handlePullAction(actionType)
            }
            fragment.updateLoadingState(actionType == SSPullEndlessActionType.OnLoadMore, false)
        }

        override fun onServiceError(serviceType: ServiceType, error: ReaderException) {
            // Undoes the increment made in onLoadMore so the same page is requested again next
            // time.
            if (actionType == SSPullEndlessActionType.OnLoadMore && fragment.pageNo > 1) {
                fragment.pageNo--
            }
            if (ViewControlManager.tabType === TabType.SSMPOSTabTypeTransactionHistory
            ) {
                fragment.hasError = true
                // Alerts appear only for business errors on refreshes; a failed load-more stays
                // silent.
                if (actionType !== SSPullEndlessActionType.OnLoadMore && error.errorType == ErrorType.SSErrorTypeBusiness) {
                    AlertDialogManager.show3(
                        SSMPOSApp.getActiveContext(),
                        null,
                        AlertDialogType.AlertDialogTypeNoAction,
                        0,
                        SSMPOSApp.getActiveContext().getString(R.string.app_name),
                        error.message,
                        SSMPOSApp.getActiveContext().getString(R.string.ALERT_BTN_OK),
                        null
                    )
                }
                // The error's primaryInfo and message become the empty state's title and message.
                fragment.finishRequest(actionType, error.primaryInfo, error.message)
            }
            fragment.updateLoadingState(actionType == SSPullEndlessActionType.OnLoadMore, false)
        }
    }

    /**
     * Lets the parent react to list scroll deltas forwarded by PaginationCallbacks.
     */
    interface SettlementHistoryFragmentListener {
        fun onScrolled3(dx: Int, dy: Int)
    }
}
