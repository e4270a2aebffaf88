package navigation

import app.navigation.ViewControlManager

/**
 * The navigation state the app keeps beside its screens' back stack: which tab the tab host
 * shows and which screen turns a push message into its result. After a failed sign-in the
 * screens are dropped (ViewControlManager.backToLogin) and this state with them, so the next
 * sign-in starts on the payment tab with no stale delegate.
 */
object AppNavigator {
    fun clearStack() {
        ViewControlManager.setNavigationDelegate(null)
        ViewControlManager.tabType = ViewControlManager.TabType.SSMPOSTabTypePayment
    }
}
