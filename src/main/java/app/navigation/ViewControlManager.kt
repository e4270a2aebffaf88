package app.navigation

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.SSMPOSMainActivity
import my.com.elnefen.mpos.ui.landing.TabBaseManagerActivity
import my.com.elnefen.mpos.ui.login.LoginActivity

/**
 * Moves the app between its root modules (welcome, login, the tab host and the QR payment flow)
 * and between the tabs of the tab host, always from the active context.
 */
object ViewControlManager {

    enum class TabType {
        SSMPOSTabTypePayment,
        SSMPOSTabTypeTransactionHistory,
        SSMPOSTabTypeNotification,
    }

    enum class RootModuleType {
        SSMPOSRootModuleTypeWelcome,
        SSMPOSRootModuleTypeLogin,
        SSMPOSRootModuleTypeLanding,
        SSMPOSRootModuleTypeQRPayment,
    }

    /**
     * The screen in front while it is the root module (the QR payment flow): it turns a push
     * message about its payment into the screen that shows the result.
     */
    interface NavigationDelegate {
        fun resolveIntent(): Intent?
    }

    /** The tab the tab host shows. */
    var tabType: TabType = TabType.SSMPOSTabTypePayment

    /** The module at the root of the back stack. */
    var rootModuleType: RootModuleType = RootModuleType.SSMPOSRootModuleTypeWelcome

    private var navigationDelegate: NavigationDelegate? = null

    fun setNavigationDelegate(delegate: NavigationDelegate?) {
        navigationDelegate = delegate
    }

    fun openPaymentTab() {
        openTab(TabType.SSMPOSTabTypePayment)
    }

    fun openTab(tabType: TabType) {
        showTab(tabType)
        SSMPOSApp.getActiveContext().startActivity(tabIntent(tabType, Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }

    /**
     * Opens the tab and passes subActivityCode on to it, for the screen the tab opens next.
     */
    fun openTabWithCode(tabType: TabType, subActivityCode: Int) {
        showTab(tabType)
        val intent = tabIntent(tabType, Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.putExtra("Route_To_Activity_Sub_Activity_Code", subActivityCode)
        SSMPOSApp.getActiveContext().startActivity(intent)
    }

    /**
     * The tab host on the payment tab, in a task of its own with the given launch flags.
     */
    fun openMainMenu(flags: Int) {
        showTab(TabType.SSMPOSTabTypePayment)
        SSMPOSApp.getActiveContext().startActivity(tabIntent(TabType.SSMPOSTabTypePayment, flags or Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Drops every screen above the tab host and shows its payment tab.
     */
    fun resetToPayment() {
        openMainMenu(Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    /**
     * Drops every screen and shows the login screen.
     */
    fun backToLogin() {
        rootModuleType = RootModuleType.SSMPOSRootModuleTypeLogin
        val context = SSMPOSApp.getActiveContext()
        val intent = Intent(context, LoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
    }

    /**
     * Starts the app again from its launcher screen. After a crash the process is killed right
     * after this call, so the start is left to the alarm manager.
     */
    fun restartApp(afterCrash: Boolean) {
        val context = SSMPOSApp.getActiveContext()
        val intent = Intent(context, SSMPOSMainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        if (afterCrash) {
            val pendingIntent = PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            )
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent)
        } else {
            context.startActivity(intent)
        }
    }

    /**
     * Brings the app's task, with the screens it holds, in front again.
     */
    fun bringAppToFront() {
        val context = SSMPOSApp.getActiveContext()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        context.startActivity(intent)
    }

    /**
     * The screen a push message of msgType leads to, or null where it leads nowhere: a QR payment
     * message goes to the QR payment flow in front (its delegate), any other message to the
     * notification tab once the tab host is the root module. A message delivered in the
     * background gets an intent that starts a task of its own.
     */
    fun routeIncomingIntent(msgType: String?, createdTime: Long, foreground: Boolean): Intent? {
        val intent = if (msgType.equals("QR_PAYMENT", ignoreCase = true)
            && rootModuleType == RootModuleType.SSMPOSRootModuleTypeQRPayment
        ) {
            navigationDelegate?.resolveIntent()
        } else if (rootModuleType == RootModuleType.SSMPOSRootModuleTypeLanding) {
            tabIntent(TabType.SSMPOSTabTypeNotification, Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        } else {
            null
        }
        if (intent != null && !foreground) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return intent
    }

    private fun showTab(tabType: TabType) {
        this.tabType = tabType
        rootModuleType = RootModuleType.SSMPOSRootModuleTypeLanding
    }

    private fun tabIntent(tabType: TabType, flags: Int): Intent {
        val intent = Intent(SSMPOSApp.getActiveContext(), TabBaseManagerActivity::class.java)
        intent.putExtra("MPOS_App_Tab_Type", tabType)
        intent.addFlags(flags)
        return intent
    }
}
