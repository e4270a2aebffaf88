package app.auth2

import app.application.ApplicationEntry
import error.ReaderException
import model.EncodeRequest
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import my.com.elnefen.mpos.model.vo.ApplicationTerminalVO
import my.com.elnefen.mpos.model.vo.MCCSAccountVO

/**
 * The payment screen's side of [PaymentController]: what the card payment asks of the cardholder
 * (application, terminal or account choice, PIN), where it stands, and its result or error.
 */
interface ServiceCallbacks {
    fun onCardsLoaded(applications: List<ApplicationEntry>)

    fun onTerminalsLoaded(applicationTerminals: List<ApplicationTerminalVO>)

    fun onAccountsReceived(accountVOList: List<MCCSAccountVO>)

    fun onPinVerificationRequired(encodeRequest: EncodeRequest)

    fun onPinRequired(encodeRequest: EncodeRequest)

    fun onRewardPointTransaction(vo: Any)

    fun onInstantRebate(vo: Any)

    fun onCardReadStarted()

    fun onProcessing()

    fun onSelectionCleared()

    fun onAborted()

    fun onCancelled()

    fun onServiceResult(serviceType: ServiceType, responseObject: Any)

    fun onServiceError(serviceType: ServiceType, error: ReaderException)
}
