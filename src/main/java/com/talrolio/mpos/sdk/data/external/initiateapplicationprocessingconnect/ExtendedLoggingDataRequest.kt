package com.talrolio.mpos.sdk.data.external.initiateapplicationprocessingconnect

/**
 * A request to the application for extended logging data to send to the card with the selected
 * application's identifier.
 */
class ExtendedLoggingDataRequest(val applicationIdentifier: String)

/**
 * The application's extended logging data (empty when it has none).
 */
class ExtendedLoggingDataResponse(val extendedLoggingData: ByteArray)
