package navigation

import android.app.Activity
import android.app.AlertDialog
import android.widget.Toast
import cardreader.BaseDeviceManager
import com.baiduri.tap2pay.R

/**
 * What the screens show of the card reader's state between a payment's own views: a note while
 * the reader powers up, the alert of a critically low battery. One note and one alert at a time;
 * a new reader state replaces what the previous one showed.
 */
object ReaderStatusNavigator {
    private var statusToast: Toast? = null
    private var readerAlert: AlertDialog? = null

    fun showReaderPoweringUp(activity: Activity) {
        dismissReaderAlerts()
        statusToast = Toast.makeText(
            activity,
            activity.getString(R.string.LOADING_VIEW_MSG_READER_CONNECTING_IN_PROGRESS),
            Toast.LENGTH_LONG
        )
        statusToast?.show()
    }

    /**
     * The firmware update shows its own loading view; a note or alert left from before would
     * stand over it.
     */
    fun showReaderFlashing() {
        dismissReaderAlerts()
    }

    fun showReaderReady() {
        statusToast?.cancel()
        statusToast = null
    }

    fun showReaderDisconnected() {
        dismissReaderAlerts()
    }

    fun showLowBattery(activity: Activity) {
        dismissReaderAlerts()
        val batteryLevel: Int = BaseDeviceManager.getInstance().batteryLevel
        readerAlert = AlertDialog.Builder(activity, R.style.AlertDialogTheme)
            .setTitle(activity.getString(R.string.ALERT_READER_LOW_BATTERY_TITLE_1))
            .setMessage(activity.getString(R.string.ALERT_READER_LOW_BATTERY_MSG_1, batteryLevel.toString() + "%"))
            .setCancelable(false)
            .setPositiveButton(activity.getString(R.string.ALERT_BTN_OK)) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    fun dismissReaderAlerts() {
        statusToast?.cancel()
        statusToast = null
        readerAlert?.let { if (it.isShowing) it.dismiss() }
        readerAlert = null
    }
}
