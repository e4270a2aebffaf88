package com.talrolio.mpos.sdk.data.external

/**
 * Entry point results the caller already has: the chosen candidate, its pre-processing indicators,
 * the card's SELECT PPSE response and the unpredictable number to use.
 */
class TransactionExtras(
    val applicationCandidateData: ApplicationCandidateData,
    val preProcessingIndicatorData: PreProcessingIndicatorData,
    val ppseResponse: ByteArray,
    val unpredictableNumber: ByteArray
)
