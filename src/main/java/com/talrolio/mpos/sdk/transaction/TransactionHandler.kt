package com.talrolio.mpos.sdk.transaction

import com.talrolio.mpos.sdk.data.external.TerminalCAPublicKey
import com.talrolio.mpos.sdk.data.external.initiateapplicationprocessingconnect.ExtendedLoggingDataRequest
import com.talrolio.mpos.sdk.data.external.initiateapplicationprocessingconnect.ExtendedLoggingDataResponse
import com.talrolio.mpos.sdk.data.external.readdatarecord.DataStorageRequest
import com.talrolio.mpos.sdk.data.external.readdatarecord.DataStorageResponse
import com.talrolio.mpos.sdk.transaction.outcome.TransactionOutcome
import com.talrolio.mpos.sdk.transaction.outcome.UiRequest

/**
 * The application's side of a kernel transaction: it shows UI requests, gives CA public keys,
 * answers data storage and extended logging requests, and receives the outcome.
 */
interface TransactionHandler {
    fun onUIRequest(transaction: Transaction, request: UiRequest)

    fun onDataStorageProcessingRequest(request: DataStorageRequest, response: (DataStorageResponse) -> Unit)

    fun onCAPKeyRequest(transaction: Transaction, rid: String, iccPKIndex: String): TerminalCAPublicKey

    fun onComplete(transaction: Transaction, outcome: TransactionOutcome)

    fun onExtendedLoggingDataProcessingRequest(
        request: ExtendedLoggingDataRequest,
        response: (ExtendedLoggingDataResponse) -> Unit
    )
}
