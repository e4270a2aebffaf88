/*
 * Base for kernel processing steps: subclasses implement process and supply the status and APDU
 * builder. applyTlv stores the override TLV. When extended logging is enabled, it either sends the
 * command directly or records transaction data. It then hands buildApdu to runCommand, whose
 * result callback keeps the active command and retries, while the other callback aborts.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.processing

import com.talrolio.mpos.sdk.card.apdu.command.ApduCommand
import com.talrolio.mpos.sdk.cardreader.kernel.flow.request.TransactionConfig
import com.talrolio.mpos.sdk.core.emv.tlv.Tag
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.data.TransactionData
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep

internal abstract class ProcessingStep(
        val transactionContext: TransactionStep<TransactionConfig>
) {
    private var overrideTlv: Tlv? = null

    fun execute() {
        process()
    }

    abstract fun process()

    fun getDataBytes() = transactionContext.getProcessingData().getDataTlv().toByteArray()

    /**
     * This is an empty array when no override is set, so the command is only the command-template
     * TLV.
     */
    fun getOverrideBytes(): ByteArray = overrideTlv?.toByteArray() ?: byteArrayOf()

    fun applyTlv(tlv: Tlv? = null) {
        overrideTlv = tlv
        val data = transactionContext.getProcessingData()
        // When extended logging is off, neither branch runs, and only the final dispatch of
        // buildApdu happens.
        if (data.extendedLoggingEnabled) {
            // With sendDirectly, the command is built from the current data and override TLV and
            // sent, and the early return skips buildApdu.
            if (data.sendDirectly) {
                val stateView = transactionContext.getStateView()
                dispatch {
                    transactionContext.getCardConnection().sendCommand(
                            getStatus(), Tlv(Tag.COMMAND_TEMPLATE.tag, getDataBytes()).toByteArray() +
                            getOverrideBytes())
                }
                return
            } else {
                val data = transactionContext.getProcessingData()
                val stateView = transactionContext.getStateView()
                // The card-identity and extra-TLV bytes are copied with copyOf, so later changes
                // to the source arrays don't reach the recorded transaction data.
                stateView.update(TransactionData.TransactionDataBuilder(data.getDataTlv(), getStatus()).apply {
                    aid = data.selection.candidate?.aid
                    cardIdInfoTlv.content = data.cardIdInfo?.let { it.toByteArray().copyOf() }
                    extraTlv.content = data.cardTlv?.let { it.content?.copyOf() }
                    overrideTlv = this@ProcessingStep.overrideTlv?.copy()
                }.build())
            }
        }

        dispatch {
            buildApdu()
        }
    }

    abstract fun getStatus(): Int

    abstract fun buildApdu(): ApduCommand

    private fun dispatch(sender: () -> ApduCommand) {
        transactionContext.runCommand(sender, {
            // A null result, or one marked execution-failed, leaves no active command; only a
            // successful result is kept.
            transactionContext.getProcessingData().activeCommand = when (it) {
                null -> null
                else -> when (it.isExecutionFailed) {
                    true -> null
                    else -> it
                }
            }
            // Retry follows every result, failed or not; only the third callback aborts.
            transactionContext.retry()
        }, {
            transactionContext.abort()
        })
    }
}
