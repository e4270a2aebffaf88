/*
 * Groups the terminal qualifiers, kernel data, cryptogram info and verification results that one
 * kernel flow carries together, as an immutable data class.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.context

import com.talrolio.mpos.sdk.cardreader.config.TerminalTransactionQualifiers
import com.talrolio.mpos.sdk.cardreader.kernel.flow.kerneldata.KernelData
import com.talrolio.mpos.sdk.core.extensions.toJSONString
import com.talrolio.mpos.sdk.transaction.processing.verification.VerificationResults
import com.talrolio.mpos.sdk.transaction.processing.cryptogram.CryptogramInfo

internal data class KernelFlowContext(
    val qualifiers: TerminalTransactionQualifiers,
    val labelCondition: KernelData,
    val processingData: CryptogramInfo,
    val processingFlow: VerificationResults
){
    /**
     * Renders the context as JSON text through toJSONString instead of the default data-class
     * form.
     */
    override fun toString(): String {
        return toJSONString(this)
    }
}
