/*
 * Reads each data container whose header matches a supported container id and stores every
 * successful read as container content. It needs container data from an earlier step and the card
 * id info. With no records it retries and reads nothing. A failed card read throws
 * DataStorageException out of the attempted block, and the other two callbacks either retry or
 * fail the step.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.steps

import com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.errors.DataStorageException
import com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.container.ReadDataStorageData
import com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.storage.ContainerContent
import com.talrolio.mpos.sdk.core.extensions.toHexString
import com.talrolio.mpos.sdk.core.extensions.toUnsignedInt
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep

class ContainerCheckStep : DataStorageStep {

    override fun execute(step: TransactionStep<*>) {
        // Throws if the directory step has not yet stored container data.
        val dataStorage = step.processing.containerData!!
        val readStorageData = dataStorage.records
        readStorageData.size
        val supportedDatastorageIds = (step.data as ReadDataStorageData).supportedContainerIds
        if (readStorageData.isEmpty()) {
            step.retry()
            return
        }
        val sfi = step.processing.cardIdInfo!!.sfi
        step.attempt({
            val dataStorageRecords = step.processing.containerData!!.records
            for (datastorageRecord in dataStorageRecords) {
                val containerIds = (step.data as ReadDataStorageData).supportedContainerIds
                // Compares by byte content, because == on arrays would compare references.
                val contains = containerIds.records.any { entry ->
                    entry.data.contentEquals(datastorageRecord.headerBytes)
                }
                datastorageRecord.headerBytes
                if (contains) {
                    val containerSfi =
                        datastorageRecord.headerByte.toUnsignedInt()
                    // SFI in the upper five bits, low bits set to 100
                    val record = (sfi shl 3) + 4
                    // With a card sfi of 2, the record is 2 shl 3 = 16 plus 4, so 20. The
                    // container's header byte, read unsigned, supplies the first argument.
                    val response = step.cardConnection.readRecord(containerSfi, record)
                    // A failed read stops the loop at this container, and contents added for
                    // earlier containers stay stored.
                    if (response.isSuccessful) {
                        val content =
                            ContainerContent(
                                datastorageRecord.headerBytes,
                                response.data
                            )
                        step.processing.containerContents.addContent(content)
                    } else {
                        throw DataStorageException(
                            "Failed to retrieve Data container " +
                                    "ContainerId:" +
                                    datastorageRecord.headerBytes.toHexString() +
                                    " SFI: " + sfi
                        )
                    }
                }
            }
        }, {
            step.retry()
        }, {
            fail(step)
        })
    }
}
