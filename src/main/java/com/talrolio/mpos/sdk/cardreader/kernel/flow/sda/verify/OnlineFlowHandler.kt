package com.talrolio.mpos.sdk.cardreader.kernel.flow.sda.verify

import com.talrolio.mpos.sdk.cardreader.kernel.flow.conditional.ConditionalAction
import com.talrolio.mpos.sdk.cardreader.kernel.flow.oda.ByteHolder
import com.talrolio.mpos.sdk.cardreader.kernel.flow.oda.OfflineDataAuthenticationData
import com.talrolio.mpos.sdk.chain.ChainBuilder
import com.talrolio.mpos.sdk.chain.Dispatcher
import com.talrolio.mpos.sdk.chain.FlowEvent
import com.talrolio.mpos.sdk.transaction.flow.FlowStep
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep
import com.talrolio.mpos.sdk.transaction.processing.ProcessingData

class OnlineFlowHandler : FlowStep {

    override fun runFlow(step: TransactionStep) {
        // Fails with a cast exception unless step.data is OfflineDataAuthenticationData and its
        // issuerKeyConfig value is an SdaVerifier.
        val pinModulus = (step.data as OfflineDataAuthenticationData).issuerKeyConfig.value as SdaVerifier
        // Shared failure path: every onFalse branch ends here, committing the outcome and
        // finishing the step.
        val finalizeOutcome = object : (SdaVerifier) -> Unit {
            override fun invoke(p1: SdaVerifier) {
                step.processingData.outcome().commit()
                step.finish()
            }
        }
        // Shared between ParseAndVerifyStep, which fills it with the data to authenticate, and
        // CheckSignatureStep, which hashes it. The parse step must stay ahead of the signature
        // check in the chain.
        val iccModulus = ByteHolder()
        // Links run in this order: RID match, certificate recovery, validity, data assembly, hash
        // input, hash verification, certificate, expiry, algorithm compliance.
        ChainBuilder<SdaVerifier>()

            .add(
                ConditionalAction(
                    matcher = ReadFieldG,
                    onTrue = EmptyResultStep(this@OnlineFlowHandler),
                    onFalse = VerifyFieldAStep(
                        this@OnlineFlowHandler,
                        finalizeOutcome
                    )
                )
            )
            .add(StoreResultStep(this@OnlineFlowHandler))
            .add(
                ConditionalAction(
                    matcher = ReadFieldE,
                    onTrue = LogFieldsAStep(this@OnlineFlowHandler),
                    onFalse = finalizeOutcome
                )
            )
            .add(ParseAndVerifyStep(this@OnlineFlowHandler, step.processingData, finalizeOutcome, iccModulus))
            .add(CompleteStep(this))
            .add(
                ConditionalAction(
                    matcher = CheckSignatureStep(this@OnlineFlowHandler, iccModulus),
                    onTrue = ReadFieldLStep(this@OnlineFlowHandler),
                    onFalse = VerifyFieldLStep(
                        this@OnlineFlowHandler,
                        finalizeOutcome
                    )
                )
            )
            .add(
                ConditionalAction(
                    matcher = ReadFieldC,
                    onTrue = LogFieldCStep(this@OnlineFlowHandler),
                    onFalse = VerifyFieldCStep(
                        this@OnlineFlowHandler,
                        finalizeOutcome
                    )
                )
            )
            .add(
                ConditionalAction(
                    matcher = ReadFieldH,
                    onTrue = LogFieldDStep(this@OnlineFlowHandler),
                    onFalse = VerifyFieldDStep(
                        this@OnlineFlowHandler,
                        finalizeOutcome
                    )
                )
            )
            .add(
                ConditionalAction(
                    matcher = ReadFieldI,
                    onTrue = LogFieldGStep(this@OnlineFlowHandler),
                    onFalse = VerifyFieldGStep(
                        this@OnlineFlowHandler,
                        finalizeOutcome
                    )
                )
            )


            .add(object : (SdaVerifier) -> Unit {
                // Last link: copies hashInput into iccPublicKey on the step data, then hands
                // control back through step.retry() rather than step.finish().
                override fun invoke(p1: SdaVerifier) {
                    (step.data as OfflineDataAuthenticationData).iccPublicKey =
                        p1.hashInput
                    val modulus = p1.recovered.publicKey

                    val iccPublicKey = (step.data as OfflineDataAuthenticationData).iccPublicKey
                    step.retry()
                }

            })
            .build()
            .run(pinModulus)
    }

    private object ReadFieldC : (SdaVerifier) -> Boolean {
        override fun invoke(input: SdaVerifier): Boolean {
            return input.hasCertificate()
        }
    }

    private object ReadFieldE : (SdaVerifier) -> Boolean {
        override fun invoke(input: SdaVerifier): Boolean {
            return input.isValid()
        }
    }

    /**
     * RID check. A mismatch goes to VerifyFieldAStep and from there to the failure path.
     */
    private object ReadFieldG : (SdaVerifier) -> Boolean {
        override fun invoke(input: SdaVerifier): Boolean {
            return input.matchesRid()
        }
    }

    private object ReadFieldH : (SdaVerifier) -> Boolean {
        override fun invoke(input: SdaVerifier): Boolean {
            return input.isExpiryValid()
        }
    }

    private object ReadFieldI : (SdaVerifier) -> Boolean {
        override fun invoke(input: SdaVerifier): Boolean {
            return input.isCompliant()
        }
    }

    private class LogFieldCStep(private val outer: OnlineFlowHandler) : (SdaVerifier) -> Unit {

        override fun invoke(input: SdaVerifier) {
            val modulus = input.recovered.identifier
        }
    }

    private class VerifyFieldCStep(
        private val outer: OnlineFlowHandler,
        private val onFailure: (SdaVerifier) -> Unit
    ) : (SdaVerifier) -> Unit {

        /**
         * Reaching this step means hasCertificate returned false, and it always ends in onFailure.
         */
        override fun invoke(input: SdaVerifier) {

            val i = input
            val modulus = i.recovered.identifier
            return onFailure.invoke(i)
        }
    }

    private class LogFieldDStep(private val outer: OnlineFlowHandler) : (SdaVerifier) -> Unit {

        override fun invoke(input: SdaVerifier) {
            val expiration = input.recovered.expirationDate
        }
    }

    private class VerifyFieldDStep(
        private val outer: OnlineFlowHandler,
        private val onFailure: (SdaVerifier) -> Unit
    ) : (SdaVerifier) -> Unit {

        override fun invoke(input: SdaVerifier) {

            val i = input
            val xx = i.recovered.expirationDate
            return onFailure.invoke(i)
        }
    }

    private class LogFieldGStep(private val outer: OnlineFlowHandler) : (SdaVerifier) -> Unit {

        override fun invoke(input: SdaVerifier) {
            val indicator = input.recovered.algorithmIndicator
        }
    }

    private class VerifyFieldGStep(
        private val outer: OnlineFlowHandler,
        private val onFailure: (SdaVerifier) -> Unit
    ) : (SdaVerifier) -> Unit {

        override fun invoke(input: SdaVerifier) {

            val i: SdaVerifier = input
            val xx = i.recovered.algorithmIndicator
            return onFailure.invoke(i)
        }
    }

    private class LogFieldsAStep(private val outer: OnlineFlowHandler) : (SdaVerifier) -> Unit {

        override fun invoke(input: SdaVerifier) {

            val i = input

            val header = i.recovered.header
            val trailer = i.recovered.trailer
            val format = i.recovered.format
        }
    }

    private class CheckSignatureStep(
        private val outer: OnlineFlowHandler,
        private val bytesForVerify: ByteHolder
    ) : (SdaVerifier) -> Boolean {
        override fun invoke(input: SdaVerifier): Boolean {

            val i = input

            // The result of verifyHash over the assembled bytes picks between ReadFieldLStep and
            // the failure path.
            val success = i.verifyHash(bytesForVerify.bytes)
            val result = i.recoveredBytes
            result.copyOf(9)
            val verifiedBytes = bytesForVerify.bytes

            return success
        }
    }

    // Builds the data to authenticate; fails when a secondary source is set but yields no data
    private class ParseAndVerifyStep(
        private val outer: OnlineFlowHandler,
        private val processingData: ProcessingData,
        private val onFailure: (SdaVerifier) -> Unit,
        private val bytesForVerify: ByteHolder
    ) : Dispatcher<SdaVerifier> {

        override fun onStep(event: FlowEvent<SdaVerifier>, input: SdaVerifier) {
            // Fails only when primary data is present, a secondary source is set and that source
            // yields null. With empty primary data, a missing secondary result is accepted and
            // counted as empty.
            val authenticationInput = AuthenticationInput(processingData)
            if (authenticationInput.primaryData().isNotEmpty() &&
                authenticationInput.secondarySource != null &&
                authenticationInput.secondaryData() == null
            ) {
                // Returns without calling event.proceed, so no input is passed on from this step.
                onFailure.invoke(input)
                return
            }
            // Primary bytes come first, so 5 primary bytes and 3 secondary bytes give an 8-byte
            // input in that order.
            bytesForVerify.bytes =
                authenticationInput.primaryData() + (authenticationInput.secondaryData() ?: ByteArray(0))
            authenticationInput.secondaryData()
            authenticationInput.primaryData()
            val joined = bytesForVerify.bytes
            event.proceed(input)
        }
    }

    private class CompleteStep(private val outer: OnlineFlowHandler) : Dispatcher<SdaVerifier> {

        override fun onStep(event: FlowEvent<SdaVerifier>, input: SdaVerifier) {
            val result = input
            val modulus = result.recovered.publicKey
            val hashInput = result.buildHashInput()

            event.proceed(result)
        }
    }

    private class StoreResultStep(private val outer: OnlineFlowHandler) : Dispatcher<SdaVerifier> {

        override fun onStep(event: FlowEvent<SdaVerifier>, input: SdaVerifier) {
            val i = input

            val certificate = i.certificate

            // Recovery fills the recovered fields that the later validity, hash, certificate,
            // expiry and algorithm checks read, so this step has to come before them.
            i.recoverCertificate()
            event.proceed(i)
        }
    }

    /**
     * A matching RID needs no action here; only the mismatch branch has an effect.
     */
    private class EmptyResultStep(private val outer: OnlineFlowHandler) : (SdaVerifier) -> Unit {

        override fun invoke(input: SdaVerifier) {}
    }

    private class VerifyFieldAStep(
        private val outer: OnlineFlowHandler,
        private val onFailure: (SdaVerifier) -> Unit
    ) : (SdaVerifier) -> Unit {

        override fun invoke(input: SdaVerifier) {


            val i = input
            val xx: ByteArray = i.certificate

            return onFailure.invoke(i)
        }
    }

    private class ReadFieldLStep(private val outer: OnlineFlowHandler) : (SdaVerifier) -> Unit {

        override fun invoke(input: SdaVerifier) {
            val i = input
            val tmp = i.computedHash
            val x = i.recovered.hashResult
        }
    }

    private class VerifyFieldLStep(
        private val outer: OnlineFlowHandler,
        private val onFailure: (SdaVerifier) -> Unit
    ) : (SdaVerifier) -> Unit {

        override fun invoke(input: SdaVerifier) {
            val i = input
            val tmp = i.computedHash
            val computedHash = i.recovered.hashResult

            return onFailure.invoke(i)
        }
    }

}
