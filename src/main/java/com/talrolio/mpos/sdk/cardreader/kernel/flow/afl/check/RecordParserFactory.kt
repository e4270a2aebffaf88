package com.talrolio.mpos.sdk.cardreader.kernel.flow.afl.check

import com.talrolio.mpos.sdk.card.apdu.validation.WordAlignedValidator
import com.talrolio.mpos.sdk.cardreader.kernel.KernelTransaction
import com.talrolio.mpos.sdk.cardreader.kernel.flow.cardinfo.model.CardIdInfo
import com.talrolio.mpos.sdk.cardreader.kernel.flow.filelocator.ApplicationFileLocator
import com.talrolio.mpos.sdk.cardreader.kernel.flow.filelocator.ReadRecordData
import com.talrolio.mpos.sdk.core.emv.tlv.Tag
import com.talrolio.mpos.sdk.core.extensions.tlv.split
import com.talrolio.mpos.sdk.transaction.flow.FlowStep
import com.talrolio.mpos.sdk.transaction.flow.TransactionOutcomeHelper
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep

/**
 * Reads the records the AFL entries name (EMV Book 3 10.2), each entry checked first (a whole
 * number of entries, KernelTransaction.isValidAflEntry): each record must be a record template (70)
 * and its data objects join the card's data the kernel holds; the D-PAS card ID (9F5E) is kept
 * with the SFI of the file it was read from, where the card's data containers are. A bad entry or
 * a refused record ends the application.
 */
class RecordParserFactory : FlowStep {
    override fun execute(step: TransactionStep<*>) {
        val data = step.data as ReadRecordData
        val afl = data.aflTlv
        if (afl != null && afl.content != null && !WordAlignedValidator().isValid(afl)) return TransactionOutcomeHelper.abort(step)
        for (entry in data.readRecordParameters) {
            if (!KernelTransaction.isValidAflEntry(entry)) return TransactionOutcomeHelper.abort(step)
            val locator = ApplicationFileLocator(entry)
            step.processing.applicationFileLocators.add(locator)
            for (record in entry.firstRecord..entry.lastRecord) {
                val response = step.cardConnection.readRecord(record, entry.referenceControl)
                val template = if (response.isSuccessful) {
                    response.data.split().singleOrNull { it.tag == Tag.READ_RECORD_RESPONSE_MESSAGE_TEMPLATE.tag }
                } else null
                if (template == null) return TransactionOutcomeHelper.abort(step)
                locator.records.add(response)
                for (tlv in KernelTransaction.flatten(template.content!!.split()).values) {
                    step.processing.tlvs.add(tlv)
                    if (tlv.tag == Tag.CARD_ID.tag) step.processing.cardIdInfo = CardIdInfo(tlv.content!!, entry.sfi)
                }
            }
        }
        step.retry()
    }
}
