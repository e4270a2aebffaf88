/*
 * Acts as the process-wide crash handler for an activity. Before the throwable is recorded, the
 * report is tagged with the time and the session's device and user ids.
 */
package app.auth

import android.app.Activity
import android.os.Process
import app.config2.UserSession
import app.navigation.ViewControlManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.Calendar
import kotlin.system.exitProcess

class CrashReporter(private val activity: Activity) : Thread.UncaughtExceptionHandler {

    // Reports the crash to Crashlytics, then restarts the app and ends the process.
    override fun uncaughtException(thread: Thread, ex: Throwable) {
        ex.printStackTrace()

        // A null udid or userId makes !! throw, and the empty catch swallows it, so the crash is
        // still recorded but the later keys are skipped.
        try {
            FirebaseCrashlytics.getInstance().setCustomKey("date_time", Calendar.getInstance().time.toString())
            FirebaseCrashlytics.getInstance().setCustomKey("udid", UserSession.instance.udid!!)
            FirebaseCrashlytics.getInstance().setCustomKey("user_id", UserSession.instance.userId!!)
        } catch (e: Exception) {
        }
        FirebaseCrashlytics.getInstance().recordException(ex)
        FirebaseCrashlytics.getInstance().sendUnsentReports()

        ViewControlManager.restartApp(true)
        // exitProcess(2) only runs if killing the process returns.
        Process.killProcess(Process.myPid())
        exitProcess(2)
    }

}
