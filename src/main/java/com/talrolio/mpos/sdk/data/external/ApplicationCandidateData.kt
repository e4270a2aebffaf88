package com.talrolio.mpos.sdk.data.external

/**
 * An application the caller already chose from the card's PPSE, handed to the kernel so that
 * entry point starts from it (ADF name and AID as hex text, kernel id, priority indicator as hex).
 */
data class ApplicationCandidateData(
    val adfName: String,
    val applicationIdentifier: String,
    val kernelId: String,
    val applicationPriorityIndicator: String,
    val deferredAuthorizationSupported: Boolean,
    val dataStorageSupported: Boolean,
    val extendedLoggingSupported: Boolean,
    val tearingRecoverySupported: Boolean,
    val dataContainerReadList: List<ByteArray>
)
