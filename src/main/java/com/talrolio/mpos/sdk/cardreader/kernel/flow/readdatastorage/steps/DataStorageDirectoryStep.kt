/*
 * Fetches the data storage directory with GET DATA and picks its TLV out of the response. If the
 * validator accepts that content, it stores it as new container data with an empty second array
 * and retries the step. An unsuccessful response, a missing tag or a rejected directory fails the
 * step.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.steps

import com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.container.ContainerData
import com.talrolio.mpos.sdk.core.data.SafeIndexBasedExtractor
import com.talrolio.mpos.sdk.core.emv.Validator
import com.talrolio.mpos.sdk.core.emv.tlv.Tag
import com.talrolio.mpos.sdk.core.extensions.tlv.split
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep

class DataStorageDirectoryStep(val validator: Validator<ByteArray>) : DataStorageStep {

    override fun execute(step: TransactionStep<*>) {
        step.attempt({
            step.cardConnection.getData(Tag.DATA_STORAGE_DIRECTORY.tag)
        }, {
            if (it.isSuccessful) {
                val response = it.data
                // Takes the first TLV carrying the directory tag, so a repeated tag later in the
                // response is ignored.
                val dataStorageDirectoryTag = response.split()
                    .find { Tag.DATA_STORAGE_DIRECTORY.tag == it.tag }
                val dataStorageDirectory = dataStorageDirectoryTag?.content
                if (dataStorageDirectory!=null && validator.isValid(dataStorageDirectory)) {
                    with(step.processing) {
                        // Keeps the raw directory bytes, read in whole records.
                        containerData = ContainerData(
                                dataStorageDirectory,
                                ByteArray(0), SafeIndexBasedExtractor())
                    }
                    step.retry()
                } else fail(step)
            } else {
                fail(step)
            }
        })
    }
}
