/*
 * Checks a card certificate against a CA public key during offline data authentication and passes
 * the result on to the transaction step. A verifier is taken from the step's data and run through
 * an ordered chain: certificate presence, recovery, validity, hash-input building, hash
 * comparison, RID match, expiry and compliance, and finally storing the key. Each check hands the
 * shared failVerification handler to its ConditionalAction as the alternative action. The chain's
 * stages all act on the same verifier, and the last stage writes to the step's data and calls
 * step.retry().
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.exchange

import com.talrolio.mpos.sdk.chain.ChainBuilder
import com.talrolio.mpos.sdk.chain.Dispatcher
import com.talrolio.mpos.sdk.chain.FlowEvent
import com.talrolio.mpos.sdk.cardreader.kernel.flow.conditional.ConditionalAction
import com.talrolio.mpos.sdk.cardreader.kernel.flow.oda.OfflineDataAuthenticationData
import com.talrolio.mpos.sdk.cardreader.kernel.flow.sda.verify.SdaVerifier
import com.talrolio.mpos.sdk.transaction.flow.FlowStep
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep

internal class ApduExchangeFlow : FlowStep {
    override fun dispatch(event: FlowEvent<Any?>, context: Any?) {
        // The cast throws ClassCastException if the context is not a TransactionStep, so this step
        // only works when the caller supplies one.
        execute(context as TransactionStep<*>)
    }

    /**
     * A new chain is built on every call, so no verifier state carries over between executions.
     */
    override fun execute(step: TransactionStep<*>) {
        // Marks the verification as failed and finishes the step
        val failVerification: (SdaVerifier) -> Unit = {
            step.processing.verificationResults.setThirdBit()
            step.processing
                .verificationResults
            step.finish()
        }

        // Runs last in the chain. It writes the verifier's hashInput into the step's
        // OfflineDataAuthenticationData as issuerPublicKey and then calls step.retry(). The
        // publicKeyData and hashInput locals are read but never used.
        val onVerified: (SdaVerifier) -> Unit = { verifier ->
            val publicKeyData = verifier.recovered.publicKeyDigits
            val hashInput = verifier.hashInput
            (step.data as OfflineDataAuthenticationData).issuerPublicKey = verifier.hashInput
            step.retry()
        }

        // Stage order matters: recovery feeds every later check, and the hash input is built
        // before the hash comparison reads computedHash.
        val caPublicKeyVerifier = ChainBuilder<SdaVerifier>()
            .add(
                ConditionalAction({ it.hasCertificate() },
                    {},
                    {
                        val certificate = it.certificate
                        // This is the alternative action of the presence check, so it sets the
                        // third bit of the verification results and finishes the step.
                        failVerification(it)
                    }
                ))
            .add(object : Dispatcher<SdaVerifier> {
                // Recovery must come before the validity check, because isValid and every later
                // check read recovered. The same verifier is forwarded as context.
                override fun dispatch(event: FlowEvent<SdaVerifier>, context: SdaVerifier) {
                    with(context as SdaVerifier) {
                        val certificate = certificate
                        recoverCertificate()
                        event.proceed(context)
                    }
                }
            })
            .add(ConditionalAction(
                { it.isValid() },
                { verifier ->
                    val header = verifier.recovered.header
                    val trailer = verifier.recovered.trailer
                    val format = verifier.recovered.format
                },
                failVerification
            ))
            .add(object : Dispatcher<SdaVerifier> {
                // Calls buildHashInput after the validity check and before the hash comparison,
                // then forwards the same verifier.
                override fun dispatch(event: FlowEvent<SdaVerifier>, context: SdaVerifier) {
                    with(context as SdaVerifier) {
                        val publicKeyData = recovered.publicKeyDigits
                        buildHashInput()
                        event.proceed(context)
                    }
                }
            })
            .add(ConditionalAction(
                { verifier ->
                    val hashMatches = verifier.verifyHash(byteArrayOf())
                    // copyOf(9) makes a nine-element copy of the recovered fields, truncating a
                    // longer array or padding a shorter one with default values. The copy is never
                    // used.
                    val recovered = verifier.getRecoveredFields().copyOf(9)
                    val computedHash = verifier.computedHash
                    // Only hashMatches decides the branch; the copied fields and computedHash have
                    // no effect on it.
                    hashMatches
                },
                {
                    val computedHash = it.computedHash
                    val hash = it.recovered.hashResult
                }, {
                    val computedHash = it.computedHash
                    val hash = it.recovered.hashResult
                    failVerification(it)
                }))
            .add(ConditionalAction(
                { it.matchesRid() },
                { it ->
                    val rid = it.recovered.issuerIdentifier
                },
                {
                    // A failed RID match finishes the step through failVerification.
                    val rid = it.recovered.issuerIdentifier
                    failVerification(it)
                }
            ))
            .add(ConditionalAction(
                { it.isExpiryValid() },
                { it ->
                    val expiryDate = it.recovered.expirationDate
                },
                {
                    // An expiry that fails isExpiryValid also ends the step through
                    // failVerification.
                    val expiryDate = it.recovered.expirationDate
                    failVerification(it)
                }
            ))
            .add(
                ConditionalAction(
                    { it.isCompliant() },
                    {
                        val algorithmIndicator = it.recovered.publicKeyAlgorithmIndicator
                    },
                    {
                        // A failed compliance check marks the third verification bit through
                        // failVerification, like every earlier failure branch.
                        val algorithmIndicator = it.recovered.publicKeyAlgorithmIndicator
                        failVerification(it)
                    }
                )
            )
            .add(onVerified)
            .build()

        // Both casts throw ClassCastException if the step data or the CA key config value is of
        // another type.
        val verifier =
            (step.data as OfflineDataAuthenticationData).caKeyConfig.value as SdaVerifier

        // The verifier from the CA key config is the chain's input and is forwarded unchanged from
        // stage to stage.
        caPublicKeyVerifier.dispatch(verifier)
    }

}
