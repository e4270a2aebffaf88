package app.setup

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.attestation.PaymentState
import app.auth2.SessionState
import app.navigation.ThirdPartyIntegrationManager
import heartbeat.HeartbeatManager
import my.com.elnefen.SSMobileMPOSCore.tms.ErrorLogJobService
import my.com.elnefen.SSMobileMPOSCore.tms.EventLogJobService
import my.com.elnefen.SSMobileThirdPartyEngine.ble.BluetoothLEPeripheralIntegrationHandler
import my.com.elnefen.SSMobileThirdPartyEngine.model.vo.ThirdPartyIntegrationRequestVO
import my.com.elnefen.SSMobileThirdPartyEngine.model.vo.ThirdPartyIntegrationResponseVO
import my.com.elnefen.SSMobileThirdPartyEngine.shared.ThirdPartyEnum
import my.com.elnefen.SSMobileThirdPartyEngine.udp.UDPThirdPartyIntegrationHandler
import my.com.elnefen.SSMobileThirdPartyEngine.udp.model.UDPThirdPartyVO
import my.com.elnefen.mpos.common.Enums.AppFeature

/**
 * What runs while a merchant is signed in, started when the landing opens after sign-in: the TMS jobs (heartbeat,
 * error log, event log) and the ECR links. A request from an ECR (UDP) or a BLE central goes the third-party sale
 * path of an intent request; its result is answered to the sender instead of an intent.
 */
object SignedInServices {
    private const val UDP_STATUS = "my.com.elnefen.SSMobileThirdPartyEngine.udp.UDPStatusNotifierService"
    private const val BLE_STATUS = "my.com.elnefen.SSMobileThirdPartyEngine.udp.BLEStatusNotifierService"

    private var startedIn: Context? = null
    private var pending: UDPThirdPartyVO? = null

    fun start(context: Context) {
        val app = context.applicationContext
        if (startedIn === app) return
        startedIn = app
        if (AppFeature.TMS.isSupported()) HeartbeatManager.getInstance().startHeartbeat(app)
        if (AppFeature.ErrorLog.isSupported()) ErrorLogJobService.scheduleJob(app, true, 60000L)
        EventLogJobService.getInstance().startService(app, true, 60000L)

        val filter = IntentFilter(UDP_STATUS).apply { addAction(BLE_STATUS) }
        app.registerReceiver(ecrRequests, filter, Context.RECEIVER_NOT_EXPORTED)
        app.startService(Intent(app, UDPThirdPartyIntegrationHandler::class.java))
        app.startService(Intent(app, BluetoothLEPeripheralIntegrationHandler::class.java))
    }

    private val ecrRequests = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getStringExtra("status") != "UDPPacketReceived") return
            val ecr = intent.getSerializableExtra("data") as UDPThirdPartyVO
            val request = ThirdPartyIntegrationRequestVO()
            request.amount = ecr.amount?.toLongOrNull()?.toString() // 12 digits in cents, as an intent's amount becomes
            request.referenceNo = ecr.referenceNo
            request.developerId = ecr.developerID
            ecr.description?.let { request.itemDescriptionHashMap = linkedMapOf("dscp" to it) }
            request.actionType = ThirdPartyEnum.ActionType.ActionTypePayment
            request.integrationType = ThirdPartyEnum.IntegrationType.IntegrationTypeNormal
            pending = ecr
            SessionState.getInstance().thirdPartyRequest = request
            PaymentState.getInstance().setThirdPartyRequest(request)
            ThirdPartyIntegrationManager.checkRequest()
        }
    }

    /** Answers the ECR or central whose request is in progress with the result; false when the caller is an app. */
    fun answer(response: ThirdPartyIntegrationResponseVO): Boolean {
        val ecr = pending ?: return false
        pending = null
        ecr.responseCode = response.statusCode
        ecr.approvalCode = response.approvalCode
        ecr.transactionID = response.transactionID
        ecr.traceNo = response.traceNo
        ecr.cardNo = response.cardNo
        ecr.cardType = response.cardType
        ecr.applicationLabel = response.applicationLabel
        ecr.cardHolderName = response.cardHolderName
        if (ecr.isBLEIntegration) {
            LocalBroadcastManager.getInstance(startedIn!!).sendBroadcast(Intent(BLE_STATUS).putExtra("data", ecr))
        } else {
            Thread { UDPThirdPartyIntegrationHandler.responseUDPThirdPartyIntegration(ecr) }.start()
        }
        return true
    }
}
