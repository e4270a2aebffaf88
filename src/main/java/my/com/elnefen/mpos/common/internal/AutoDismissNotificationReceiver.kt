/*
 * Handles the tap on a push notification that MyFirebaseMessagingService posted without a screen
 * to open. The broadcast carries MSG_TYPE and Notification_Created_Time, which are passed again to
 * ViewControlManager.routeIncomingIntent, this time with the third argument true. Any intent it
 * returns is started from SSMPOSApp's active context. The background path differs from the
 * foreground one only in calling bringAppToFront first and in falling back to SSMPOSMainActivity
 * if anything throws. Both paths end by clearing the notifications.
 */
package my.com.elnefen.mpos.common.internal

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.navigation.ViewControlManager
import app.setup.AppInitializer
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.SSMPOSMainActivity
import util.DisplayUtils

class AutoDismissNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (SSMPOSApp.isInForeground()) {
            AppInitializer.logger2.info("AutoDismissNotificationReceiver - onReceive - inForeground")
            var msgType = intent.getStringExtra("MSG_TYPE")
            // A missing time extra reads as 0, and that 0 is forwarded both to the router and to
            // the started activity.
            var notificationCreatedTime = intent.getLongExtra("Notification_Created_Time", 0)

            val intentNotificationForeground =
                ViewControlManager.routeIncomingIntent(
                    msgType, notificationCreatedTime, true
                )

            if (intentNotificationForeground != null) {
                // Add the creation time to the intent
                intentNotificationForeground.putExtra("Notification_Created_Time", notificationCreatedTime)
                AppInitializer.logger2.info("AutoDismissNotificationReceiver - onReceive - route to Notification")
                SSMPOSApp.getActiveContext().startActivity(intentNotificationForeground)
            }

        } else {
            // When your app is in the background
            AppInitializer.logger2.info("AutoDismissNotificationReceiver - onReceive - inBackground")
            // Any exception from bringing the app forward, routing or starting the activity lands
            // in the catch below.
            try {
                // Bring your app to the front
                ViewControlManager.bringAppToFront()
                var msgType = intent.getStringExtra("MSG_TYPE")
                var notificationCreatedTime = intent.getLongExtra("Notification_Created_Time", 0)

                val intentNotificationBackground =
                    ViewControlManager.routeIncomingIntent(
                        msgType, notificationCreatedTime, true
                    )

                if (intentNotificationBackground != null) {
                    // Add the creation time to the intent
                    intentNotificationBackground.putExtra(
                        "Notification_Created_Time",
                        notificationCreatedTime
                    )
                    AppInitializer.logger2.info("AutoDismissNotificationReceiver - onReceive - route to Notification")
                    SSMPOSApp.getActiveContext().startActivity(intentNotificationBackground)
                }
            } catch (ex: Exception) {
                AppInitializer.logger2.info("AutoDismissNotificationReceiver - onReceive - app not started yet!")
                // The fallback launch goes through the receiver's own context instead of
                // SSMPOSApp.getActiveContext(), and this local shadows the incoming broadcast
                // intent.
                val intent = Intent(context, SSMPOSMainActivity::class.java)
                intent.setFlags(DisplayUtils.getLaunchFlags())
                context.startActivity(intent)
            }
        }
        // Dismiss the notification
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // cancelAll removes every notification this app has posted, not only the tapped one, and
        // it runs on every path, including the fallback.
        notificationManager.cancelAll()
    }
}
