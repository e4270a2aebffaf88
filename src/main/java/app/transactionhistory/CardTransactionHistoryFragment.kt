/*
 * Shows the sales history kept in SessionState as a date-grouped, paged list inside a child
 * PullEndlessRecyclerFragment, and swaps in a child empty or error fragment when there are no
 * rows. Pull-to-refresh and load-more callbacks from the list set pageNo and call requestPageData,
 * which asks TransactionService for one page; a result either replaces or is appended to
 * SessionState.salesHistory, and applyEndlessAction then regroups that shared list and redraws.
 * Tapping a row fetches its detail, stores it in SessionState and opens the detail activity, while
 * a long press shows a dialog for the row. The parent fragment must implement
 * TransactionHistoryListener, which onCreate checks, and it receives scroll, settle, list and
 * empty-state events.
 */
package app.transactionhistory

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.auth2.ServiceErrorHandler
import app.auth2.SessionState
import app.auth2.TransactionService
import app.pelrefen.PullEndlessRecyclerFragment
import com.baiduri.tap2pay.R.id as ViewIds
import app.loadingview.LoadingViewDialog
import app.navigation.ViewControlManager
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import app.tutorial.TutorialOverlay
import app.config2.UserSession
import com.baiduri.tap2pay.R
import app.list.RowAdapter
import app.list.RowViewHolder
import error.ErrorType
import error.ReaderException
import util.MainThreadRunner
import app.base.BaseFragment
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums.LayoutFeature
import my.com.elnefen.mpos.common.Enums.SSPullEndlessActionType
import my.com.elnefen.mpos.model.vo.SalesHistoryDetailVO
import my.com.elnefen.mpos.model.vo.SalesHistoryVO
import my.com.elnefen.mpos.model.vo.TransactionVO
import my.com.elnefen.mpos.ui.base.AppBaseActivity
import my.com.elnefen.mpos.ui.transactionHistory.TransactionHistoryDetailActivity
import util.DisplayUtils

/**
 * Transaction History fragment.
 *
 * Loads and displays the merchant's transaction history in a
 * paginated (pull-to-refresh + load-more) list UI.
 */
class CardTransactionHistoryFragment : BaseFragment(), TransactionHistoryEmptyFragment.TransactionHistoryEmptyFragmentListener {

    // =========================================================================
    // Listener
    // =========================================================================

    interface TransactionHistoryListener {
        /**
         * Called after a successful load whose response cannot settle. It is posted to the
         * recycler view and passes true when the stored transaction list has at least one row.
         */
        fun onListChecked(hasItems: Boolean)
        /**
         * Called after a successful load whose response has canSettle set; onListChecked is not
         * called for that load.
         */
        fun onSettleAvailable()
        /**
         * Called each time showEmptyState swaps in the empty or error child fragment.
         */
        fun onEmptyStateShown()
        /**
         * Forwarded from the list fragment's onScrolled2 with the same deltas.
         */
        fun onScrolled4(dx: Int, dy: Int)
    }

    // =========================================================================
    // Properties
    // =========================================================================

    var listener: TransactionHistoryListener? = null
    /**
     * Last page requested, starting at 1. onRefresh resets it to 1, onLoadMore increments it
     * before requesting, and a failed load-more rolls it back by one. updateAdapterAsync reads it
     * when its posted block runs.
     */
    private var pageNo: Int = 1

    /**
     * Built once in onCreate. It reaches the recycler view through onResumeLoad, or through
     * updateAdapterAsync on page 1.
     */
    private var adapter: RowAdapter<TransactionVO>? = null
    /**
     * Created lazily by ensureListFragment and reused afterwards. It is null before the first
     * load, so calls on it are null-safe.
     */
    private var listFragment: PullEndlessRecyclerFragment? = null

    /**
     * Set by bindViews. showContentView and showEmptyState make one of these two views visible and
     * hide the other.
     */
    private var contentView: View? = null
    /**
     * finishPageLoad checks this container's visibility to decide whether to redraw the error
     * state.
     */
    private var emptyContainer: View? = null

    /**
     * Set from the outcome of the last load while the history tab is active. showEmptyState uses
     * it to choose the error variant over the plain empty one.
     */
    private var hasError = false
    /**
     * Lets onCreateView and loadOnce start the first load only once. After that, refreshData may
     * skip the request when rows are already stored.
     */
    private var initialLoaded = false
    /**
     * When false, onCreateView neither creates the list nor loads, so a caller must use loadOnce.
     */
    var loadOnCreate = true
    /**
     * Holds the most recent dialog shown by a long press on a row.
     */
    private var detailDialog: TransactionDetailDialog? = null
    /**
     * Overlay shown by showTutorialIfNeeded; any earlier one is dismissed before a new one is
     * shown.
     */
    private var tutorial: TutorialOverlay? = null

    // =========================================================================
    // TransactionHistoryEmptyFragmentListener
    // =========================================================================

    override fun onRetry() {
        // Retry triggered from the empty/error state.
        refreshData()
    }

    // =========================================================================
    // Lifecycle
    // =========================================================================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Builds the adapter before any view exists, seeded with whatever history is already
        // stored.
        initAdapter()
        // Throws ClassCastException with a message when the parent fragment is not a
        // TransactionHistoryListener, so the fragment fails at creation rather than at the first
        // callback.
        attachListener(parentFragment)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.prepareView()
        val view = inflater.inflate(R.layout.fragment_transaction_history, container, false)
        // Views must be bound before loading, because applyEndlessAction toggles their visibility.
        bindViews(view)
        // The list fragment is created before refreshData because updateAdapterAsync and
        // applyEndlessAction work through it. Before the first load, refreshData always requests
        // page 1.
        if (loadOnCreate && !initialLoaded) {
            ensureListFragment()
            refreshData()
            initialLoaded = true
        }
        // Runs on every view creation, whether or not a load starts.
        SessionState.clearPaymentSession()
        return view
    }

    // =========================================================================
    // Public API
    // =========================================================================

    fun loadOnce() {
        // Later calls bypass refreshData's stored-data check. They always request page 1 as a
        // pull-refresh, which replaces the stored history.
        if (initialLoaded) {
            pageNo = 1
            requestPageData(page = 1, action = SSPullEndlessActionType.OnPullRefresh)
            return
        }
        // The first call builds the list and goes through refreshData.
        ensureListFragment()
        refreshData()
        initialLoaded = true
    }

    // =========================================================================
    // Adapter Setup
    // =========================================================================

    private fun initAdapter() {
        // Groups the history already in SessionState, so the list starts with stored rows.
        val groupedData = TransactionService.getInstance().groupByDate(SessionState.getInstance().salesHistory?.transactionList)

        adapter = object : TransactionHistoryAdapter<TransactionVO>(groupedData, true) {
            override fun onRowClicked(item: TransactionVO) {
                // The row must carry a transactionID, because !! throws on null.
                fetchTransactionDetail(item.transactionID!!)
            }

            override fun onRowLongClicked(item: TransactionVO) {
                // Builds the dialog from the row itself, with no service call.
                detailDialog = TransactionDetailDialog.newInstance(item)
                detailDialog?.show(childFragmentManager, null)
            }

            override fun onRowSelectionChanged(item: TransactionVO, value: Boolean) {}

            // Maps each row type ordinal to a holder: header, card payment, QR payment or loading
            // footer; any other type yields null. Payment holders get this adapter, while header
            // and loading holders get null.
            override fun createRowViewHolder(parent: ViewGroup, rowType: Int): RowViewHolder<*>? {
                if (rowType == RowType.TransactionHistoryRowTypeRowTypeHeader.ordinal) {
                    return HeaderViewHolder(null, parent, false)
                }
                if (rowType == RowType.TransactionHistoryRowTypeRowTypeCardPayment.ordinal) {
                    return TransactionHistoryViewHolder(this, parent, true)
                }
                if (rowType == RowType.TransactionHistoryRowTypeRowTypeQRPayment.ordinal) {
                    return TransactionQrViewHolder(this, parent, true)
                }
                return if (rowType == RowType.TransactionHistoryRowTypeRowTypeLoading.ordinal) LoadingViewHolder(null, parent, false) else null
            }
        }
    }

    // =========================================================================
    // View Initialization
    // =========================================================================

    private fun ensureListFragment() {
        // Builds the list fragment once; an existing one is kept as it is.
        val existing = listFragment
        if (existing != null) {
            listFragment = existing
        } else {
            // Each page holds PAGE_SIZE rows.
            val fragment = PullEndlessRecyclerFragment.newInstance(PAGE_SIZE)
            fragment.setEndlessScrollListener(object : PullEndlessRecyclerFragment.EndlessScrollListener {
                override fun onScrolled2(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    listener?.onScrolled4(dx, dy)
                }

                // Attaches the shared adapter only when the recycler view has none, so a resumed
                // list keeps its rows. adapter!! relies on initAdapter having run in onCreate.
                override fun onResumeLoad() {
                    if (fragment.getRecyclerView()?.adapter == null) {
                        fragment.setAdapter(adapter!!)
                    }
                }

                override fun onRefresh() {
                    // Reset to page 1 and reload the full list.
                    pageNo = 1
                    requestPageData(pageNo, SSPullEndlessActionType.OnPullRefresh)
                }

                // Example: with page 2 loaded, this requests page 3; if that request fails,
                // onServiceError sets pageNo back to 2, so the next load-more asks for page 3
                // again.
                override fun onLoadMore() {
                    // Advance to the next page and append results.
                    pageNo++
                    requestPageData(pageNo, SSPullEndlessActionType.OnLoadMore)
                }
            })
            // commitAllowingStateLoss lets the add go ahead even after the host's state has been
            // saved.
            childFragmentManager.beginTransaction()
                .add(R.id.fragment_transaction_history_main_container, fragment)
                .commitAllowingStateLoss()
            listFragment = fragment
        }
    }

    /**
     * Posted to the recycler view, so nothing happens while it or the list fragment is missing,
     * and a null map is ignored. The map always holds the whole stored list, not one page. On page
     * 1, the fragment's own adapter gets the data and is attached. On later pages, the data goes
     * to whichever adapter the recycler view holds, and that adapter becomes this.adapter.
     */
    private fun updateAdapterAsync(groupedData: Map<String, List<TransactionVO>>?) {
        listFragment?.getRecyclerView()?.post {
            if (groupedData != null) {
                if (pageNo == 1) {
                    adapter?.setData(groupedData)
                    adapter?.notifyDataSetChanged()
                    listFragment?.getRecyclerView()?.adapter = adapter
                } else {
                    val adapter = listFragment?.getRecyclerView()?.adapter as? RowAdapter<TransactionVO>
                    adapter?.setData(groupedData)
                    listFragment?.getRecyclerView()?.adapter?.notifyDataSetChanged()
                    this.adapter = listFragment?.getRecyclerView()?.adapter as? RowAdapter<TransactionVO>
                }
            }
        }
    }

    // =========================================================================
    // Data Loading
    // =========================================================================

    private fun refreshData() {
        // Redraws from stored data first, so stored rows or the empty state appear before any
        // request.
        val action = SSPullEndlessActionType.OnPullRefresh
        applyEndlessAction(action)
        // After the first load, a non-empty stored list means no request is made; an empty or
        // missing list still triggers page 1.
        if (initialLoaded) {
            val transactions = SessionState.getInstance().salesHistory?.transactionList
            if (!(transactions?.isEmpty() ?: true)) {
                return
            }
        }
        requestPageData(1, action)
    }

    /**
     * Shows the full-screen loading dialog for a refresh, or the footer row for a load-more, and
     * then requests one page of PAGE_SIZE rows through MainThreadRunner. Both callbacks clear the
     * same indicator, even when the history tab is no longer active.
     */
    private fun requestPageData(page: Int, action: SSPullEndlessActionType) {
        showLoadingState(action == SSPullEndlessActionType.OnLoadMore, true)

        val request = SalesHistoryVO()
        request.itemsPerPage = PAGE_SIZE
        request.pagingNo = page

        MainThreadRunner.execute {
            TransactionService.getInstance().fetchSalesHistory(
                SSMPOSApp.getActiveContext(),
                request,
                object : ServiceErrorHandler.ServiceListener {
                    override fun onServiceError(serviceType: ServiceType, error: ReaderException) {
                        // Rolls back only when no later load-more has already changed pageNo, so
                        // an older failure cannot undo a newer page.
                        if (action == SSPullEndlessActionType.OnLoadMore && pageNo == page) {
                            pageNo = page - 1
                        }
                        // When another tab is active, an error changes nothing beyond the page
                        // rollback and the loading indicator.
                        if (ViewControlManager.tabType == ViewControlManager.TabType.SSMPOSTabTypeTransactionHistory) {
                            hasError = true
                            // The business-error alert appears only for refreshes; a failed
                            // load-more just resets the list's loading state.
                            if (action != SSPullEndlessActionType.OnLoadMore && error.errorType == ErrorType.SSErrorTypeBusiness) {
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
                            // primaryInfo is passed as the error code to the empty state.
                            finishPageLoad(action, error.primaryInfo, error.message)
                        }
                        showLoadingState(action == SSPullEndlessActionType.OnLoadMore, false)
                    }

                    override fun onServiceResult(serviceType: ServiceType, response: Any) {
                        // The cast throws ClassCastException if the response is not a
                        // SalesHistoryVO.
                        val historyVO = response as SalesHistoryVO
                        if (ViewControlManager.tabType == ViewControlManager.TabType.SSMPOSTabTypeTransactionHistory) {
                            hasError = false
                            when (action) {
                                // A load-more appends to the stored history; every other action
                                // replaces it.
                                SSPullEndlessActionType.OnLoadMore -> mergeSalesHistory(historyVO)
                                else -> SessionState.getInstance().salesHistory = historyVO
                            }
                            // Redraws from the updated stored list before the parent is notified.
                            applyEndlessAction(action)
                            if (historyVO.canSettle) {
                                listener?.onSettleAvailable()
                            } else {
                                listFragment?.getRecyclerView()?.post {
                                    listener?.onListChecked(!(SessionState.getInstance().salesHistory?.transactionList?.isEmpty() ?: true))
                                }
                            }
                        }
                        showLoadingState(action == SSPullEndlessActionType.OnLoadMore, false)
                    }
                }
            )
        }
    }

    /**
     * Regroups the whole stored list, not only the last page. When rows exist, it tells the list
     * whether more pages remain, animating for a refresh, and shows the content. For example, 40
     * stored rows with hasMore true after a load-more give onLoadFinished(true). No rows means the
     * empty state.
     */
    private fun applyEndlessAction(endlessAction: SSPullEndlessActionType) {
        val groupedData = TransactionService.getInstance().groupByDate(SessionState.getInstance().salesHistory?.transactionList)
        updateAdapterAsync(groupedData)

        val transactions = SessionState.getInstance().salesHistory?.transactionList
        if (transactions?.isEmpty() == false) {
            when (endlessAction) {
                SSPullEndlessActionType.OnLoadMore -> {
                    listFragment?.onLoadFinished(SessionState.getInstance().salesHistory?.hasMore == true)
                }
                SSPullEndlessActionType.OnPullRefresh -> {
                    listFragment?.onLoadFinishedAnimated(SessionState.getInstance().salesHistory?.hasMore == true)
                }
                else -> {}
            }
            showContentView()
        } else {
            // Passes no error details; hasError still decides between the empty and error
            // variants.
            showEmptyState(null, null)
        }
    }

    /**
     * Stops the spinner for a pull-refresh, or resets the load-more state otherwise. Error details
     * reach the screen only when the empty container is already visible, so stored rows stay shown
     * after a failure.
     */
    private fun finishPageLoad(action: SSPullEndlessActionType, errorCode: String?, errorMessage: String?) {
        when (action) {
            SSPullEndlessActionType.OnPullRefresh -> listFragment?.stopRefreshing()
            else -> listFragment?.resetLoadingState()
        }
        if (emptyContainer?.visibility == View.VISIBLE) {
            showEmptyState(errorCode, errorMessage)
        }
    }

    // =========================================================================
    // UI State Helpers
    // =========================================================================

    private fun showLoadingState(isLoadMore: Boolean, isLoading: Boolean) {
        // A load-more uses the adapter's footer row; other actions use the shared dialog, which is
        // dismissed when isLoading is false.
        if (isLoadMore) {
            updateAdapterLoading(isLoading)
        } else if (isLoading) {
            LoadingViewDialog.show(SSMPOSApp.getActiveContext(), R.style.Animation_Fade_In)
        } else {
            LoadingViewDialog.dismiss()
        }
    }

    private fun updateAdapterLoading(showLoading: Boolean) {
        if (showLoading) {
            adapter?.showLoading()
        } else {
            adapter?.hideLoading()
        }
        // Notifies only the last position, so the footer row has to be the adapter's last item.
        listFragment?.getRecyclerView()?.post {
            adapter?.let { it.notifyItemChanged(it.itemCount - 1) }
        }
    }

    private fun showContentView() {
        emptyContainer?.visibility = View.GONE
        contentView?.visibility = View.VISIBLE
    }

    /**
     * replace swaps out any previous empty fragment in the container, so repeated calls do not
     * stack fragments.
     */
    private fun showEmptyState(errorCode: String?, errorMessage: String?) {
        val emptyType = if (hasError) TransactionHistoryEmptyFragment.TransactionHistoryEmptyType.ErrorTransactionHistory else TransactionHistoryEmptyFragment.TransactionHistoryEmptyType.EmptyTransactionHistory
        val fragment = TransactionHistoryEmptyFragment.create(
            emptyType,
            errorCode,
            errorMessage,
            TransactionHistoryTab.TransactionHistoryTabType.TransactionHistoryTabTypeTransactionHistory
        )
        childFragmentManager.beginTransaction()
            .replace(R.id.fragment_transaction_history_empty_container, fragment)
            .commitAllowingStateLoss()
        emptyContainer?.visibility = View.VISIBLE
        contentView?.visibility = View.GONE
        listener?.onEmptyStateShown()
    }

    // =========================================================================
    // Helper Methods
    // =========================================================================

    private fun mergeSalesHistory(newData: SalesHistoryVO) {
        // Copies the paging and settle fields from the new page and appends its rows to the stored
        // list in place. For example, 20 stored rows plus 20 new ones give 40 rows, with hasMore
        // taken from the new page. If nothing is stored, or the list is not a MutableList, the new
        // rows are dropped.
        val currentSale = SessionState.getInstance().salesHistory
        if (currentSale != null) {
            currentSale.hasMore = newData.hasMore
            currentSale.totalAmount = newData.totalAmount
            currentSale.canSettle = newData.canSettle
            currentSale.itemsPerPage = PAGE_SIZE
            val currentList = currentSale.transactionList as? MutableList<TransactionVO>
            val newList = newData.transactionList ?: ArrayList<TransactionVO>()
            currentList?.addAll(newList)
        }
    }

    /**
     * Clears any previous detail first, so an earlier one cannot be shown. On success, the detail,
     * receipt URL and transaction ID go into SessionState, and then the detail activity opens. It
     * opens even when the response carries no detail.
     */
    private fun fetchTransactionDetail(transactionId: String) {
        SessionState.getInstance().transactionDetail = null
        val request = SalesHistoryDetailVO()
        request.transactionID = transactionId
        LoadingViewDialog.show(SSMPOSApp.getActiveContext(), R.style.Animation_Fade_In)

        TransactionService.getInstance().fetchSalesHistoryDetail(
            SSMPOSApp.getActiveContext(),
            request,
            object : ServiceErrorHandler.ServiceListener {
                override fun onServiceError(serviceType: ServiceType, error: ReaderException) {
                    // Only business errors show an alert; any other error just dismisses the
                    // loading dialog.
                    if (error.errorType == ErrorType.SSErrorTypeBusiness) {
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
                    LoadingViewDialog.dismiss()
                }

                override fun onServiceResult(serviceType: ServiceType, response: Any) {
                    LoadingViewDialog.dismiss()
                    val detailVO = response as? SalesHistoryDetailVO
                    var txDetail = detailVO?.transactionDetail
                    if (txDetail != null) {
                        txDetail.transactionDisplayID = detailVO!!.transactionID
                        txDetail.cardNoMaskFormat = "#### #### #### ####"
                        txDetail.receiptUrl = detailVO.receiptUrl
                        // A null image leaves itemImageDisplay unchanged; an empty one sets it to
                        // null.
                        txDetail.itemImage?.let {
                            txDetail.itemImageDisplay = if (it.isNotEmpty()) {
                                DisplayUtils.decodeBitmap(it)
                            } else {
                                null
                            }
                        }
                    }
                    SessionState.getInstance().transactionDetail = txDetail
                    SessionState.getInstance().lastMessage = detailVO?.receiptUrl
                    SessionState.getInstance().userId = detailVO?.transactionID
                    // Opens the detail activity with no extra data.
                    onDetailResult(5019, null)
                }
            }
        )
    }

    /**
     * Only requestCode 5019 builds an intent, tagged with 5017 in the extra. Extras from data are
     * copied only when both data and the intent exist, and the activity is started with request
     * code 5017.
     */
    private fun onDetailResult(requestCode: Int, data: Intent?) {
        var detailIntent: Intent? = null
        if (requestCode == 5019) {
            detailIntent = Intent(SSMPOSApp.getActiveContext(), TransactionHistoryDetailActivity::class.java)
            detailIntent.putExtra("From_Activity_Code", 5017)
        }
        if (data != null && detailIntent != null) {
            detailIntent.putExtras(data)
        }
        startActivityForResult(detailIntent, 5017)
    }

    /**
     * Runs only when the menu-options feature is supported and the tutorial flag is set. It
     * anchors an overlay on the options button of the recycler view's child at index 1, trying the
     * card-row button and then the QR-row button.
     */
    fun showTutorialIfNeeded() {
        if (LayoutFeature.TransactionMenuOptions.isSupported()) {
            var shouldResetOrientation = true
            try {
                if (UserSession.instance.shouldShowTutorial("TUTORIAL_SALES_HISTORY_BTN_OPTION")) {
                    if (contentView!!.visibility == View.VISIBLE) {
                        val childCount = listFragment!!.getRecyclerView()!!.childCount
                        if (childCount > 0) {
                            var btnOption: ImageButton? = listFragment!!.getRecyclerView()!!
                                .getChildAt(1).findViewById(R.id.list_content_transaction_history_btnOption)
                            if (btnOption == null) {
                                btnOption = listFragment!!.getRecyclerView()!!
                                    .getChildAt(1).findViewById(R.id.list_content_transaction_history_qr_btnOption)
                            }
                            if (btnOption != null) {
                                shouldResetOrientation = false
                                val tutTarget = btnOption
                                // Built in a post, after layout, and it dismisses any earlier
                                // overlay first. The dismiss handler clears the flag, so the
                                // tutorial is shown only until dismissed.
                                listFragment!!.getRecyclerView()!!.post {
                                    tutorial?.onDismiss(null)
                                    tutorial?.dismiss()
                                    val builder = TutorialOverlay.builder(requireActivity())
                                        .onDismiss { UserSession.instance.putFlag("TUTORIAL_SALES_HISTORY_BTN_OPTION", false) }
                                        .layout(R.layout.layout_tutorial_trx_history_shortcut)
                                        .backgroundColor(ContextCompat.getColor(requireContext(), R.color.tutorial_bg))
                                        .textColor(ContextCompat.getColor(requireContext(), R.color.colorTutorial))
                                        .anchor(tutTarget)
                                        .scale(2.0f)
                                        .build()
                                    tutorial = builder.show()
                                }
                            }
                        }
                    }
                }
            } catch (ignored: Exception) {}

            // The orientation is reset on an AppBaseActivity only when no overlay was scheduled.
            if (shouldResetOrientation) {
                val activity = requireActivity()
                if (activity is AppBaseActivity) {
                    activity.applyOrientation()
                }
            }
        }
    }

    private fun attachListener(context: Fragment?) {
        try {
            listener = context as TransactionHistoryListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement TransactionHistoryFragmentListener")
        }
    }

    private fun bindViews(view: View) {
        // ViewIds is an alias of R.id, so these are ordinary layout IDs.
        contentView = view.findViewById<RelativeLayout>(ViewIds.transactionHistoryContentLayout)
        emptyContainer = view.findViewById<RelativeLayout>(ViewIds.transactionHistoryEmptyLayout)
    }

    // =========================================================================
    // Constants
    // =========================================================================

    companion object {

        /**
         * Sent as itemsPerPage on each request, given to the list fragment, and written back onto
         * merged history.
         */
        private val PAGE_SIZE = 20
    }
}
