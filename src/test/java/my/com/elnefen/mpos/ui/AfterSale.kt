package my.com.elnefen.mpos.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import app.attestation.PaymentState
import app.attestation.CoreUtil
import app.auth2.AuthService
import app.auth2.PaymentController
import app.auth2.ServiceCallbacks
import app.auth2.ServiceErrorHandler
import app.navigation.ViewControlManager
import app.transactionhistory.TransactionDetailDialog
import app.tutorial.TutorialOverlay
import com.baiduri.tap2pay.R
import error.ReaderException
import model.EncodeRequest
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentModeType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import my.com.elnefen.SSMobileUIComponent.widget.editText.CustomClearableTextInputLayout
import my.com.elnefen.mpos.common.internal.BackgroundHandlerService
import my.com.elnefen.mpos.model.vo.ConfirmPaymentVO
import my.com.elnefen.mpos.model.vo.LoginVO
import my.com.elnefen.mpos.model.vo.PaymentMagStripeVO
import my.com.elnefen.mpos.model.vo.PaymentVO
import my.com.elnefen.mpos.ui.landing.TabBaseManagerActivity
import my.com.elnefen.mpos.model.vo.TransactionVO
import app.list.RowAdapter
import my.com.elnefen.mpos.ui.login.LoginActivity
import my.com.elnefen.mpos.ui.login.SignInScreensTest
import my.com.elnefen.mpos.ui.settings.TutorialActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows
import testing.Backend
import java.time.Duration

/**
 * What the screens after a sale start from: a signed-in merchant (seri01, stubs/backend/merchants.json) and a swiped
 * VISA sale approved by the backend stand-in through PaymentController, as the payment screen makes it.
 */
object AfterSale {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    @Volatile private var answer: Any? = null

    /** Keeps the answer of a call that it is handed to, for [call]. */
    val listener = object : ServiceErrorHandler.ServiceListener {
        override fun onServiceResult(serviceType: ServiceType, result: Any) { answer = result }
        override fun onServiceError(serviceType: ServiceType, error: ReaderException) { answer = error }
    }

    private val payment = object : ServiceCallbacks {
        override fun onCardsLoaded(applications: List<app.application.ApplicationEntry>) {}
        override fun onTerminalsLoaded(applicationTerminals: List<my.com.elnefen.mpos.model.vo.ApplicationTerminalVO>) {}
        override fun onAccountsReceived(accountVOList: List<my.com.elnefen.mpos.model.vo.MCCSAccountVO>) {}
        override fun onPinVerificationRequired(encodeRequest: EncodeRequest) {}
        override fun onPinRequired(encodeRequest: EncodeRequest) {}
        override fun onRewardPointTransaction(vo: Any) {}
        override fun onInstantRebate(vo: Any) {}
        override fun onCardReadStarted() {}
        override fun onProcessing() {}
        override fun onSelectionCleared() {}
        override fun onAborted() {}
        override fun onCancelled() {}
        override fun onServiceResult(serviceType: ServiceType, responseObject: Any) { answer = responseObject }
        override fun onServiceError(serviceType: ServiceType, error: ReaderException) { answer = error }
    }

    /** Runs the main looper until the condition holds (about 10 s at most). */
    fun idleUntil(condition: () -> Boolean) {
        for (i in 0 until 200) {
            Shadows.shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts a call that answers [listener] and gives its answer (a ReaderException fails the test). */
    fun call(start: () -> Unit): Any {
        answer = null
        start()
        idleUntil { answer != null }
        val result = answer
        if (result is ReaderException) throw AssertionError("${result.primaryInfo} ${result.message}")
        return result!!
    }

    /** Signs in (level 2 for voids and refunds) and lets the screens bind the app's background service. */
    fun login(level2: Boolean = false) {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            ComponentName(context, BackgroundHandlerService::class.java), Binder())
        // a sale that an earlier test left unconfirmed stays pending reversal in the process-wide session
        CoreUtil.getInstance().removeAllPendingTransactions()
        val vo = LoginVO().apply { userID = "seri01"; userPIN = "246810" }
        call { if (level2) AuthService.getInstance().loginLevel2(context, vo, listener) else AuthService.getInstance().login(context, vo, listener) }
    }

    /** Signs in from the app's start through the login screen (seri01), as a person does: its home screen. */
    fun signIn(): Activity {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            ComponentName(context, BackgroundHandlerService::class.java), Binder())
        CoreUtil.getInstance().removeAllPendingTransactions() // as in login
        return SignInScreensTest.home("seri01", "246810")
    }

    /** An approved swiped sale of this amount (in cents, as the payment screen sends the keypad's: "1250" for 12.50) by this card (the session keeps its application result), confirmed if asked. */
    @JvmOverloads fun sale(amount: String, confirm: Boolean = false, pan: String = "4111111111111111"): PaymentVO {
        PaymentState.getInstance().requestId = PaymentModeType.PaymentModeTypeCardOneTimePayment.modeId // the payment tab's card sale mode
        val vo = PaymentMagStripeVO().apply { this.amount = amount; magStripeData = ";$pan=30121010000000000000?" }
        val sale = call { PaymentController.getInstance().startMagStripePayment(context, vo, payment) } as PaymentVO
        if (confirm) {
            val request = ConfirmPaymentVO().apply { transactionRequestID = sale.applicationResultVO!!.transactionRequestID }
            call { PaymentController.getInstance().confirmPayment(context, request, payment) }
        }
        return sale
    }

    /** A user's tap: a second passes first, as the screens' safe-click buttons drop taps within a second of the clock's start. */
    fun click(view: View) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        view.performClick()
    }

    /** The screen that the activity started next, if any, past the landing's tutorial (which the person closes). */
    fun next(activity: Activity) = Shadows.shadowOf(activity).nextStartedActivity.let {
        if (it?.component?.className == TutorialActivity::class.java.name) Shadows.shadowOf(activity).nextStartedActivity else it
    }

    private var host: ActivityController<TabBaseManagerActivity>? = null

    /** The app's tab host showing this tab, as the landing opens it. */
    fun tab(tab: ViewControlManager.TabType): TabBaseManagerActivity {
        val intent = Intent(context, TabBaseManagerActivity::class.java).putExtra("MPOS_App_Tab_Type", tab)
        return Robolectric.buildActivity(TabBaseManagerActivity::class.java, intent).setup().also { host = it }.get()
    }

    /** The tab host that [tab] opened last, come back to by a later screen's intent home, as the system brings it back (stopped behind those screens). */
    fun back(home: Intent): TabBaseManagerActivity {
        org.junit.Assert.assertEquals(TabBaseManagerActivity::class.java.name, home.component!!.className)
        return host!!.pause().stop().newIntent(home).restart().resume().get()
    }

    /** The tab host that [tab] opened last, recreated by the system as on a turn of the phone. */
    fun recreated(): TabBaseManagerActivity = host!!.recreate().get()

    /** The history tab, once its list shows rows. */
    fun history(): TabBaseManagerActivity {
        val tabs = tab(ViewControlManager.TabType.SSMPOSTabTypeTransactionHistory)
        idleUntil { rows(tabs).isNotEmpty() }
        return tabs
    }

    /** A phone that takes taps (DEBUG_MODE, with the location the payment screen asks for), signed in from the login screen. */
    fun tapPhone() {
        Backend.setting("DEBUG_MODE", "true")
        signIn()
        val app = RuntimeEnvironment.getApplication()
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        Shadows.shadowOf(app.getSystemService(android.app.AppOpsManager::class.java)).setMode(android.app.AppOpsManager.OPSTR_MOCK_LOCATION,
            android.os.Process.myUid(), app.packageName, android.app.AppOpsManager.MODE_ERRORED)
    }

    /** A finger's tap at the middle of this view, through its window: what lies on top there takes it. */
    fun touch(view: View) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.rootView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle()
    }

    /** The first-use tutorials that lie over the tab's window. */
    fun overlays(tabs: TabBaseManagerActivity): Int {
        val content = tabs.findViewById<ViewGroup>(android.R.id.content)
        return (0 until content.childCount).count { content.getChildAt(it).javaClass.enclosingClass == TutorialOverlay::class.java }
    }

    /** The sales that the history's shown lists hold. */
    fun listed(tabs: TabBaseManagerActivity): List<TransactionVO> = recyclers(tabs.window.decorView)
        .mapNotNull { (it.adapter as? RowAdapter<*>)?.sections?.values?.flatten() }.flatten().filterIsInstance<TransactionVO>()

    fun recyclers(view: View): List<RecyclerView> = when (view) {
        is RecyclerView -> if (view.isShown) listOf(view) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { recyclers(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The rows of the history list in view (the headers of the days left out). */
    fun rows(tabs: TabBaseManagerActivity): List<View> = recyclers(tabs.window.decorView)
        .flatMap { list -> (0 until list.childCount).map { list.getChildAt(it) } }
        .filter { row -> texts(row).any { it.contains(".") } }

    fun row(tabs: TabBaseManagerActivity, amount: String) = rows(tabs).single { texts(it).any { t -> t.contains(amount) } }

    /** The menu sheet of this history row, opened by its menu button. */
    fun rowMenu(tabs: TabBaseManagerActivity, row: View): View {
        click(row.findViewById(R.id.menuButton))
        Shadows.shadowOf(Looper.getMainLooper()).idle()
        return menus(tabs.supportFragmentManager).filterIsInstance<TransactionDetailDialog>().single().requireView()
    }

    /** The menu sheets (the history rows', the settlement's) open under these fragments. */
    fun menus(fragments: FragmentManager): List<DialogFragment> =
        fragments.fragments.flatMap { (if (it is DialogFragment) listOf(it) else emptyList()) + menus(it.childFragmentManager) }

    /** The screen the app opened after a tap, waited for (the detail is fetched first). */
    fun opened(from: Activity): Intent {
        idleUntil {
            if (Shadows.shadowOf(from).peekNextStartedActivity()?.component?.className == TutorialActivity::class.java.name) next(from)
            Shadows.shadowOf(from).peekNextStartedActivity() != null
        }
        return next(from) ?: throw AssertionError("nothing opened; dialog: " +
            org.robolectric.shadows.ShadowDialog.getLatestDialog()?.let { texts(it.window!!.decorView) } + " screen: " + texts(from.window.decorView))
    }

    /** The level-2 sign-in screen that the app opened from this screen, signed in through; its result handed back: its code. */
    fun signInLevel2(from: Activity, fromCode: Int): Int {
        val intent = next(from)!!
        org.junit.Assert.assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        org.junit.Assert.assertEquals(LoginActivity.LoginActivityType.LoginActivityTypeLoginLevel2, intent.getSerializableExtra("Login_Activity_Type"))
        org.junit.Assert.assertEquals(fromCode, intent.getIntExtra("From_Activity_Code", 0))
        val login = open<LoginActivity>(intent)
        type(login, R.id.txtLoginUserId, "seri01")
        type(login, R.id.txtLoginUserPin, "246810")
        click(login.findViewById(R.id.btnLogin))
        idleUntil { login.isFinishing }
        Shadows.shadowOf(from).receiveResult(intent, Shadows.shadowOf(login).resultCode, Shadows.shadowOf(login).resultIntent)
        return Shadows.shadowOf(login).resultCode
    }

    /** Opens the screen that an intent started by the app names, with that intent. */
    fun <T : Activity> open(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    /** The texts shown under a view, in order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Types into one of the screens' text input layouts. */
    fun type(screen: Activity, field: Int, text: String) = (screen.findViewById<View>(field) as CustomClearableTextInputLayout).setText(text)
}
