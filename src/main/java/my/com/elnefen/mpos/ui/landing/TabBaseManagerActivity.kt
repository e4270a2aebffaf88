package my.com.elnefen.mpos.ui.landing

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import app.navigation.ViewControlManager
import app.notification.ui.NotificationFragment
import app.setup.SignedInServices
import app.transactionhistory.TransactionHistoryFragment
import app.ui.payment.PaymentTabFragment
import app.ui.payment.SettingsMenuFragment
import com.baiduri.tap2pay.R
import com.baiduri.tap2pay.R.id as ViewIds
import com.google.android.material.bottomnavigation.BottomNavigationView
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity
import my.com.elnefen.mpos.ui.bluetooth.ConnectBluetoothActivity
import my.com.elnefen.mpos.ui.settings.SettingsMenuActivity
import my.com.elnefen.mpos.ui.settings.TutorialActivity

/**
 * The landing screen after sign-in: the payment, transaction history, notification and settings
 * tabs under a bottom navigation bar. Started by ViewControlManager with the tab to show in the
 * "MPOS_App_Tab_Type" extra; as a single-top screen it gets the next tab through onNewIntent.
 * Each tab's fragment is made once and then shown and resumed, or hidden and paused, so a tab
 * keeps its state while another is in front.
 */
class TabBaseManagerActivity : MPOSAppBaseActivity(), PaymentTabFragment.PaymentTabListener,
    TransactionHistoryFragment.TransactionHistoryMainListener,
    NotificationFragment.NotificationFragmentListener {

    private var navigationView: BottomNavigationView? = null

    /** The menu item of the tab in front. */
    private var currentTabId: Int = 0

    /**
     * The payment type of the page in front on the payment tab; null until the payment tab
     * reports one.
     */
    private var selectedPaymentMethodType: SSMobileCoreEnumType.PaymentMethodType? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tab_base_manager)
        setAppBarLeftButton(AppBarLeftButton.NONE)

        navigationView = findCachedView(ViewIds.tab_navigation) as BottomNavigationView?
        navigationView?.setOnNavigationItemSelectedListener { item ->
            showTab(item.itemId)
            true
        }
        selectTab(intent)
        SignedInServices.start(this) // signed in: the TMS jobs and the ECR links
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        dismissMenus(supportFragmentManager) // coming back, a tab shows its state now, not the menu that left it
        selectTab(intent)
    }

    /**
     * The tab named by the intent's extra, or the one ViewControlManager last opened.
     */
    private fun selectTab(intent: Intent?) {
        val tabType = intent?.getSerializableExtra("MPOS_App_Tab_Type") as ViewControlManager.TabType?
            ?: ViewControlManager.tabType
        val tabId = when (tabType) {
            ViewControlManager.TabType.SSMPOSTabTypePayment -> ViewIds.tab_payment
            ViewControlManager.TabType.SSMPOSTabTypeTransactionHistory -> ViewIds.tab_transaction_history
            ViewControlManager.TabType.SSMPOSTabTypeNotification -> ViewIds.tab_notification
        }
        if (navigationView != null) {
            // Selecting the item calls the listener, which shows the tab.
            navigationView?.selectedItemId = tabId
        } else {
            showTab(tabId)
        }
    }

    private fun showTab(tabId: Int) {
        if (isFinishing || tabId == currentTabId) {
            return
        }
        currentTabId = tabId
        when (tabId) {
            ViewIds.tab_payment -> ViewControlManager.tabType = ViewControlManager.TabType.SSMPOSTabTypePayment
            ViewIds.tab_transaction_history -> ViewControlManager.tabType = ViewControlManager.TabType.SSMPOSTabTypeTransactionHistory
            ViewIds.tab_notification -> ViewControlManager.tabType = ViewControlManager.TabType.SSMPOSTabTypeNotification
        }
        // Every tab starts with the toolbar and the navigation bar in view.
        setToolbarVisible(true)
        navigationView?.visibility = View.VISIBLE

        val tag = "Tab_" + tabId
        val transaction = supportFragmentManager.beginTransaction()
        supportFragmentManager.fragments.forEach { existing ->
            if (existing.tag?.startsWith("Tab_") == true && existing.tag != tag) {
                transaction.hide(existing).setMaxLifecycle(existing, Lifecycle.State.STARTED)
            }
        }
        val existingFragment = supportFragmentManager.findFragmentByTag(tag)
        if (existingFragment != null) {
            transaction.show(existingFragment).setMaxLifecycle(existingFragment, Lifecycle.State.RESUMED) // its refresh on resume runs
        } else {
            transaction.add(ViewIds.tab_content, createTabFragment(tabId), tag)
        }
        transaction.commit()
    }

    private fun dismissMenus(fragments: FragmentManager): Unit = fragments.fragments.forEach {
        if (it is DialogFragment) it.dismissAllowingStateLoss() else dismissMenus(it.childFragmentManager)
    }

    private fun createTabFragment(tabId: Int): Fragment = when (tabId) {
        ViewIds.tab_transaction_history -> TransactionHistoryFragment()
        ViewIds.tab_notification -> NotificationFragment()
        ViewIds.tab_settings -> SettingsMenuFragment()
        else -> PaymentTabFragment()
    }

    /**
     * Opens the tutorial of the landing screen. The payment tab asks for it on the first resume
     * after sign-in.
     */
    fun showTutorial() {
        val intent = Intent(this, TutorialActivity::class.java)
        intent.putExtra("Tutorial_Menu_Item_Enum", Enums.MenuItem.SettingTutorialHome)
        startActivity(intent)
    }

    /**
     * Opens the reader screen, in its reader state, so the merchant connects the card reader. A
     * page of the payment tab that takes no card (QR) asks for nothing.
     */
    fun showReaderConnection() {
        if (selectedPaymentMethodType != null
            && selectedPaymentMethodType != SSMobileCoreEnumType.PaymentMethodType.PaymentMethodTypeCardPayment
        ) {
            return
        }
        val intent = Intent(this, ConnectBluetoothActivity::class.java)
        intent.putExtra("Settings_Menu_Activity_State", SettingsMenuActivity.SettingsMenuState.SettingsMenuReader)
        startActivityForResult(intent, 5036)
    }

    override fun onPaymentTypeSelected(paymentMethodType: SSMobileCoreEnumType.PaymentMethodType?) {
        selectedPaymentMethodType = paymentMethodType
    }

    override fun setToolbarVisible(isVisible: Boolean) {
        (findCachedView(ViewIds.toolbar) as Toolbar?)?.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * The navigation bar gives its room to the list while the list scrolls down, and comes back
     * when it scrolls up.
     */
    override fun onScrollChanged(dx: Int, dy: Int) {
        if (dy > 0) {
            navigationView?.visibility = View.GONE
        } else if (dy < 0) {
            navigationView?.visibility = View.VISIBLE
        }
    }

    /**
     * Pulling the list down to refresh brings the navigation bar back.
     */
    override fun onPullRefreshScroll(dx: Int, dy: Int) {
        navigationView?.visibility = View.VISIBLE
    }
}
