package com.talrolio.mpos.sdk.data.external.readdatarecord

import com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.storage.ContainerContent
import com.talrolio.mpos.sdk.data.WriteDataStorageTemplate
import com.talrolio.mpos.sdk.data.readdatarecord.DataStorage

/**
 * A request to the application for the card's data storage (D-PAS data storage): the card's data
 * storage directory as read from the card, the data containers read from it, and the data objects
 * the kernel sends the card, whose values the application may update.
 */
class DataStorageRequest @JvmOverloads constructor(
    val dataStorageDirectory: ByteArray,
    val dataContainersRecords: List<ContainerContent> = emptyList(),
    val pdolUpdate: PdolUpdate = PdolUpdate(emptyList())
)

/**
 * The application's answer to a data storage request: the data storage updated template to write
 * back to the card (empty when nothing is to be written) and the request's data objects with the
 * values it updated.
 */
class DataStorageResponse @JvmOverloads constructor(
    val dataStorageUpdatedTemplate: ByteArray,
    val pdolUpdate: PdolUpdate = PdolUpdate(emptyList())
) {
    /** The template is empty or made of whole data objects. */
    fun isValid(): Boolean = dataStorageUpdatedTemplate.isEmpty() || WriteDataStorageTemplate(dataStorageUpdatedTemplate.copyOf()).valid

    fun toDataStorage(): DataStorage = DataStorage(pdolUpdate, WriteDataStorageTemplate(dataStorageUpdatedTemplate.copyOf()))
}
