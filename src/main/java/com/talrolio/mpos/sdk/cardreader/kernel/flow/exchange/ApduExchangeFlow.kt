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
    override fun execute(event: FlowEvent, context: Any?) {
        // Any context that is not a TransactionStep throws a ClassCastException here.
        runFlow(context as TransactionStep)
    }

    override fun runFlow(step: TransactionStep) {
        // Marks the verification as failed and finishes the step
        val failVerification: (SdaVerifier) -> Unit = {
            step.terminalData().verificationResults().markSdaFailed()
            step.terminalData()
                .verificationResults()
            step.finish()
        }

        // Last link of the chain. It retries the step rather than finishing it, unlike
        // failVerification.
        val onVerified: (SdaVerifier) -> Unit = { verifier ->
            val publicKeyData = verifier.recoveredData.publicKeyData
            val hashInput = verifier.hashInput
            (step.authenticationData() as OfflineDataAuthenticationData).issuerPublicKey = verifier.hashInput
            step.retry()
        }

        // Checks run in this order: certificate present, recover it, validity, build hash input,
        // hash comparison, RID, expiry, compliance, then onVerified. Each check that fails calls
        // failVerification, so the SDA failure is recorded before the step finishes.
        val caPublicKeyVerifier = ChainBuilder()
            .addToChain(
                ConditionalAction(predicate = { it.hasCertificate() },
                    onMatch = {},
                    onMismatch = {
                        val certificate = it.certificate
                        failVerification(it)
                    }
                ))
            .addToChain(object : Dispatcher {
                // Recovery must come before the validity check, because isValid and every later
                // check read recoveredData. The same verifier is forwarded as context.
                override fun execute(event: FlowEvent, context: Any?) {
                    with(context as SdaVerifier) {
                        val certificate = certificate
                        recoverCertificate()
                        event.forward(context)
                    }
                }
            })
            .addToChain(ConditionalAction(
                predicate = { it.isValid() },
                onMatch = { verifier ->
                    val header = verifier.recoveredData.header
                    val trailer = verifier.recoveredData.trailer
                    val format = verifier.recoveredData.format
                },
                onMismatch = failVerification
            ))
            .addToChain(object : Dispatcher {
                // Builds the hash input after the validity check and before the hash comparison,
                // which reads computedHash.
                override fun execute(event: FlowEvent, context: Any?) {
                    with(context as SdaVerifier) {
                        val publicKeyData = recoveredData.publicKeyData
                        buildHashInput()
                        event.forward(context)
                    }
                }
            })
            .addToChain(ConditionalAction(
                predicate = { verifier ->
                    val hashMatches = verifier.verifyHash(byteArrayOf())
                    val recovered = verifier.recoveredFields.copyOf(9)
                    val computedHash = verifier.computedHash
                    hashMatches
                },
                onMatch = {
                    val computedHash = it.computedHash
                    val hash = it.recoveredData.hash
                }, onMismatch = {
                    val computedHash = it.computedHash
                    val hash = it.recoveredData.hash
                    failVerification(it)
                }))
            .addToChain(ConditionalAction(
                predicate = { it.matchesRid() },
                onMatch = { it ->
                    val rid = it.recoveredData.rid
                },
                onMismatch = {
                    val rid = it.recoveredData.rid
                    failVerification(it)
                }
            ))
            .addToChain(ConditionalAction(
                predicate = { it.isExpiryValid() },
                onMatch = { it ->
                    val expiryDate = it.recoveredData.expiryDate
                },
                onMismatch = {
                    val expiryDate = it.recoveredData.expiryDate
                    failVerification(it)
                }
            ))
            .addToChain(
                ConditionalAction(
                    predicate = { it.isCompliant() },
                    onMatch = {
                        val algorithmIndicator = it.recoveredData.algorithmIndicator
                    },
                    onMismatch = {
                        val algorithmIndicator = it.recoveredData.algorithmIndicator
                        failVerification(it)
                    }
                )
            )
            .addToChain(onVerified)
            .build()

        // authenticationData must be an OfflineDataAuthenticationData and caKeyConfig.value must
        // be an SdaVerifier, or a ClassCastException is thrown before any check runs.
        val verifier =
            (step.authenticationData() as OfflineDataAuthenticationData).caKeyConfig.value as SdaVerifier

        // Every Dispatcher in the chain casts its context back to SdaVerifier, so this verifier is
        // the only context they accept.
        caPublicKeyVerifier.dispatch(verifier)
    }

}
