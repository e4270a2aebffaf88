/*
 * Shows the signed-in merchant's QR sales history as a paged, date-grouped list, and keeps every
 * page fetched so far in SessionState.previousSalesHistory. fetchPage asks TransactionService for
 * one page of 20. On success it replaces the cache (refresh) or appends to it (load more), then
 * loadHistory re-renders from the cache and switches between the list and the empty view.
 * PagingListener turns the PullEndlessRecyclerFragment's pull and scroll callbacks into fetchPage
 * calls and keeps pageNo in step. Tapping a row fetches its detail, stores it in SessionState and
 * then starts the detail activity.
 */
package app.transactionhistory

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.pelrefen.PullEndlessRecyclerFragment
import com.baiduri.tap2pay.R.id as ViewIds
import app.loadingview.LoadingViewDialog
import app.navigation.ViewControlManager
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import com.baiduri.tap2pay.R
import app.list.RowViewHolder
import app.base.BaseFragment
import app.transactionhistory.TransactionHistoryEmptyFragment
import app.transactionhistory.TransactionHistoryEmptyFragment.TransactionHistoryEmptyFragmentListener
import app.transactionhistory.TransactionHistoryEmptyFragment.TransactionHistoryEmptyType
import app.transactionhistory.TransactionHistoryTab.TransactionHistoryTabType
import error.ErrorType
import error.ReaderException
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums.SSPullEndlessActionType
import my.com.elnefen.mpos.model.vo.SalesHistoryDetailVO
import my.com.elnefen.mpos.model.vo.SalesHistoryVO
import my.com.elnefen.mpos.model.vo.TransactionVO
import my.com.elnefen.mpos.ui.transactionHistory.TransactionHistoryDetailActivity
import app.auth2.ServiceErrorHandler
import app.auth2.SessionState
import app.auth2.TransactionService
import util.DisplayUtils

/**
 * The parent fragment must implement TransactionHistoryListener, because onCreate casts
 * parentFragment to it.
 */
class QrTransactionHistoryFragment : BaseFragment(), TransactionHistoryEmptyFragmentListener {

    /**
     * Assigned only through attachListener. It tells the parent when data loaded, when the empty
     * state is shown, and how far the list scrolled.
     */
    var listener: TransactionHistoryListener? = null
        private set

    private var historyAdapter: TransactionHistoryAdapter<TransactionVO>? = null
    private var contentView: View? = null
    private var emptyView: View? = null
    private var listFragment: PullEndlessRecyclerFragment? = null
    private var progressView: View? = null
    /**
     * Set by the last fetch result. showEmptyState reads it to pick the error variant over the
     * plain empty variant.
     */
    private var hasError: Boolean = false
    /**
     * Becomes true once the list fragment is set up and the first load has run. reload() uses it
     * to choose between first-time setup and a plain refresh.
     */
    private var initialized: Boolean = false
    private var detailDialog: TransactionDetailDialog? = null
    private var forceReload: Boolean = false
    /**
     * Set in onStop when the app has left the foreground. It makes the next onResume skip its
     * page-1 refresh once.
     */
    private var resumedRefresh: Boolean = false
    private val viewCache = mutableMapOf<Int, View?>()
    /**
     * Holds the page most recently requested. updateHistory treats 1 as a fresh list and rebinds
     * historyAdapter; any other value updates the adapter already attached.
     */
    private var pageNo: Int = 1

    interface TransactionHistoryListener {
        fun onDataLoaded(): Unit
        fun onEmptyState(): Unit
        fun onScrolled(
            scrolledDistX: Int,
            scrolledDistY: Int,
        ): Unit
    }

    /**
     * This is the retry callback from the embedded empty-state fragment. It repeats the initial
     * render and fetch.
     */
    override fun onRetry() { loadInitial() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapter is built from whatever history is already cached, so it exists before any
        // view or list fragment does.
        createAdapter()
        attachListener(parentFragment)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        super.prepareView()

        val view = inflater.inflate(R.layout.fragment_transaction_history, container, false)
        bindViews(view)

        // When a card payment method exists and no forced reload was requested, setup and loading
        // are skipped here. They are deferred until reload() is called.
        if (!hasCardPayment() || forceReload) {
            setupListFragment()
            loadInitial()
            initialized = true
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    override fun clearViews(): Unit { viewCache.clear() }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Becoming visible again always refetches page 1 as a pull-to-refresh.
        if (!hidden) fetchPage(1, SSPullEndlessActionType.OnPullRefresh)
    }

    override fun onResume() {
        super.onResume()
        // A normal resume refetches page 1. After a return from the background the flag suppresses
        // that once, and the next line clears it so later resumes refresh again.
        if (!resumedRefresh)
            fetchPage(1, SSPullEndlessActionType.OnPullRefresh)
        resumedRefresh = false
    }

    override fun onStop() {
        super.onStop()
        if (!isAppInForeground(requireContext()))
            resumedRefresh = true
    }

    /**
     * The list is first rendered from the cache, so old rows appear at once. Because initialized
     * is still false on the onCreateView and reload paths, those calls always fetch. Only a later
     * onRetry can skip the fetch, and only when the cache is non-empty.
     */
    private fun loadInitial() {
        loadHistory(SSPullEndlessActionType.OnPullRefresh)
        // Only skip the server fetch when cached history already holds transactions
        val sales =
            if (!initialized || SessionState.getInstance().previousSalesHistory == null
                || SessionState.getInstance().previousSalesHistory?.transactionList == null
                || SessionState.getInstance().previousSalesHistory?.transactionList?.isEmpty() == true
            )
                SSPullEndlessActionType.OnPullRefresh
            else null
        if (sales != null) fetchPage(1, sales)
    }

    private fun fetchPage(page: Int, type: SSPullEndlessActionType) {
        // Resetting to 1 here makes updateHistory rebind historyAdapter instead of reusing the
        // attached adapter.
        if (page == 1) pageNo = 1
        // Load-more shows the adapter's footer loading row. Every other type shows the full-screen
        // loading dialog.
        showLoadingState(type == SSPullEndlessActionType.OnLoadMore, true)
        val req = SalesHistoryVO().apply {
            // The page size of 20 matches PullEndlessRecyclerFragment.newInstance(20) and the
            // itemsPerPage set in appendSalesHistory.
            itemsPerPage = 20
            pagingNo = page
            isQr = true
        }
        TransactionService.getInstance().fetchQrSalesHistory(
            SSMPOSApp.getActiveContext(),
            req,
            object : ServiceErrorHandler.ServiceListener {
                override fun onServiceResult(
                    responseType: SSMobileCoreEnumType.ServiceType,
                    responseObject: Any,
                ) {
                    // Results that arrive after the user has left the transaction history tab are
                    // not rendered. The loading indicator below is still cleared in both cases.
                    if (ViewControlManager.tabType == ViewControlManager.TabType.SSMPOSTabTypeTransactionHistory) {
                        hasError = false
                        // Load-more merges the page into the cached history. Any other type
                        // replaces the cache, and a response that is not a SalesHistoryVO clears
                        // it, which leads loadHistory to the empty state.
                        if (type == SSPullEndlessActionType.OnLoadMore)
                            appendSalesHistory(responseObject as SalesHistoryVO)
                        else
                            SessionState.getInstance().previousSalesHistory =
                                if (responseObject is SalesHistoryVO) responseObject else null

                        listener?.onDataLoaded()
                        loadHistory(type)
                    }
                    showLoadingState(type == SSPullEndlessActionType.OnLoadMore, false)
                }

                override fun onServiceError(
                    responseType: SSMobileCoreEnumType.ServiceType,
                    exception: ReaderException,
                ) {
                    // A failed load-more undoes the increment made in PagingListener.onLoadMore,
                    // but only while no newer page was requested. For example, pageNo 3 fails and
                    // becomes 2, so the next scroll asks for page 3 again.
                    if (type == SSPullEndlessActionType.OnLoadMore && pageNo == page) pageNo = page - 1
                    if (ViewControlManager.tabType
                        == ViewControlManager.TabType.SSMPOSTabTypeTransactionHistory
                    ) {
                        hasError = true
                        // Business errors get an alert only on refresh or initial loads. A failed
                        // load-more reports only through the list's loading state.
                        if (type != SSPullEndlessActionType.OnLoadMore
                            && exception.errorType == ErrorType.SSErrorTypeBusiness
                        )
                            SSMPOSApp.let {
                                AlertDialogManager.show3(
                                    it.getActiveContext(), null,
                                    AlertDialogType.AlertDialogTypeNoAction, 0,
                                    it.getActiveContext().getString(R.string.app_name),
                                    exception.message,
                                    it.getActiveContext().getString(R.string.ALERT_BTN_OK), null,
                                )
                            }
                        // The exception's primaryInfo and message are passed in as the empty
                        // view's message and href.
                        showLoadFailure(type, exception.primaryInfo, exception.message)
                    }
                    showLoadingState(type == SSPullEndlessActionType.OnLoadMore, false)
                }
            },
        )
    }

    /**
     * The previous detail is cleared first, so a failed or unparseable response never leaves a
     * stale detail in SessionState.
     */
    private fun loadTransactionDetail(txId: String) {
        SessionState.getInstance().transactionDetail = null
        val detail = SalesHistoryDetailVO().apply { transactionID = txId }
        LoadingViewDialog.showWithMessage(
            SSMPOSApp.getActiveContext(),
            R.style.Animation_Fade_In,
            resources.getString(R.string.LOADING_VIEW_MSG_DEFAULT_LOADING),
        )
        TransactionService.getInstance().fetchSalesHistoryDetail(
            SSMPOSApp.getActiveContext(),
            detail,
            object : ServiceErrorHandler.ServiceListener {
                override fun onServiceResult(
                    responseType: SSMobileCoreEnumType.ServiceType,
                    responseObject: Any,
                ) {
                    LoadingViewDialog.dismiss()
                    val response = responseObject as? SalesHistoryDetailVO
                    val txnDetail = response?.transactionDetail
                    // The detail is enriched with identifiers and receipt data from the outer
                    // response before it is stored. If the response holds no detail, null is
                    // stored and the detail screen is still opened.
                    SessionState.getInstance().transactionDetail = txnDetail?.apply {
                        transactionDisplayID = response?.transactionID
                        cardNoMaskFormat = "#### #### #### ####"
                        transactionRequestID = response?.transactionRequestID
                        receiptNumber = response?.receiptNumber
                        receiptUrl = response?.receiptUrl
                        // An empty image string gives a null bitmap. A null itemImage leaves
                        // itemImageDisplay as the detail object carried it.
                        itemImage?.let {
                            itemImageDisplay = if (it.isNotEmpty()) DisplayUtils.decodeBitmap(it) else null
                        }
                    }
                    SessionState.getInstance().lastMessage = txnDetail?.receiptUrl
                    openDetailResult(5019, null)
                }

                override fun onServiceError(
                    responseType: SSMobileCoreEnumType.ServiceType,
                    exception: ReaderException,
                ) {
                    // Only business errors raise an alert, but the loading dialog is dismissed on
                    // every error.
                    if (exception.errorType == ErrorType.SSErrorTypeBusiness)
                        AlertDialogManager.show3(
                            SSMPOSApp.getActiveContext(), null,
                            AlertDialogType.AlertDialogTypeNoAction, 0,
                            resources.getString(R.string.app_name), exception.message,
                            resources.getString(R.string.ALERT_BTN_OK), null,
                        )
                    LoadingViewDialog.dismiss()
                }
            },
        )
    }

    // 5019 opens the transaction detail screen, started with request code 5017
    private fun openDetailResult(uiId: Int, data: Intent?) {
        // Only 5019 builds an intent. Extras from data are copied onto it only when both data and
        // the intent exist.
        val intent = if (uiId == 5019)
            Intent(
                SSMPOSApp.getActiveContext(), TransactionHistoryDetailActivity::class.java
            ).apply {
                putExtra("From_Activity_Code", 5017)
            } else null
        if (data != null && intent != null) intent.putExtras(data)
        startActivityForResult(intent, 5017)
    }

    /**
     * The first call does the setup that onCreateView deferred when a card payment method exists.
     * Later calls just refresh page 1.
     */
    fun reload() {
        if (!initialized) {
            setupListFragment()
            loadInitial()
            initialized = true
        } else fetchPage(1, SSPullEndlessActionType.OnPullRefresh)
    }

    /**
     * emptyView and contentView are toggled so that exactly one is visible after each render.
     */
    private fun bindViews(view: View) {
        contentView = view.findViewById<RelativeLayout>(ViewIds.contentView)
        emptyView = view.findViewById<RelativeLayout>(ViewIds.emptyView)
        progressView = view.findViewById<RelativeLayout>(ViewIds.progressView)
    }

    /**
     * Does nothing when no history is cached. The paging flags and totals are overwritten by the
     * newest page, and rows are appended only if the cached list is mutable at runtime. A null
     * incoming list adds nothing.
     */
    private fun appendSalesHistory(vo: SalesHistoryVO) {
        SessionState.getInstance().previousSalesHistory?.apply {
            this.hasMore = vo.hasMore
            this.totalAmount = vo.totalAmount
            this.canSettle = vo.canSettle
            this.itemsPerPage = 20
            (this.transactionList as? MutableList<TransactionVO>)?.addAll(
                vo.transactionList ?: ArrayList()
            )
        }
    }

    /**
     * An existing list fragment is reused, so repeated calls add at most one. A new one gets a
     * page size of 20 and the PagingListener, and is added with commitAllowingStateLoss so it
     * still runs after state has been saved.
     */
    private fun setupListFragment() {
        listFragment = (listFragment
            ?: PullEndlessRecyclerFragment.newInstance(20).apply {
                setEndlessScrollListener(PagingListener(this, this@QrTransactionHistoryFragment))
                this@QrTransactionHistoryFragment.childFragmentManager.beginTransaction().add(
                    R.id.fragment_transaction_history_main_container, this
                ).commitAllowingStateLoss()
            })
    }

    /**
     * Returns true only when a process with this app's package name has foreground importance. A
     * null process list counts as background.
     */
    private fun isAppInForeground(context: Context): Boolean {
        val runningAppProcesses =
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses
                ?: return false

        val packageName = context.packageName
        return runningAppProcesses.any {
            it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                it.processName == packageName
        }
    }

    /**
     * Any parent that is not a TransactionHistoryListener makes this throw a ClassCastException
     * that names the parent.
     */
    fun attachListener(context: Fragment?) {
        try {
            listener = context as TransactionHistoryListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement QRHistoryFragmentListener")
        }
    }

    /**
     * Renders from the cache rather than the raw response, so a load-more shows every page fetched
     * so far. With rows present, hasMore (false when unknown) tells the list fragment whether more
     * pages exist. Pull-refresh finishes with an animation and a null type finishes nothing.
     */
    private fun loadHistory(type: SSPullEndlessActionType?) {
        val mappedHistory = TransactionService.getInstance().groupByDate(
            SessionState.getInstance().previousSalesHistory?.transactionList
        )
        updateHistory(mappedHistory)
        val hasData = SessionState.getInstance().previousSalesHistory?.transactionList
            ?.isNotEmpty() == true

        if (hasData) {
            when (type) {
                SSPullEndlessActionType.OnLoadMore ->
                    listFragment?.onLoadFinished(
                        SessionState.getInstance().previousSalesHistory?.hasMore ?: false
                    )
                SSPullEndlessActionType.OnPullRefresh ->
                    listFragment?.onLoadFinishedAnimated(
                        SessionState.getInstance().previousSalesHistory?.hasMore ?: false
                    )
                else -> Unit
            }
            showContent()
        } else showEmptyState(null, null)
    }

    /**
     * The load-more path toggles the adapter's footer row. Other loads show or dismiss the shared
     * loading dialog.
     */
    private fun showLoadingState(isLoadMore: Boolean, isLoading: Boolean) {
        if (isLoadMore)
            setRefreshing(isLoading)
        else if (isLoading)
            LoadingViewDialog.showWithMessage(
                SSMPOSApp.getActiveContext(),
                R.style.Animation_Fade_In,
                resources.getString(R.string.LOADING_VIEW_MSG_DEFAULT_LOADING),
            )
        else
            LoadingViewDialog.dismiss()
    }

    /**
     * The last-item refresh is posted so that it runs after the adapter has added or removed its
     * loading row.
     */
    private fun setRefreshing(refreshing: Boolean) {
        if (refreshing)
            historyAdapter?.showLoading()
        else
            historyAdapter?.hideLoading()

        listFragment?.getRecyclerView()?.post {
            notifyLastItem()
        }
    }

    /**
     * The footer loading row is the adapter's last item, so only that position is redrawn.
     */
    private fun notifyLastItem() {
        historyAdapter?.let { adapter ->
            val lastPos = adapter.itemCount - 1
            adapter.notifyItemChanged(lastPos)
        }
    }

    /**
     * Posted to the RecyclerView's queue, so nothing happens without a list fragment or with null
     * data. For page 1 the data goes into historyAdapter, which is then reattached. For later
     * pages the adapter currently attached is updated and adopted as historyAdapter.
     */
    private fun updateHistory(groupedData: Map<String, List<TransactionVO>>?) {
        listFragment?.getRecyclerView()?.post {
            if (groupedData != null) {
                if (pageNo == 1) {
                    historyAdapter?.setData(groupedData)
                    historyAdapter?.notifyDataSetChanged()
                    listFragment?.getRecyclerView()?.adapter = historyAdapter
                } else {
                    (
                        listFragment?.getRecyclerView()?.adapter
                            as? TransactionHistoryAdapter<TransactionVO>
                        )?.setData(groupedData)
                    listFragment?.getRecyclerView()?.adapter?.notifyDataSetChanged()
                    historyAdapter =
                        listFragment?.getRecyclerView()?.adapter as? TransactionHistoryAdapter<TransactionVO>
                }
            }
        }
    }

    /**
     * The empty-state child fragment is recreated on every call, so its type follows the current
     * hasError and its message follows the arguments.
     */
    private fun showEmptyState(errorMessage: String?, href: String?) {
        childFragmentManager.beginTransaction()
            .replace(
                R.id.fragment_transaction_history_empty_container,
                TransactionHistoryEmptyFragment.create(
                    if (hasError) TransactionHistoryEmptyType.ErrorTransactionHistory
                    else TransactionHistoryEmptyType.EmptyTransactionHistory,
                    errorMessage,
                    href,
                    TransactionHistoryTabType.TransactionHistoryTabTypeQR,
                ),
            )
            .commitAllowingStateLoss()
        emptyView?.visibility = View.VISIBLE
        contentView?.visibility = View.GONE
        listener?.onEmptyState()
    }

    private fun showContent() {
        emptyView?.visibility = View.GONE
        contentView?.visibility = View.VISIBLE
    }

    /**
     * Pull-refresh failures stop the spinner, and every other type resets the load-more state. The
     * empty view is redrawn with the error only when it is already showing, so rows already on
     * screen stay visible.
     */
    private fun showLoadFailure(
        type: SSPullEndlessActionType?,
        errorMessage: String?,
        href: String?,
    ) {
        when (type) {
            SSPullEndlessActionType.OnPullRefresh -> listFragment?.stopRefreshing()
            else -> listFragment?.resetLoadingState()
        }
        if (emptyView?.visibility == View.VISIBLE) showEmptyState(errorMessage, href)
    }

    /**
     * Each payment method is judged by its first payment mode's id, falling back to that mode's
     * first QR type id when the id is null. A method with no modes maps to an empty id. Returns
     * true if any method maps to card payment.
     */
    private fun hasCardPayment(): Boolean {
        return SSMPOSApp.getPaymentMethodList().any {
            SSMobileCoreEnumType.PaymentMethodType.fromPaymentModeId(
                if ((it.paymentModeList?.size ?: 0) > 0)
                    it.paymentModeList!![0].paymentModeId
                        ?: it.paymentModeList!![0].qrTypeList!![0].paymentModeId!!
                else "",
            ) == SSMobileCoreEnumType.PaymentMethodType.PaymentMethodTypeCardPayment
        }
    }

    /**
     * This only affects the decision made in onCreateView, so it must be set before the view is
     * created.
     */
    fun setForceReload(forceReload: Boolean) { this.forceReload = forceReload }

    /**
     * Row types map to view holders, and unknown row types get no holder. A tap loads the full
     * detail from the server, a long press shows a detail dialog built from the row alone, and
     * selection changes are ignored.
     */
    private fun createAdapter() {
        val txs = SessionState.getInstance().previousSalesHistory?.transactionList
        val mappedHistory = TransactionService.getInstance().groupByDate(txs)
        historyAdapter = object : TransactionHistoryAdapter<TransactionVO>(mappedHistory, true) {
            override fun createRowViewHolder(
                parent: ViewGroup,
                row: Int,
            ): RowViewHolder<*>? =
                when (row) {
                    RowType.TransactionHistoryRowTypeRowTypeHeader.ordinal ->
                        HeaderViewHolder(null, parent, false)
                    RowType.TransactionHistoryRowTypeRowTypeQRPayment.ordinal ->
                        TransactionQrViewHolder(this, parent, true)
                    RowType.TransactionHistoryRowTypeRowTypeLoading.ordinal ->
                        LoadingViewHolder(null, parent, false)
                    else -> null
                }

            override fun onRowClicked(`object`: TransactionVO) {
                loadTransactionDetail(`object`.transactionID!!)
            }

            override fun onRowLongClicked(`object`: TransactionVO) {
                detailDialog = TransactionDetailDialog.newInstance(`object`)
                detailDialog?.show(childFragmentManager, null)
            }

            override fun onRowSelectionChanged(`object`: TransactionVO, disabled: Boolean) { }
        }
    }

    /**
     * Routes the list fragment's scroll, resume, refresh and load-more callbacks back into the
     * owning QrTransactionHistoryFragment.
     */
    class PagingListener(
        private val listFragment: PullEndlessRecyclerFragment?,
        private val fragment: QrTransactionHistoryFragment?,
    ) : PullEndlessRecyclerFragment.EndlessScrollListener {

        override fun onScrolled2(recyclerView: RecyclerView, dx: Int, dy: Int) {
            fragment?.listener?.onScrolled(dx, dy)
        }

        override fun onResumeLoad() {
            // The list fragment may recreate its RecyclerView without an adapter, so
            // historyAdapter is attached when none is set.
            if (listFragment?.getRecyclerView()?.adapter == null)
                listFragment?.setAdapter(fragment?.historyAdapter!!)
        }

        /**
         * A pull always restarts from page 1, which also makes updateHistory rebind the adapter.
         */
        override fun onRefresh() {
            fragment?.pageNo = 1
            fragment?.fetchPage(fragment?.pageNo!!, SSPullEndlessActionType.OnPullRefresh)
        }

        override fun onLoadMore() {
            // pageNo is incremented before the request, so it names the page in flight. For
            // example, 2 becomes 3 and page 3 is requested; fetchPage's error path rolls it back
            // if that request fails.
            fragment?.pageNo = fragment?.pageNo!! + 1
            fragment?.fetchPage(fragment?.pageNo!!, SSPullEndlessActionType.OnLoadMore)
        }
    }
}
