/*
 * Verifies signed data during offline data authentication by taking the SignedDataContext from the
 * step's iccDataConfig and passing it through a chain of checks. Each ConditionalAction pairs a
 * predicate with an empty action and end, which sets the third verification-result bit and
 * finishes the step. When every check passes, the final link copies recovered values into the
 * transaction and retries the step. The first check compares raw lengths before anything reads the
 * recovered certificate.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.sda2

import com.talrolio.mpos.sdk.chain.ChainBuilder
import com.talrolio.mpos.sdk.chain.Dispatcher
import com.talrolio.mpos.sdk.chain.FlowEvent
import com.talrolio.mpos.sdk.cardreader.kernel.flow.conditional.ConditionalAction
import com.talrolio.mpos.sdk.cardreader.kernel.flow.oda.OfflineDataAuthenticationData
import com.talrolio.mpos.sdk.core.emv.tlv.Tag
import com.talrolio.mpos.sdk.transaction.flow.FlowStep
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep

class SignedDataStep : FlowStep {
    override fun dispatch(event: FlowEvent<Any?>, data: Any?) {
        // Throws ClassCastException if data is not a TransactionStep.
        execute(data as TransactionStep<*>)
    }

    override fun execute(transactionStep: TransactionStep<*>) {
        val signedDataContext = (transactionStep.data as OfflineDataAuthenticationData)
            .iccDataConfig.value as SignedDataContext

        // Shared by every check: flags the verification results, then ends the step.
        val end: (SignedDataContext) -> Unit = {
                transactionStep.processing.verificationResults.setThirdBit()
                transactionStep.finish()
            }

        ChainBuilder<SignedDataContext>().add(ConditionalAction(
            { context -> !(context.certificate.isEmpty() || context.certificate.size != context.getModulus().size) },
            { },
            end
        )).add(ResultDispatcher()
        ).add(ConditionalAction(
            { context ->  context.getProcessor().matches(context.getRecoveredCert()) },
            {},
            end
        )).add(ConditionalAction(
            { context -> context.getRecoveredCert().layout.bodyLength in context.getRecoveredCert().layout.counter },
            { },
            end
        )).add(ConditionalAction(
            { context -> context.getRecoveredData().versionBytes.contentEquals(context.hash) },
            { },
            end
        )).add(ConditionalAction(
            { context ->  context.hashLazy.contentEquals(context.getRecoveredCert().footer) },
            { },
            end
        )).add(ConditionalAction(
            { context -> context.concatHashLazy.contentEquals(context.getRecoveredCert().layout.signatureBytes)},
            { },
            end
        )).add {  context ->

            transactionStep.processing.getTlv(Tag.APPLICATION_CRYPTOGRAM.tag)?.apply {
                // The cryptogram is overwritten only if that TLV already exists.
                content = context.getRecoveredCert().layout.randomBytes
            }

            (transactionStep.data as OfflineDataAuthenticationData).apply {
                placeholder = context.getRecoveredData().optionalBytes
            }

            transactionStep.retry()
        }.build()
        .dispatch(signedDataContext)
    }

    /**
     * Forwards the context to the next link unchanged.
     */
    class ResultDispatcher : Dispatcher<SignedDataContext> {
        override fun dispatch(event: FlowEvent<SignedDataContext>, data: SignedDataContext) {
            event.proceed(data as SignedDataContext)
        }
    }
}
