/*
 * Drives the transaction-history screen: a search box, a content fragment, a search-result
 * fragment, a settlement floating button and a paged list fed by the sales-history service. A
 * search resets pageNo to 1 and, depending on tabType, calls searchQrPage or searchPage. Both show
 * a loading state and pass a callback that stores or merges the response into salesHistory, then
 * calls loadTransactions to regroup the rows by date for the adapter.
 * TransactionHistoryScrollListener raises pageNo for each further page, and handleLoadError lowers
 * it again when that page fails. Row taps fetch a detail into SessionState and open the detail
 * activity; the settlement button leads to a dialog, a second login or a settlement confirmation.
 */
package app.transactionhistory

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.list.RowViewHolder
import app.auth2.ServiceErrorHandler
import app.auth2.SessionState
import app.auth2.TransactionService
import app.base.BaseFragment
import app.codec.TextUtil
import app.config2.UserSession
import app.pelrefen.PullEndlessRecyclerFragment
import util.DisplayUtils
import app.transactionhistory.TransactionHistoryEmptyFragment.Factory
import app.transactionhistory.TransactionHistoryEmptyFragment.TransactionHistoryEmptyType
import app.loadingview.LoadingViewDialog
import app.navigation.ThirdPartyIntegrationManager
import app.setup.AppInitializer
import util.MainThreadRunner
import app.transactionhistory.TransactionHistoryTab.TransactionHistoryTabType
import app.tutorial.TutorialOverlay
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import com.baiduri.tap2pay.R
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import error.ErrorType
import error.ReaderException
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import my.com.elnefen.SSMobileUIComponent.widget.appBarLayout.SSCustomAppBarLayoutBehavior
import my.com.elnefen.SSMobileUIComponent.widget.editText.CustomClearableEditText
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.model.vo.CreditSettlementInfoVO
import my.com.elnefen.mpos.model.vo.SalesHistoryDetailVO
import my.com.elnefen.mpos.model.vo.SalesHistoryVO
import my.com.elnefen.mpos.model.vo.TransactionVO
import my.com.elnefen.mpos.ui.login.LoginActivity
import my.com.elnefen.mpos.ui.transactionHistory.TransactionHistoryDetailActivity
import my.com.elnefen.mpos.ui.voidPayment.ConfirmationActivity

class TransactionHistoryFragment : BaseFragment(), TransactionHistoryContentViewFragment.TransactionHistoryContentViewFragmentListener, TransactionHistorySearchFragment.TransactionHistorySearchFragmentListener {
    /**
     * Set from the host context in onAttach. It receives toolbar and scroll events and is also
     * handed to the content fragment as its tabListener.
     */
    var mainListener: TransactionHistoryMainListener? = null

    private var contentLayout: ConstraintLayout? = null
    private var resetButton: ImageButton? = null
    private var searchEditText: CustomClearableEditText? = null
    private var appBarLayout: AppBarLayout? = null
    private var settlementButton: FloatingActionButton? = null

    /**
     * The content view fragment. It is reused from the child fragment manager when the view is
     * recreated, and it is shown or hidden as search mode is left or entered.
     */
    private var settlementFragment: TransactionHistoryContentViewFragment? = null
    /**
     * Created lazily on the first touch of the search box. It receives the pull view and any empty
     * or error result fragments.
     */
    private var listFragment: TransactionHistorySearchFragment? = null

    private var tutorialOverlay: TutorialOverlay? = null
    /**
     * Set only when onStop finds the app process out of the foreground. Nothing here clears it, so
     * after that onResume stops resetting the search view.
     */
    private var wasStopped: Boolean = false

    /**
     * Built in onCreate. For pages after the first, showTransactions replaces it with whatever
     * adapter the recycler view holds. The scroll listener installs it when the recycler view has
     * no adapter.
     */
    var transactionAdapter: TransactionHistoryAdapter<TransactionVO>? = null
    /**
     * Null until the first submitted search; until then every call made through it does nothing.
     * Each keyboard search replaces it with a fresh instance via initPullView.
     */
    private var pullRefreshView: PullEndlessRecyclerFragment? = null

    /**
     * The accumulated result of the current search. Refresh responses replace it, and
     * mergeSalesHistory extends it on load-more.
     */
    var salesHistory: SalesHistoryVO? = null
    /**
     * While false, onTabTypeChanged leaves the search box and app bar untouched.
     */
    private var contentVisible: Boolean = true
    private var showTutorial: Boolean = true

    /**
     * The 1-based page number of the latest request. showTransactions and showError treat page 1
     * differently from later pages.
     */
    var pageNo: Int = 1

    /**
     * Chooses which fetch a search uses. A null value makes search dispatch do nothing.
     */
    var tabType: TransactionHistoryTabType? = TransactionHistoryTabType.TransactionHistoryTabTypeTransactionHistory

    /**
     * Implemented by the host activity; attachLandingListener fails with a ClassCastException if
     * the host does not implement it.
     */
    interface TransactionHistoryMainListener {
        fun setToolbarVisible(isVisible: Boolean)
        fun onScrollChanged(dx: Int, dy: Int)
        fun onPullRefreshScroll(dx: Int, dy: Int)
    }

    /**
     * Called from onCreateView after bindViews, so the view fields it wires are already bound. It
     * also attaches or reuses the content fragment.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupSearchViews() {
        searchEditText?.setIconsAndBackground(
            ContextCompat.getDrawable(requireContext(), R.drawable.icn_cancel),
            ContextCompat.getDrawable(requireContext(), R.drawable.bg_border_rectangle_light_grey)
        )

        // Search and Done return true even when the text is blank, so those keys are consumed
        // without starting a search; other actions return false.
        searchEditText?.setOnEditorActionListener { textView: TextView?, i: Int, _: KeyEvent? ->
            when (i) {
                EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_DONE -> {
                    val editableText = textView?.text
                    if (!editableText.isNullOrBlank()) {
                        // The pull view must be recreated before refreshList, because refreshList
                        // passes the current pullRefreshView to listFragment.
                        initPullView()
                        refreshList(async = false)
                        hideKeyboard()
                        // Page 1 makes showTransactions replace the adapter data instead of
                        // treating the response as a later page.
                        pageNo = 1
                        // The transaction and settlement tabs go through searchQrPage (the
                        // fetchSalesHistory request), while the QR tab goes through searchPage
                        // (the fetchQrSalesHistory request).
                        when (tabType) {
                            TransactionHistoryTabType.TransactionHistoryTabTypeTransactionHistory, TransactionHistoryTabType.TransactionHistoryTabTypeSettlementHistory -> searchQrPage(
                                pageNo, Enums.SSPullEndlessActionType.OnPullRefresh
                            )
                            TransactionHistoryTabType.TransactionHistoryTabTypeQR -> searchPage(
                                pageNo, Enums.SSPullEndlessActionType.OnPullRefresh
                            )
                            else -> {}
                        }
                    }
                    return@setOnEditorActionListener true
                }
            }
            return@setOnEditorActionListener false
        }

        // The first touch while the reset button is hidden enters search mode. It hides the
        // floating button, shows the reset button and toolbar, adds listFragment and hides the
        // content fragment.
        searchEditText?.setOnTouchListener { view, motionEvent ->
            if (resetButton?.visibility != View.VISIBLE) {
                updateFloatingButton(false)
                resetButton?.visibility = View.VISIBLE
                mainListener?.setToolbarVisible(true)
                // showFragment adds the fragment into the content layout; resetView removes it
                // again, so each entry into search mode adds it anew.
                showFragment(
                    listFragment ?: TransactionHistorySearchFragment().also { listFragment = it })
                showSettlementFragment(settlementFragment)
            }

            // A tap on the trailing drawable area clears the search text
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                // The threshold is the width minus compoundPaddingEnd. For example, with a width
                // of 600 and an end padding of 80, a release at x ≥ 520 clears the text. For a
                // view that is not an EditText the threshold falls back to 0, so every release
                // clears.
                if (motionEvent.x >= (view as? EditText)
                        ?.let { it.width - (it.compoundPaddingEnd) } ?: 0
                ) {
                    searchEditText?.setText("")
                }
            }

            // Returning false lets the EditText still handle the touch for focus and cursor
            // placement.
            false
        }

        searchEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                // The clear icon is shown only while there is text
                searchEditText?.setCompoundDrawablesWithIntrinsicBounds(
                    2131231066,
                    0,
                    if (editable.isNullOrEmpty()) 0 else {
                        R.drawable.icn_cancel
                    },
                    0
                )
            }
        })

        // The reset button leaves search mode through resetView.
        resetButton?.setOnClickListener {
            resetView()
        }

        settlementButton?.setOnClickListener {
            onSettlementMenuClick()
        }

        // The floating button starts hidden; page and refresh callbacks from the content fragment
        // re-evaluate it later.
        updateFloatingButton(false)

        // A content fragment already held by the child fragment manager is reused; otherwise a
        // new one is created and added.
        val existingFragment = childFragmentManager.fragments
            .filterIsInstance<TransactionHistoryContentViewFragment>().firstOrNull()
        if (existingFragment != null) {
            // The reused fragment's tabListener is rebound to the mainListener assigned in this
            // fragment's latest onAttach.
            settlementFragment = existingFragment.apply { tabListener = mainListener }
        } else {
            settlementFragment =
                TransactionHistoryContentViewFragment.newInstance(mainListener)

            // A new content fragment is added through an add transaction placed on the back stack.
            showFragment(settlementFragment)
        }
    }

    /**
     * Checks the running processes for one named after this package with IMPORTANCE_FOREGROUND. A
     * null process list counts as background.
     */
    private fun isAppInForeground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningAppProcesses = activityManager.runningAppProcesses ?: return false
        val packageName = context.packageName
        return runningAppProcesses.any { processInfo ->
            processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && processInfo.processName == packageName
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Result code 5021 relaunches ConfirmationActivity through startActivityForResultByCode,
        // forwarding the returned extras.
        if (resultCode == 5021) {
            startActivityForResultByCode(resultCode, data)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        attachLandingListener(context)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Any open tutorial overlay is closed and rebuilt by showTutorial, so it is anchored to
        // the button in the new configuration.
        if (!Enums.AppFeature.HideTutorial.isSupported()) {
            tutorialOverlay?.onDismiss(null)
            tutorialOverlay?.dismiss()
            showTutorial(showTutorial)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapter exists before any view or search, so the scroll listener can attach it; at
        // this point it is built from salesHistory, which may still be null.
        setupAdapter()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.fragment_transaction_history_main, container, false)
        bindViews(view)
        setupSearchViews()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The toolbar is hidden whenever the view is torn down, matching the state resetView
        // leaves.
        mainListener?.setToolbarVisible(false)
    }

    override fun onResume() {
        super.onResume()
        // The view is reset on every resume until wasStopped is set, after which the current
        // search state is kept.
        if (!wasStopped) {
            resetView()
        }
    }

    override fun onStop() {
        super.onStop()
        // A stop caused by another screen of this app in the foreground does not set the flag.
        if (!isAppInForeground(requireContext())) {
            wasStopped = true
        }
    }

    /**
     * The content fragment reports whether it has content; the layout visibility and the floating
     * button follow that report.
     */
    override fun onRefreshStateChanged(isContentVisible: Boolean) {
        contentVisible = isContentVisible
        contentLayout?.visibility = if (contentVisible) View.VISIBLE else View.GONE
        updateFloatingButton(true)

        if (!Enums.AppFeature.HideTutorial.isSupported()) {
            showTutorial(showTutorial)
        }
    }

    override fun onTabItemChanged(dx: Int, dy: Int) {
        // Scrolling up (dy < 0) lets the floating button show, subject to updateFloatingButton's
        // own checks; scrolling down hides it.
        updateFloatingButton(dy < 0)
        mainListener?.onScrollChanged(dx, dy)
    }

    override fun onTabTypeChanged(tabType: TransactionHistoryTabType) {
        this.tabType = tabType

        val isTransactionHistory = tabType == TransactionHistoryTabType.TransactionHistoryTabTypeTransactionHistory
        val isQrHistory = tabType == TransactionHistoryTabType.TransactionHistoryTabTypeQR

        // The search box, app-bar expansion and app-bar scrolling are enabled only on the
        // transaction and QR tabs, and only while content is visible.
        if (contentVisible) {
            searchEditText?.isEnabled = isTransactionHistory || isQrHistory
            appBarLayout?.setExpanded(
                isTransactionHistory || isQrHistory
            )

            val layoutParams = (appBarLayout?.layoutParams as? CoordinatorLayout.LayoutParams)
            val behavior =
                (layoutParams?.behavior as? SSCustomAppBarLayoutBehavior)

            behavior?.setScrollEnabled(isTransactionHistory || isQrHistory)
        }

        // The transaction tab is always a candidate; the QR tab is a candidate only when
        // QRSettlement is supported. updateFloatingButton then applies its remaining checks.
        updateFloatingButton(
            isTransactionHistory || (Enums.AppFeature.QRSettlement.isSupported() && isQrHistory)
        )
    }

    /**
     * Unlike a keyboard search, this keeps the current pull view and list and only reloads page 1
     * for the current tab.
     */
    override fun onSearch() {
        pageNo = 1
        when (tabType) {
            TransactionHistoryTabType.TransactionHistoryTabTypeTransactionHistory, TransactionHistoryTabType.TransactionHistoryTabTypeSettlementHistory -> searchQrPage(
                pageNo, Enums.SSPullEndlessActionType.OnPullRefresh
            )
            TransactionHistoryTabType.TransactionHistoryTabTypeQR -> searchPage(
                pageNo, Enums.SSPullEndlessActionType.OnPullRefresh
            )
            else -> {}
        }
    }

    /**
     * Also stores the tutorial flag, which later refresh-state and configuration changes reuse.
     */
    override fun onPageChanged(isContentVisible: Boolean, isShowTutorial: Boolean) {
        contentVisible = isContentVisible
        showTutorial = isShowTutorial
        contentLayout?.visibility = if (contentVisible) View.VISIBLE else View.GONE

        updateFloatingButton(true)

        if (!Enums.AppFeature.HideTutorial.isSupported()) {
            showTutorial(showTutorial)
        }
    }

    /**
     * Public entry point that leaves search mode the same way the reset button does.
     */
    fun resetSearch() {
        resetView()
    }

    /**
     * Called by both result callbacks after salesHistory has been updated. It regroups the whole
     * accumulated list, not only the new page. For example, after merging 20 new rows into 20
     * existing ones, all 40 rows are grouped. An empty or null list skips signalling the pull view
     * and shows the empty view when on page 1.
     */
    fun loadTransactions(actionType: Enums.SSPullEndlessActionType) {
        val viewControlManager = TransactionService.getInstance()
        val groupByDay = viewControlManager.groupByDate(salesHistory?.transactionList)

        showTransactions(groupByDay)

        if (salesHistory?.transactionList.isNullOrEmpty()) {
            showError(null, null)
        } else {
            when (actionType) {
                Enums.SSPullEndlessActionType.OnLoadMore -> {
                    // A null hasMore counts as false, which tells the pull view that no further
                    // pages exist.
                    pullRefreshView?.onLoadFinished(salesHistory?.hasMore ?: false)
                }
                Enums.SSPullEndlessActionType.OnPullRefresh -> {
                    pullRefreshView?.onLoadFinishedAnimated(salesHistory?.hasMore ?: false)
                }
                else -> {}
            }
            // Runs only when there are rows; an empty result leaves the empty view from showError
            // in place.
            refreshList(async = true)
        }
    }

    private fun attachLandingListener(context: Context) {
        try {
            mainListener = context as TransactionHistoryMainListener
            // The cast happens before logging, so a failed cast never reaches this line and is
            // rethrown with a clearer message.
            AppInitializer.logger2.info("landingActivity == null: $mainListener")
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement TransactionHistoryMainFragmentListener")
        }
    }

    private fun setupAdapter() {
        val viewControlManager = TransactionService.getInstance()
        val groupByDay = viewControlManager.groupByDate(salesHistory?.transactionList)
        // The adapter overrides row creation and click handling. A view type that matches none of
        // the four row types yields a null holder.
        transactionAdapter = object : TransactionHistoryAdapter<TransactionVO>(groupByDay, true) {
            override fun createRowViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder<*>? {
                return when (viewType) {
                    TransactionHistoryAdapter.RowType.TransactionHistoryRowTypeRowTypeHeader.ordinal -> {
                        HeaderViewHolder(null, parent, false)
                    }
                    TransactionHistoryAdapter.RowType.TransactionHistoryRowTypeRowTypeCardPayment.ordinal -> {
                        TransactionHistoryViewHolder(this, parent, true)
                    }
                    TransactionHistoryAdapter.RowType.TransactionHistoryRowTypeRowTypeQRPayment.ordinal -> {
                        TransactionQrViewHolder(this, parent, true)
                    }
                    TransactionHistoryAdapter.RowType.TransactionHistoryRowTypeRowTypeLoading.ordinal -> {
                        LoadingViewHolder(null, parent, false)
                    }
                    else -> null
                }
            }

            override fun onRowClicked(transaction: TransactionVO) {
                // A tap fetches the full detail from the service; a long press shows the row's own
                // object in a dialog without any request.
                loadDetail(transaction.transactionID)
            }

            override fun onRowLongClicked(transaction: TransactionVO) {
                DisplayUtils.hideKeyboard(SSMPOSApp.getActiveContext() as? Activity)
                TransactionDetailDialog.newInstance(transaction).show(childFragmentManager, null)
            }

            // Selection changes are ignored.
            override fun onRowSelectionChanged(transaction: TransactionVO, checked: Boolean) {
            }
        }
    }

    private fun bindViews(view: View) {
        contentLayout = view.findViewById(R.id.fragment_transaction_history_main_layoutContentView)
        resetButton = view.findViewById(R.id.fragment_transaction_history_main_ibReset)
        searchEditText = view.findViewById(R.id.fragment_transaction_history_main_etSearch)
        appBarLayout = view.findViewById(R.id.fragment_transaction_content_view_appBarLayout)
        settlementButton = view.findViewById(R.id.fragment_transaction_history_main_btnSettlement)
    }

    /**
     * The page size of 20 matches itemsPerPage in both requests and in mergeSalesHistory. The
     * listener receives both this pull view and this fragment.
     */
    private fun initPullView() {
        pullRefreshView = PullEndlessRecyclerFragment.newInstance(20).apply {
            setEndlessScrollListener(TransactionHistoryScrollListener(this, this@TransactionHistoryFragment))
        }
    }

    private fun showTransactions(
        sectionMap: Map<String, List<TransactionVO>>?,
    ) {
        // The work is posted to the recycler view, so pageNo is read when the block runs, not when
        // this method is called. A null map, pull view or recycler view changes nothing.
        pullRefreshView?.getRecyclerView()?.post {
            if (sectionMap != null) {
                if (pageNo == 1) {
                    // Page 1 puts data into this fragment's adapter and attaches it to the
                    // recycler view.
                    transactionAdapter?.setData(sectionMap)
                    transactionAdapter?.notifyDataSetChanged()
                    pullRefreshView?.getRecyclerView()?.adapter = transactionAdapter
                } else {
                    (pullRefreshView?.getRecyclerView()?.adapter as? TransactionHistoryAdapter<TransactionVO>)?.setData(
                        sectionMap
                    )

                    // Later pages update whatever adapter the recycler view holds, and that
                    // adapter becomes transactionAdapter.
                    pullRefreshView?.getRecyclerView()?.adapter?.notifyDataSetChanged()
                    @Suppress("UNCHECKED_CAST")
                    transactionAdapter = pullRefreshView?.getRecyclerView()?.adapter as? TransactionHistoryAdapter<TransactionVO>
                }
            }
        }
    }

    /**
     * The four helpers map onto showOrHideFragment: showFragment adds, hideFragment removes,
     * showSettlementFragment hides and showTopFragment shows.
     */
    private fun showFragment(fragment: Fragment?) {
        showOrHideFragment(fragment, true, null)
    }

    private fun hideFragment(fragment: Fragment?) {
        showOrHideFragment(fragment, false, null)
    }

    private fun showSettlementFragment(fragment: Fragment?) {
        showOrHideFragment(fragment, null, false)
    }

    private fun showTopFragment(fragment: Fragment?) {
        showOrHideFragment(fragment, null, true)
    }

    /**
     * A true first flag adds into the content layout and a false one removes; otherwise the second
     * flag shows or hides. If both flags are null, an empty transaction is still committed. Each
     * transaction goes onto the back stack and uses commitAllowingStateLoss, so it may run after
     * state has been saved. The target fragment's arguments are replaced with this fragment's
     * arguments.
     */
    private fun showOrHideFragment(fragment: Fragment?, hideFragment: Boolean?, showFragment: Boolean?) {
        if (fragment == null) {
            return
        }

        fragment.arguments = arguments

        val fragmentTransaction = childFragmentManager.beginTransaction()

        when {
            hideFragment == true -> fragmentTransaction.add(R.id.fragment_transaction_history_main_layoutContentView, fragment)
            hideFragment == false -> fragmentTransaction.remove(fragment)
            showFragment == true -> fragmentTransaction.show(fragment)
            showFragment == false -> fragmentTransaction.hide(fragment)
        }

        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commitAllowingStateLoss()
    }

    /**
     * Leaves search mode: it removes listFragment, shows the content fragment, clears the text,
     * re-evaluates the floating button and hides the reset button, toolbar and keyboard.
     */
    private fun resetView() {
        hideFragment(listFragment)
        showTopFragment(settlementFragment)

        // Clearing the text triggers afterTextChanged, which also drops the cancel icon.
        searchEditText?.setText("")

        updateFloatingButton(true)
        resetButton?.visibility = View.GONE
        mainListener?.setToolbarVisible(false)

        hideKeyboard()
    }

    private fun onSettlementMenuClick() {
        // There are three routes: the settlement dialog when its menu feature is on; direct
        // settlement when level-2 login can be bypassed and transfer is enabled; otherwise a
        // level-2 login first.
        if (Enums.LayoutFeature.SettlementMenu.isSupported()) {
            DisplayUtils.hideKeyboard(SSMPOSApp.getActiveContext() as? Activity)
            SettlementDialog.create(tabType).show(childFragmentManager, null)
        } else {
            if (Enums.AppFeature.BypassLoginLevel2.isSupported() && UserSession.getInstance().isTransferEnabled) {
                startSettlement()
            } else {
                val bundle = Intent().apply {
                    putExtra(
                        "Login_Activity_Type",
                        LoginActivity.LoginActivityType.LoginActivityTypeLoginLevel2
                    )
                    putExtra("From_Activity_Code", 5017)
                }

                // Request code 5001 resolves to LoginActivity, with these extras copied onto the
                // intent.
                startActivityForResultByCode(5001, bundle)
            }
        }
    }

    private fun startSettlement() {
        LoadingViewDialog.show(
            SSMPOSApp.getActiveContext(),
            R.style.Animation_Fade_In
        )

        // When a third-party request is active, its auth token is attached and marked mandatory.
        val sSCreditSettlementInfoVO = CreditSettlementInfoVO()

        if (ThirdPartyIntegrationManager.hasRequest()) {
            sSCreditSettlementInfoVO.authToken = SessionState.getInstance().thirdPartyRequest?.authToken
            sSCreditSettlementInfoVO.isAuthTokenMandatory = true
        }

        TransactionService.getInstance().fetchCreditSettlementInfo(SSMPOSApp.getActiveContext(), sSCreditSettlementInfoVO,
            object : ServiceErrorHandler.ServiceListener {
                override fun onServiceError(
                    serviceType: ServiceType,
                    readerException: ReaderException,
                ) {
                    // Only business errors show an alert; every failure dismisses the loading
                    // dialog.
                    if (readerException.errorType === ErrorType.SSErrorTypeBusiness) {
                        AlertDialogManager.show3(
                            SSMPOSApp.getActiveContext(),
                            null,
                            AlertDialogType.AlertDialogTypeNoAction,
                            0,
                            SSMPOSApp.getActiveContext().getString(R.string.app_name),
                            readerException.message,
                            SSMPOSApp.getActiveContext().getString(R.string.ALERT_BTN_OK),
                            null
                        )
                    }

                    LoadingViewDialog.dismiss()
                }

                override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
                    LoadingViewDialog.dismiss()

                    // The confirmation screen receives the total as a formatted string, with
                    // compact formatting turned off when the configuration asks for it, and the
                    // count as a plain string.
                    val responseCredit = responseObject as CreditSettlementInfoVO
                    val bundle = Intent()
                    bundle.putExtra(
                        "Confirmation_Activity_Type",
                        ConfirmationActivity.ConfirmationActivityType.ConfirmationActivityTypeSettlement
                    )
                    bundle.putExtra(
                        "Confirm_Settlement_Total_Amount",
                        TextUtil.formatNumberString(
                            responseCredit.totalAmount,
                            !AppInitializer.configuration2.isCompactAmountFormat
                        )
                    )
                    bundle.putExtra(
                        "Confirm_Settlement_Total_Trx",
                        responseCredit.totalTransactionCount.toString()
                    )

                    // Request code 5021 resolves to ConfirmationActivity.
                    startActivityForResultByCode(
                        5021,
                        bundle
                    )
                }
            })
    }

    private fun loadDetail(transactionId: String?) {
        // The previous detail is cleared before the request. A failed or non-matching response
        // therefore never leaves an older transaction in SessionState.
        SessionState.getInstance().transactionDetail = null

        val request = SalesHistoryDetailVO().apply {
            this.transactionID = transactionId
        }

        LoadingViewDialog.show(
            SSMPOSApp.getActiveContext(),
            R.style.Animation_Fade_In
        )

        TransactionService.getInstance().fetchSalesHistoryDetail(
            SSMPOSApp.getActiveContext(),
            request,
            object : ServiceErrorHandler.ServiceListener {
                override fun onServiceError(
                    serviceType: ServiceType,
                    readerException: ReaderException,
                ) {
                    if (readerException.errorType == ErrorType.SSErrorTypeBusiness) {
                        AlertDialogManager.show3(
                            SSMPOSApp.getActiveContext(),
                            null,
                            AlertDialogType.AlertDialogTypeNoAction,
                            0,
                            resources.getString(R.string.app_name),
                            readerException.message,
                            resources.getString(R.string.ALERT_BTN_OK),
                            null
                        )
                    }

                    LoadingViewDialog.dismiss()
                }

                override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
                    LoadingViewDialog.dismiss()

                    val detailVO = (responseObject as? SalesHistoryDetailVO)
                    val detail = detailVO?.transactionDetail
                    if (detailVO != null && detail != null) {
                        // The detail is completed from the outer response: its display ID, receipt
                        // URL and a fixed mask of four groups of four characters.
                        detail.transactionDisplayID = detailVO.transactionID
                        detail.cardNoMaskFormat = "#### #### #### ####"
                        detail.receiptUrl = detailVO.receiptUrl

                        val itemImage = detail.itemImage
                        // An empty image string sets the display image to null; a null image
                        // leaves the display image as it was.
                        if (itemImage != null) {
                            detail.itemImageDisplay =
                                if (itemImage.isNotEmpty()) DisplayUtils.decodeBitmap(itemImage) else null
                        }
                    }

                    // A null response or a null detail stores null here, yet the detail activity
                    // is still launched below.
                    SessionState.getInstance().transactionDetail = detail

                    SessionState.getInstance().lastMessage = detailVO?.receiptUrl
                    SessionState.getInstance().userId = detailVO?.transactionID

                    // Request code 5019 resolves to TransactionHistoryDetailActivity, which reads
                    // the detail from SessionState.
                    startActivityForResultByCode(5019, null)
                }
            }
        )
    }

    /**
     * Maps a request code to its target activity and copies the caller's extras onto it. Every
     * launch uses 5017 as the actual request code; codes other than the three listed produce no
     * intent.
     */
    private fun startActivityForResultByCode(requestCode: Int, data: Intent?) {
        val activityClass: Intent? = when (requestCode) {
            5021 -> Intent(
                SSMPOSApp.getActiveContext(), ConfirmationActivity::class.java
            )

            5001 -> Intent(
                SSMPOSApp.getActiveContext(), LoginActivity::class.java
            )

            5019 -> Intent(
                SSMPOSApp.getActiveContext(), TransactionHistoryDetailActivity::class.java
            ).apply {
                putExtra("From_Activity_Code", 5017)
            }

            else -> null
        }

        if (data != null) {
            activityClass?.putExtras(data)
        }

        startActivityForResult(activityClass, 5017)
    }

    /**
     * Shown only when isActive is true, there is no third-party request and
     * MatchRefundNonCardPresent is off. In addition, either the transaction tab holds a non-empty
     * SessionState.salesHistory, or QRSettlement is on and the QR tab holds a non-empty
     * previousSalesHistory. For example, on the transaction tab with 3 rows the button shows; with
     * isActive false it hides. This reads SessionState, not this fragment's salesHistory.
     */
    private fun updateFloatingButton(isActive: Boolean) {
        val showSettlementButton = isActive
                && SessionState.getInstance().thirdPartyRequest == null
                && ((SessionState.getInstance().salesHistory != null
                && (SessionState.getInstance().salesHistory?.transactionList?.size
            ?: 0) > 0
                && tabType == TransactionHistoryTabType.TransactionHistoryTabTypeTransactionHistory)
                || (Enums.AppFeature.QRSettlement.isSupported() && SessionState.getInstance().previousSalesHistory != null
                && (SessionState.getInstance().previousSalesHistory?.transactionList?.size
            ?: 0) > 0
                && tabType == TransactionHistoryTabType.TransactionHistoryTabTypeQR))
                && !Enums.AppFeature.MatchRefundNonCardPresent.isSupported()

        if (showSettlementButton) {
            settlementButton?.show()
        } else {
            settlementButton?.hide()
        }
    }

    fun searchPage(pageNumber: Int, actionType: Enums.SSPullEndlessActionType) {
        // The loading state starts before the request; both callbacks end it on success or
        // failure.
        setLoadingState(actionType == Enums.SSPullEndlessActionType.OnLoadMore, true)

        val request = SalesHistoryVO().apply {
            this.itemsPerPage = 20
            this.pagingNo = pageNumber
            // This is the QR variant: the request is flagged isQr, goes to fetchQrSalesHistory and
            // is answered through SalesHistoryPageCallback.
            this.isQr = true
            this.searchString = searchEditText?.text?.toString()
        }

        TransactionService.getInstance().fetchQrSalesHistory(
            SSMPOSApp.getActiveContext(),
            request,
            SalesHistoryPageCallback(actionType, this)
        )
    }

    /**
     * Builds the same paged request without the QR flag, sends it through fetchSalesHistory on the
     * main thread and handles the answer with SalesHistoryRefreshCallback.
     */
    fun searchQrPage(pageNumber: Int, actionType: Enums.SSPullEndlessActionType) {
        setLoadingState(actionType == Enums.SSPullEndlessActionType.OnLoadMore, true)

        val request = SalesHistoryVO().apply {
            this.itemsPerPage = 20
            this.pagingNo = pageNumber
            this.searchString = searchEditText?.text?.toString()
        }

        MainThreadRunner.runOnMainThread {
            TransactionService.getInstance().fetchSalesHistory(
                SSMPOSApp.getActiveContext(),
                request,
                SalesHistoryRefreshCallback(actionType, this)
            )
        }
    }

    /**
     * For load-more, the loading state is a footer row in the list; for anything else it is the
     * full-screen loading dialog.
     */
    fun setLoadingState(isLoadMore: Boolean, isLoading: Boolean) {
        if (isLoadMore) {
            setListLoading(isLoading)
        } else {
            if (isLoading) {
                LoadingViewDialog.show(
                    SSMPOSApp.getActiveContext(), R.style.Animation_Fade_In
                )
            } else {
                LoadingViewDialog.dismiss()
            }
        }
    }

    private fun refreshList(async: Boolean) {
        // Hands the current pull view to listFragment; before the first search that pull view may
        // be null.
        listFragment?.showResult(
            pullRefreshView,
            async
        )
    }

    /**
     * Toggles the adapter's loading row and, posted to the recycler view, refreshes the last
     * position. When there is no adapter, position 0 is used.
     */
    private fun setListLoading(isLoading: Boolean) {
        if (isLoading) {
            transactionAdapter?.showLoading()
        } else {
            transactionAdapter?.hideLoading()
        }

        pullRefreshView?.getRecyclerView()?.post {
            transactionAdapter?.notifyItemChanged(transactionAdapter?.itemCount?.minus(1) ?: 0)
        }
    }

    /**
     * Stops the refresh spinner or resets the load-more state, then shows the error and undoes the
     * page increment for a failed load-more. For example, if onLoadMore raised pageNo to 3 and the
     * request fails, pageNo returns to 2, so the next scroll asks for page 3 again.
     */
    fun handleLoadError(
        actionType: Enums.SSPullEndlessActionType,
        title: String?,
        message: String?,
    ) {
        when (actionType) {
            Enums.SSPullEndlessActionType.OnPullRefresh -> {
                pullRefreshView?.stopRefreshing()
            }
            else -> {
                pullRefreshView?.resetLoadingState()
            }
        }

        // This runs before the decrement, so a failed load-more with pageNo > 1 shows no error
        // view.
        showError(title, message)
        if (actionType == Enums.SSPullEndlessActionType.OnLoadMore && pageNo > 1) pageNo--
    }

    private fun showError(title: String?, message: String?) {
        // Errors replace the list only on page 1. A non-null title selects the error layout;
        // otherwise the empty-search layout is used. The result is always built with the
        // transaction-history tab type.
        if (pageNo == 1) {
            val type = if (title != null) {
                TransactionHistoryEmptyType.ErrorTransactionHistory
            } else {
                TransactionHistoryEmptyType.SearchTransactionHistory
            }

            val resultFragment: Fragment = Factory.create(
                type, title, message, TransactionHistoryTabType.TransactionHistoryTabTypeTransactionHistory
            )

            listFragment?.showResult(resultFragment, showResult = true)
        }
    }

    /**
     * Copies the paging and total fields from the new page and appends its rows. If salesHistory
     * is null, or its list is not mutable, no rows are added. For example, 20 held rows plus a
     * 15-row page gives 35 rows.
     */
    fun mergeSalesHistory(salesHistoryVO: SalesHistoryVO) {
        salesHistory?.apply {
            hasMore = salesHistoryVO.hasMore
            totalAmount = salesHistoryVO.totalAmount
            canSettle = salesHistoryVO.canSettle
            itemsPerPage = 20
            (transactionList as? MutableList<TransactionVO>)?.addAll(
                salesHistoryVO.transactionList ?: mutableListOf()
            )
        }
    }

    /**
     * Shows the settlement-button tutorial once, while its flag is set and the button is shown or
     * about to be. Dismissing it clears the flag and passes on to the content fragment's tutorial.
     * Otherwise that tutorial runs only when show is true, and any exception also falls back to
     * it.
     */
    private fun showTutorial(show: Boolean) {
        if (!Enums.AppFeature.HideTutorial.isSupported()) {
            try {
                if (UserSession.getInstance().shouldShowTutorial(
                        "TUTORIAL_SALES_HISTORY_BTN_SETTLEMENT"
                    ) && settlementButton?.isOrWillBeShown == true
                ) {
                    tutorialOverlay = TutorialOverlay.builder(requireActivity())
                        .onDismiss {
                            UserSession.getInstance().putFlag(
                                "TUTORIAL_SALES_HISTORY_BTN_SETTLEMENT", false
                            )
                            settlementFragment?.showTutorialIfNeeded()
                        }
                        .layout(R.layout.layout_tutorial_trx_history_settlement)
                        .backgroundColor(
                            ContextCompat.getColor(
                                requireContext(), R.color.tutorial_bg
                            )
                        )
                        .textColor(
                            ContextCompat.getColor(
                                requireContext(), R.color.colorTutorial
                            )
                        )
                        .anchor(settlementButton)
                        .scale(1.2f).enableClick().build().show()
                } else {
                    if (show) {
                        settlementFragment?.showTutorialIfNeeded()
                    }
                }
            } catch (e: Exception) {
                settlementFragment?.showTutorialIfNeeded()
            }
        }
    }

    private fun hideKeyboard() {
        DisplayUtils.hideKeyboard(activity)
        // Clearing focus after hiding the keyboard stops the search box from reopening it on the
        // next layout.
        searchEditText?.clearFocus()
    }
}
