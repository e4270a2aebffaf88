/*
 * Runs static data authentication on an SdaVerifier taken from the step's offline data
 * authentication data, by pushing it through a fixed chain built with ChainBuilder. The chain
 * recovers the certificate, runs several SdaVerifier checks, joins the signed data and AIP from
 * the processing data into a shared ByteHolder, and verifies the hash against those bytes. Each
 * ConditionalAction picks between a branch that only reads a field and a branch that calls the
 * shared finalizeOutcome action. If the chain reaches its last action, hashInput is stored as
 * iccPublicKey and the step is retried. The order of the added steps is fixed, because later steps
 * read what earlier ones produce.
 */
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

    /**
     * Builds a new chain on every call and dispatches it at once, so no chain or ByteHolder state
     * is kept between transactions.
     */
    override fun execute(step: TransactionStep<*>) {
        // Both casts throw ClassCastException unless step.data is OfflineDataAuthenticationData
        // and its issuerKeyConfig value is an SdaVerifier.
        val pinModulus = (step.data as OfflineDataAuthenticationData).issuerKeyConfig.value as SdaVerifier
        // This one instance is shared by every alternative branch and by ParseAndVerifyStep, so
        // all of those paths leave the step in the same way.
        val finalizeOutcome = object : (SdaVerifier) -> Unit {
            override fun invoke(p1: SdaVerifier) {
                // The third bit of verificationResults is set before finish(), so the bit is
                // already present when the step completes.
                step.processing.verificationResults.setThirdBit()
                step.finish()
            }
        }
        // Written only by ParseAndVerifyStep and read only by CheckSignatureStep, which is added
        // after it, so the hash is checked over the bytes built in that same run.
        val iccModulus = ByteHolder()
        // Steps run in the order they are added. StoreResultStep comes before every step that
        // reads recovered fields, and CompleteStep comes before CheckSignatureStep and the final
        // action.
        ChainBuilder<SdaVerifier>()

            .add(
                ConditionalAction(
                    ReadFieldG,
                    EmptyResultStep(this@OnlineFlowHandler),
                    VerifyFieldAStep(
                        this@OnlineFlowHandler,
                        finalizeOutcome
                    )
                )
            )
            .add(StoreResultStep(this@OnlineFlowHandler))
            .add(
                ConditionalAction(
                    ReadFieldE,
                    LogFieldsAStep(this@OnlineFlowHandler),
                    finalizeOutcome
                )
            )
            .add(ParseAndVerifyStep(this@OnlineFlowHandler, step.processing, finalizeOutcome, iccModulus))
            .add(CompleteStep(this))
            .add(
                ConditionalAction(
                    CheckSignatureStep(this@OnlineFlowHandler, iccModulus),
                    ReadFieldLStep(this@OnlineFlowHandler),
                    VerifyFieldLStep(
                        this@OnlineFlowHandler,
                        finalizeOutcome
                    )
                )
            )
            .add(
                ConditionalAction(
                    ReadFieldC,
                    LogFieldCStep(this@OnlineFlowHandler),
                    VerifyFieldCStep(
                        this@OnlineFlowHandler,
                        finalizeOutcome
                    )
                )
            )
            .add(
                ConditionalAction(
                    ReadFieldH,
                    LogFieldDStep(this@OnlineFlowHandler),
                    VerifyFieldDStep(
                        this@OnlineFlowHandler,
                        finalizeOutcome
                    )
                )
            )
            .add(
                ConditionalAction(
                    ReadFieldI,
                    LogFieldGStep(this@OnlineFlowHandler),
                    VerifyFieldGStep(
                        this@OnlineFlowHandler,
                        finalizeOutcome
                    )
                )
            )


            .add(object : (SdaVerifier) -> Unit {
                // Runs only after every earlier step has let the chain go on. It copies hashInput,
                // which CompleteStep prepared through buildHashInput, into iccPublicKey.
                override fun invoke(p1: SdaVerifier) {
                    (step.data as OfflineDataAuthenticationData).iccPublicKey =
                        p1.hashInput
                    val modulus = p1.recovered.publicKeyDigits

                    val iccPublicKey = (step.data as OfflineDataAuthenticationData).iccPublicKey
                    // This path ends with retry() rather than finish() and does not set the
                    // verificationResults bit.
                    step.retry()
                }

            })
            .build()
            .dispatch(pinModulus)
    }

    /**
     * These singleton predicates each forward to one SdaVerifier query and are the conditions of
     * the ConditionalActions in execute. This one pairs with the issuerIdentifier branches.
     */
    private object ReadFieldC : (SdaVerifier) -> Boolean {
        override fun invoke(input: SdaVerifier): Boolean {
            return input.hasCertificate()
        }
    }

    /**
     * Guards the branch whose alternative is finalizeOutcome itself, with no wrapper step.
     */
    private object ReadFieldE : (SdaVerifier) -> Boolean {
        override fun invoke(input: SdaVerifier): Boolean {
            return input.isValid()
        }
    }

    /**
     * This is the first check in the chain, and it runs before StoreResultStep calls
     * recoverCertificate.
     */
    private object ReadFieldG : (SdaVerifier) -> Boolean {
        override fun invoke(input: SdaVerifier): Boolean {
            return input.matchesRid()
        }
    }

    /**
     * Pairs with the expirationDate branches.
     */
    private object ReadFieldH : (SdaVerifier) -> Boolean {
        override fun invoke(input: SdaVerifier): Boolean {
            return input.isExpiryValid()
        }
    }

    /**
     * Pairs with the publicKeyAlgorithmIndicator branches.
     */
    private object ReadFieldI : (SdaVerifier) -> Boolean {
        override fun invoke(input: SdaVerifier): Boolean {
            return input.isCompliant()
        }
    }

    /**
     * Reads issuerIdentifier and changes no state, so this branch leaves the step untouched.
     */
    private class LogFieldCStep(private val outer: OnlineFlowHandler) : (SdaVerifier) -> Unit {

        override fun invoke(input: SdaVerifier) {
            val modulus = input.recovered.issuerIdentifier
        }
    }

    /**
     * The issuerIdentifier alternative, which ends by calling the shared onFailure action.
     */
    private class VerifyFieldCStep(
        private val outer: OnlineFlowHandler,
        private val onFailure: (SdaVerifier) -> Unit
    ) : (SdaVerifier) -> Unit {

        override fun invoke(input: SdaVerifier) {

            val i = input
            val modulus = i.recovered.issuerIdentifier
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
            val indicator = input.recovered.publicKeyAlgorithmIndicator
        }
    }

    private class VerifyFieldGStep(
        private val outer: OnlineFlowHandler,
        private val onFailure: (SdaVerifier) -> Unit
    ) : (SdaVerifier) -> Unit {

        override fun invoke(input: SdaVerifier) {

            val i: SdaVerifier = input
            val xx = i.recovered.publicKeyAlgorithmIndicator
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

    /**
     * Serves as a predicate, so its Boolean result picks between ReadFieldLStep and
     * VerifyFieldLStep.
     */
    private class CheckSignatureStep(
        private val outer: OnlineFlowHandler,
        private val bytesForVerify: ByteHolder
    ) : (SdaVerifier) -> Boolean {
        override fun invoke(input: SdaVerifier): Boolean {

            val i = input

            // The bytes come from ParseAndVerifyStep. When that step takes its early exit, it does
            // not call proceed and never assigns the holder.
            val success = i.verifyHash(bytesForVerify.bytes)
            val result = i.getRecoveredFields()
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

        /**
         * As a Dispatcher, this step must call event.proceed for the chain to continue. Both of
         * its exits are explicit.
         */
        override fun dispatch(event: FlowEvent<SdaVerifier>, input: SdaVerifier) {
            val authenticationInput = SdaData(processingData)
            // All three conditions must hold for the early exit. For example, with non-empty
            // signedData, no sdaTlv and no AIP, it falls through to the concatenation.
            if (authenticationInput.signedData.isNotEmpty() &&
                authenticationInput.sdaTlv != null &&
                authenticationInput.aipValue == null
            ) {
                onFailure.invoke(input)
                return
            }
            // The AIP bytes, when present, are appended after signedData. For example, 20 bytes of
            // signed data and a 2-byte AIP give 22 bytes, and a null AIP leaves the 20 bytes
            // unchanged.
            bytesForVerify.bytes =
                authenticationInput.signedData + (authenticationInput.aipValue ?: ByteArray(0))
            authenticationInput.aipValue
            authenticationInput.signedData
            val joined = bytesForVerify.bytes
            event.proceed(input)
        }
    }

    /**
     * Prepares the hash input from the verifier before CheckSignatureStep runs and before the
     * final action reads hashInput.
     */
    private class CompleteStep(private val outer: OnlineFlowHandler) : Dispatcher<SdaVerifier> {

        override fun dispatch(event: FlowEvent<SdaVerifier>, input: SdaVerifier) {
            val result = input
            val modulus = result.recovered.publicKeyDigits
            val hashInput = result.buildHashInput()

            event.proceed(result)
        }
    }

    /**
     * Calls recoverCertificate once and then lets the chain go on. Later branches read fields from
     * the recovered result.
     */
    private class StoreResultStep(private val outer: OnlineFlowHandler) : Dispatcher<SdaVerifier> {

        override fun dispatch(event: FlowEvent<SdaVerifier>, input: SdaVerifier) {
            val i = input

            val certificate = i.certificate

            i.recoverCertificate()
            event.proceed(i)
        }
    }

    /**
     * The branch taken by the ReadFieldG condition that neither touches the verifier nor ends the
     * step.
     */
    private class EmptyResultStep(private val outer: OnlineFlowHandler) : (SdaVerifier) -> Unit {

        override fun invoke(input: SdaVerifier) {}
    }

    /**
     * Reads the raw certificate, then hands the verifier to onFailure, which sets the
     * verificationResults bit and finishes the step.
     */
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

    /**
     * Reads the computed hash and the recovered hash result without comparing them. The comparison
     * itself is done by verifyHash in CheckSignatureStep.
     */
    private class ReadFieldLStep(private val outer: OnlineFlowHandler) : (SdaVerifier) -> Unit {

        override fun invoke(input: SdaVerifier) {
            val i = input
            val tmp = i.computedHash
            val x = i.recovered.hashResult
        }
    }

    /**
     * The alternative to ReadFieldLStep for the CheckSignatureStep predicate, ending through
     * onFailure.
     */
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
