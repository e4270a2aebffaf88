/*
 * Reads the processing data for a signed dynamic application data tag. When the tag is found, it
 * builds a five-step chain, turns it into a flow with a lambda that retries the current step, and
 * starts that flow with an offline data authentication data builder. When the tag is missing, it
 * retries the current step at once.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.sda

import com.talrolio.mpos.sdk.cardreader.kernel.flow.oda.OfflineDataAuthenticationDataBuilder
import com.talrolio.mpos.sdk.cardreader.kernel.flow.verification.CardIdHandler
import com.talrolio.mpos.sdk.cardreader.kernel.flow.verification.PublicKeyVerifier
import com.talrolio.mpos.sdk.cardreader.kernel.flow.sda.verify.OnlineFlowHandler
import com.talrolio.mpos.sdk.cardreader.kernel.flow.exchange.ApduExchangeFlow
import com.talrolio.mpos.sdk.cardreader.kernel.flow.sda2.SignedDataStep
import com.talrolio.mpos.sdk.core.emv.tlv.Tag
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.chain.FlowEvent
import com.talrolio.mpos.sdk.flow.factory.FlowFactory
import com.talrolio.mpos.sdk.transaction.flow.FlowStep
import com.talrolio.mpos.sdk.transaction.flow.StepChainBuilder
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep

class SdaProcessor : FlowStep {
    override fun dispatch(next: FlowEvent<Any?>, data: Any?) {
        // The payload is cast without a check, so anything other than a TransactionStep throws
        // ClassCastException.
        execute(data as TransactionStep<*>)
    }

    override fun execute(currentStep: TransactionStep<*>) {
        val sdaTlv: Tlv? = currentStep.processing.getTlv(Tag.SIGNED_DYNAMIC_APPLICATION_DATA.tag)
        sdaTlv?.content

        if (sdaTlv != null) {
            StepChainBuilder()
                .add(PublicKeyVerifier())
                .add(ApduExchangeFlow())
                .add(OnlineFlowHandler())
                .add(SignedDataStep())
                .add(CardIdHandler())
                .let { FlowFactory.create(it) { currentStep.retry() } }
                .run {
                    // The return inside run ends execute here, so the retry below runs only when
                    // the tag is absent.
                    currentStep.startFlow(OfflineDataAuthenticationDataBuilder(), this)
                    return
                }
        }

        currentStep.retry()
    }
}
