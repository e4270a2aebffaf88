/*
 * Shows a tabbed pager of history pages: card transactions, QR transactions and settlements, each
 * added only when the merchant's payment methods, a feature flag or the session and config allow
 * it. Each onCreateView binds the views, fills a fresh adapter in that fixed order and may jump to
 * a tab named in the arguments. Selecting a tab maps its position to a tab type, and
 * refreshCurrentTab then makes that page load and reports the type to the parent. Callbacks from
 * child pages are forwarded either to the parent's content listener or to the main listener given
 * at creation.
 */
package app.transactionhistory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.auth2.SessionState
import app.navigation.ViewControlManager
import app.setup.AppInitializer
import com.baiduri.tap2pay.R
import com.google.android.material.tabs.TabLayout
import app.base.BaseFragment
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentMethodType
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums.AppFeature
import util.DisplayUtils

/**
 * Implements the listener interfaces of the three child page types; each override below forwards
 * the event to contentViewListener or tabListener.
 */
internal class TransactionHistoryContentViewFragment : BaseFragment(),
                                                       CardTransactionHistoryFragment.TransactionHistoryListener,
                                                       SettlementHistoryFragment.SettlementHistoryFragmentListener,
                                                       QrTransactionHistoryFragment.TransactionHistoryListener {

    /**
     * The parent fragment must implement this; attachParentListener casts to it in onCreate.
     */
    interface TransactionHistoryContentViewFragmentListener {
        fun onTabTypeChanged(tabType: TransactionHistoryTab.TransactionHistoryTabType)
        fun onRefreshStateChanged(isRefreshing: Boolean)
        fun onPageChanged(isLoading: Boolean, hasData: Boolean)
        fun onTabItemChanged(posX: Int, posY: Int)
    }
    companion object {
        /**
         * The listener is set as a plain property, not put into the arguments Bundle.
         */
        fun newInstance(listener: TransactionHistoryFragment.TransactionHistoryMainListener?) =
                TransactionHistoryContentViewFragment().apply { tabListener = listener }
    }
    //region field
    private var viewPager: ViewPager? = null
    private var tabLayout: TabLayout? = null
    var tabListener: TransactionHistoryFragment.TransactionHistoryMainListener? = null
    /**
     * Pager index that refreshCurrentTab uses to fetch the page; set from the argument target or
     * from tab selection.
     */
    private var selectedTabPosition: Int = 0
    /**
     * Stays false until the first onResume ends, so the first resume never triggers a refresh.
     */
    private var resumed = false
    private var contentViewListener: TransactionHistoryContentViewFragmentListener? = null
    /**
     * Page instances are created once and reused, so the pages persist when setupTabs runs again
     * on a new view.
     */
    internal var historyFragment: Fragment? = null
    private var qrFragment: Fragment? = null
    private var settlementFragment: Fragment? = null
    /**
     * Set only from the arguments; when true, showTutorialIfNeeded does nothing.
     */
    private var qrTabSelected = false
    private val viewCache = mutableMapOf<Int, View>()
    private var tabType: TransactionHistoryTab.TransactionHistoryTabType = TransactionHistoryTab.TransactionHistoryTabType.TransactionHistoryTabTypeTransactionHistory
    //endregion

    //region onCreate onDestroy
    override fun onDestroyView() {
        super.onDestroyView()
        // Empties viewCache through clearViews once the view is gone.
        clearViews()
    }

    override fun clearViews() {
        viewCache.clear()
    }
    //endregion

    //region overridden methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs in onCreate so a parent without the interface fails before any view is built.
        attachParentListener(parentFragment)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_transaction_history_content_view, container, false)
        bindViews(view)
        setupTabs()
        return view
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            // Reloads the visible page each time the fragment is shown again.
            refreshCurrentTab()
        }
    }

    override fun onResume() {
        super.onResume()
        // Later resumes refresh only while the app's navigation tab is transaction history.
        if (resumed && ViewControlManager.tabType == ViewControlManager.TabType.SSMPOSTabTypeTransactionHistory) {
            refreshCurrentTab()
        }
        resumed = true
    }
    //endregion

    //region init views
    private fun bindViews(view: View) {
        viewPager = view.findViewById(R.id.tah_viewPager)
        tabLayout = view.findViewById(R.id.tah_tabLayout)
    }

    private fun setupTabs() {
        // The adapter is new on each call, and pages are added in the order card, QR, settlement.
        viewPager?.adapter = TransactionHistoryTab(childFragmentManager)
        // A limit of 2 keeps all three pages alive at once, because neighbours on both sides of
        // the current page are retained.
        viewPager?.offscreenPageLimit = 2
        // Next free position; with no card payment but QR supported, QR lands at 0 and settlement
        // at 1.
        var index = 0

        // DEPENDING ON WHICH PAYMENT TYPE IS MERCHANT HAS - AFFECTS THE TABS ARRANGEMENT
        if (hasCardPayment()) {
            val tabAdapter = viewPager?.adapter as TransactionHistoryTab
            if (historyFragment == null) {
                historyFragment = CardTransactionHistoryFragment()
            }
            tabAdapter.addFragment(historyFragment!!, index++)
        }
        if (AppFeature.MMPQR.isSupported) {
            val tabAdapter = viewPager?.adapter as TransactionHistoryTab
            if (qrFragment == null) {
                qrFragment = QrTransactionHistoryFragment()
            }
            tabAdapter.addFragment(qrFragment!!, index++)
        }

        // Settlement is added only without a third-party request and with settlement enabled;
        // otherwise the tab bar gets the primary colour instead.
        if (SessionState.getInstance().thirdPartyRequest == null && AppInitializer.configuration2.isSettlementEnabled) {
            val tabAdapter = viewPager?.adapter as TransactionHistoryTab
            if (settlementFragment == null) {
                settlementFragment = SettlementHistoryFragment()
            }
            tabAdapter.addFragment(settlementFragment!!, index)
        } else {
            tabLayout?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
        }

        // With a single page, the tab strip is hidden.
        if ((viewPager?.adapter as TransactionHistoryTab).count == 1) {          //Hide tabView if only is 1 item
            tabLayout?.visibility = View.GONE
        }
        (viewPager?.adapter as TransactionHistoryTab).notifyDataSetChanged()
        // Runs after notifyDataSetChanged so that the tabs match the pages just added.
        tabLayout?.setupWithViewPager(viewPager)
        // A requested tab type arrives once through the arguments, which are cleared below so that
        // a recreated view does not apply it again.
        if (arguments != null) {
            tabType = arguments?.getSerializable("Transaction_History_Tab_Type") as TransactionHistoryTab.TransactionHistoryTabType
            qrTabSelected = tabType == TransactionHistoryTab.TransactionHistoryTabType.TransactionHistoryTabTypeQR
            // Requesting QR assumes the QR page was added, because qrFragment!! must be non-null;
            // any other type goes to position 0.
            val targetPosition = if (tabType == TransactionHistoryTab.TransactionHistoryTabType.TransactionHistoryTabTypeQR) {
                val tabAdapter = viewPager?.adapter as TransactionHistoryTab
                tabAdapter.indexOfFragment(qrFragment!!)
            } else {
                0
            }
            selectedTabPosition = targetPosition
            (historyFragment as CardTransactionHistoryFragment?)?.loadOnCreate = false
            (qrFragment as QrTransactionHistoryFragment?)?.setForceReload(true)
            // The jump happens before the tab listener is attached below, so onTabSelected does
            // not fire for it.
            viewPager?.setCurrentItem(targetPosition, false)
            contentViewListener?.onTabTypeChanged(tabType)
            arguments = null
        }
        tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                DisplayUtils.hideKeyboard(activity)
                // Sends onPullRefreshScroll(0, -1) to the main listener whenever the tab changes.
                tabListener?.onPullRefreshScroll(0, -1)
                selectedTabPosition = tab?.position ?: 0
                // With card payment, card is at 0, so position 1 is QR if supported or else
                // settlement, and 2 is settlement.
                tabType = if (hasCardPayment()) {
                    when (tab?.position) {
                        1 -> {
                            if (AppFeature.MMPQR.isSupported) {
                                TransactionHistoryTab.TransactionHistoryTabType.TransactionHistoryTabTypeQR
                            } else {
                                TransactionHistoryTab.TransactionHistoryTabType.TransactionHistoryTabTypeSettlementHistory
                            }
                        }
                        2 -> TransactionHistoryTab.TransactionHistoryTabType.TransactionHistoryTabTypeSettlementHistory
                        else -> TransactionHistoryTab.TransactionHistoryTabType.values()[tab?.position!!]
                    }
                } else {
                    // Without card payment, position 0 is QR if supported or else settlement, and
                    // 1 is settlement.
                    when (tab?.position) {
                        0 -> {
                            if (AppFeature.MMPQR.isSupported) {
                                TransactionHistoryTab.TransactionHistoryTabType.TransactionHistoryTabTypeQR
                            } else {
                                TransactionHistoryTab.TransactionHistoryTabType.TransactionHistoryTabTypeSettlementHistory
                            }
                        }
                        1 -> TransactionHistoryTab.TransactionHistoryTabType.TransactionHistoryTabTypeSettlementHistory
                        else -> TransactionHistoryTab.TransactionHistoryTabType.values()[tab?.position!!]
                    }
                }
                refreshCurrentTab()
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })
    }
    //endregion

    //region attach listener
    private fun attachParentListener(context: Fragment?) {
        // A failed cast is rethrown with a message naming the parent.
        try {
            contentViewListener = context as TransactionHistoryContentViewFragmentListener
            AppInitializer.logger2.debug("mParentFragment == null: $contentViewListener")

        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement TransactionHistoryContentViewFragmentListener")
        }
    }
    //endregion

    //region tabListener
    private fun refreshCurrentTab() {
        // Safe casts mean nothing loads if the page at selectedTabPosition is not the type that
        // tabType expects; the parent is notified of the type in every case.
        if (tabType == TransactionHistoryTab.TransactionHistoryTabType.TransactionHistoryTabTypeTransactionHistory) {
            ((viewPager?.adapter as? TransactionHistoryTab)?.getItem(selectedTabPosition) as? CardTransactionHistoryFragment)?.loadOnce()
        } else if (tabType == TransactionHistoryTab.TransactionHistoryTabType.TransactionHistoryTabTypeQR) {
            ((viewPager?.adapter as? TransactionHistoryTab)?.getItem(selectedTabPosition) as? QrTransactionHistoryFragment)?.reload()
        } else if (tabType == TransactionHistoryTab.TransactionHistoryTabType.TransactionHistoryTabTypeSettlementHistory && SessionState.getInstance().thirdPartyRequest == null) {
            ((viewPager?.adapter as? TransactionHistoryTab)?.getItem(selectedTabPosition) as? SettlementHistoryFragment)?.loadInitialOrRefresh()
        }
        contentViewListener?.onTabTypeChanged(tabType)
    }
    //endregion

    //region TabHistoryListener
    override fun onDataLoaded() {
        // A load or an available settlement reports refreshing as true, and the empty states
        // report false.
        contentViewListener?.onRefreshStateChanged(true)
    }

    override fun onListChecked(hasData: Boolean) {
        // isLoading is always passed as true.
        contentViewListener?.onPageChanged(true, hasData)
    }

    override fun onSettleAvailable() {
        contentViewListener?.onRefreshStateChanged(true)
    }

    override fun onEmptyStateShown() {
        contentViewListener?.onRefreshStateChanged(false)
    }

    /**
     * Card and QR scrolls go to the main listener, while settlement scrolls go to the content
     * listener as onTabItemChanged.
     */
    override fun onScrolled(posX: Int, posY: Int) {
        DisplayUtils.hideKeyboard(activity)
        tabListener?.onScrollChanged(posX, posY)
    }
    //endregion

    //region SettlementHistoryFragment.SettlementHistoryFragmentListener
    override fun onEmptyState() {
        contentViewListener?.onRefreshStateChanged(false)
    }
    override fun onScrolled4(posX: Int, posY: Int) {
        DisplayUtils.hideKeyboard(activity)
        contentViewListener?.onTabItemChanged(posX, posY)
    }
    //endregion

    override fun onScrolled3(posX: Int, posY: Int) {
        DisplayUtils.hideKeyboard(activity)
        tabListener?.onScrollChanged(posX, posY)
    }

    // DEPENDING ON WHICH PAYMENT TYPE IS MERCHANT HAS - AFFECTS TAB VISIBILITY, WHICH TAB TO SHOW FIRST
    fun hasCardPayment(): Boolean {
        // Scans every payment method and returns true at the first card type, so this scan is
        // repeated on each tab selection.
        for (app in SSMPOSApp.getPaymentMethodList().iterator()) {
            val paymentType: PaymentMethodType
            // Takes the first mode's id, falls back to its first QR type's id when null, and uses
            // "" when the list is empty; if that fallback is reached, the QR list must be
            // non-empty with a non-null id, or !! throws.
            paymentType = PaymentMethodType.fromPaymentModeId(if ((app.paymentModeList?.size ?: 0) > 0) app.paymentModeList!![0].paymentModeId ?: app.paymentModeList!![0].qrTypeList!![0].paymentModeId!! else "")
            if (paymentType == PaymentMethodType.PaymentMethodTypeCardPayment) {
                return true
            }
        }
        return false
    }

    internal fun showTutorialIfNeeded() {
        // Fetches the page at the TransactionHistory type's ordinal, which gives the card page
        // only when that ordinal equals the card page's position.
        if (!AppFeature.HideTutorial.isSupported && !qrTabSelected) {
            ((viewPager?.adapter as? TransactionHistoryTab)?.getItem(TransactionHistoryTab.TransactionHistoryTabType.TransactionHistoryTabTypeTransactionHistory.ordinal) as? CardTransactionHistoryFragment)?.showTutorialIfNeeded()
        }
    }
}
