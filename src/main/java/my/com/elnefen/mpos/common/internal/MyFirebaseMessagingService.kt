/*
 * Receives Firebase Cloud Messaging data messages and turns them into system notifications while a
 * user is logged in, and stores refreshed FCM tokens on UserSession. onMessageReceived reads
 * NOTIFICATION_CUSTOM_BODY and passes it, with the whole data map, to showNotification. That
 * method records some fields in SessionState, picks a large icon for QR payment status updates,
 * and asks ViewControlManager.routeIncomingIntent for a screen to open. If a screen is returned,
 * the notification opens it directly. Otherwise a tap broadcasts to
 * AutoDismissNotificationReceiver, which routes again at that point. The posting time serves as
 * both the request code and the notification id.
 */
package my.com.elnefen.mpos.common.internal

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.auth2.SessionState
import app.config2.UserSession
import app.navigation.ViewControlManager
import app.setup.AppInitializer
import util.StringUtils
import com.baiduri.tap2pay.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import error.ReaderException
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.ui.payment.qr.MMPQRPaymentActivity
import my.com.elnefen.mpos.ui.payment.qr.QRPaymentActivity

class MyFirebaseMessagingService : FirebaseMessagingService() {
    fun showNotification(body: String?, data: Map<String, String>?) {
        // The current time in milliseconds is the notification's identity. Its toInt() value (the
        // low 32 bits) is the PendingIntent request code and the notify id, and the full value
        // travels as Notification_Created_Time.
        var notificationCreatedTime: Long = System.currentTimeMillis()
        if (data != null && data.isNotEmpty()) {
            val logger = AppInitializer.logger2
            var msgType = data?.get("MSG_TYPE")
            logger.info("msgType : $msgType")
            var largeIcon = R.drawable.ok_icon

            if (msgType != null) {
                SessionState.getInstance().settlementId = msgType

                if (StringUtils.isEqual(msgType, "QR_PAYMENT", ignoreCase = true)) {
                    // Status fields are read only when the active screen is QRPaymentActivity or
                    // MMPQRPaymentActivity. For every other message or screen, the icon stays
                    // ok_icon.
                    if (SSMPOSApp.getActiveContext() is QRPaymentActivity || SSMPOSApp.getActiveContext() is MMPQRPaymentActivity) {
                        val qrId = data?.get("qrId")
                        val status = data?.get("status")
                        logger.info("qrId : $qrId")
                        logger.info("status : $status")

                        if (qrId != null) {
                            SessionState.getInstance().referenceId = data?.get("qrId")
                            SessionState.getInstance().requestId = body
                        }

                        if (status != null) {
                            SessionState.getInstance().retryCount = status.toInt()

                            // Status 303 gives error_icon, 100 gives itle_exclamation_mark, and
                            // any other number gives ok_icon; for example, status "200" shows
                            // ok_icon.
                            largeIcon = when(status.toInt()) {
                                303 -> {
                                    R.drawable.error_icon
                                }
                                100 -> {
                                    R.drawable.itle_exclamation_mark
                                }
                                else -> {
                                    R.drawable.ok_icon
                                }
                            }
                        }
                    }
                }
            }

            val intent = ViewControlManager.routeIncomingIntent(
                msgType, notificationCreatedTime, false
            )
            val pendingIntent: PendingIntent

            if (intent != null) {
                logger.info("Route screen for notification")
                // FLAG_ONE_SHOT lets each PendingIntent fire once, and the distinct time-based
                // request codes keep separate notifications from sharing one PendingIntent.
                pendingIntent = PendingIntent.getActivity(
                    SSMPOSApp.getActiveContext(), notificationCreatedTime.toInt(), intent,
                    PendingIntent.FLAG_ONE_SHOT
                )
            } else {
                logger.info("Don't route screen for notification")
                // Without a route, the tap is sent to AutoDismissNotificationReceiver with the
                // message type and time, so it can route again when tapped.
                val dismissIntent = Intent(SSMPOSApp.getActiveContext(), AutoDismissNotificationReceiver::class.java)
                dismissIntent.putExtra("MSG_TYPE", msgType)
                dismissIntent.putExtra("Notification_Created_Time", notificationCreatedTime)

                pendingIntent = PendingIntent.getBroadcast(
                    SSMPOSApp.getActiveContext(), notificationCreatedTime.toInt(), dismissIntent,
                    PendingIntent.FLAG_ONE_SHOT
                )
            }

            val channelId = "default_channel_id"
            val notificationManager = SSMPOSApp.getActiveContext().getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager

            // The channel is created only if absent and is reused afterwards. Because Android
            // fixes a channel's importance at creation, changing these settings here would not
            // affect an existing channel.
            if (notificationManager.getNotificationChannel(channelId) == null) {
                val channel = NotificationChannel(channelId, "Default Channel", NotificationManager.IMPORTANCE_HIGH)
                channel.enableVibration(true)
                notificationManager.createNotificationChannel(channel)
            }

            // A missing NOTIFICATION_CUSTOM_TITLE gives a null title, so the notification shows
            // only the body.
            val notificationTitle = data?.get("NOTIFICATION_CUSTOM_TITLE")
            val builder = NotificationCompat.Builder(SSMPOSApp.getActiveContext(), channelId)
                .setLargeIcon(BitmapFactory.decodeResource(SSMPOSApp.getActiveContext().resources, largeIcon))
                .setSmallIcon(R.drawable.ok_icon)
                .setColor(ContextCompat.getColor(SSMPOSApp.getActiveContext(), R.color.transparent))
                .setContentTitle(notificationTitle)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)

            // Because the truncated time is reused as the id, a later message replaces this
            // notification only if it arrives in the same millisecond.
            notificationManager.notify(notificationCreatedTime.toInt(), builder.build())
        }
    }

    fun saveFcmToken(token: String) {
        try {
            // Stores the token on UserSession; a ReaderException raised while doing so is dropped.
            UserSession.getInstance().notificationToken = token
        } catch (e: ReaderException) {
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        AppInitializer.logger2.info("MyFirebaseMessagingService - From: ${remoteMessage.from}")
        val map = remoteMessage.data
        // Handle data payload (if any)
        if (map.isNotEmpty()) {
            AppInitializer.logger2.info("Message data payload: ${remoteMessage.data}")

            // Read the custom body
            val payload = remoteMessage.data["NOTIFICATION_CUSTOM_BODY"]
            // Messages without NOTIFICATION_CUSTOM_BODY, or ones arriving while no user is logged
            // in, produce no notification.
            payload?.let {
                AppInitializer.logger2.info("Message Notification Body: $it")
                if (UserSession.getInstance().isLoggedIn) {
                    showNotification(it, remoteMessage.data)
                }
            }
        }
    }

    /**
     * Called when a new FCM token is generated.
     *
     * @param token The new FCM token.
     */
    override fun onNewToken(token: String) {
        AppInitializer.logger2.info("MyFirebaseMessagingService -  - Refreshed token")
        saveFcmToken(token)
    }
}
