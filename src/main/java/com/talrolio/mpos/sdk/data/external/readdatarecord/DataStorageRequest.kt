package com.talrolio.mpos.sdk.data.external.readdatarecord

/**
 * A request to the application for the card's data storage (D-PAS data storage): the card's data
 * storage directory as read from the card.
 */
class DataStorageRequest(val dataStorageDirectory: ByteArray)

/**
 * The application's answer to a data storage request: the data storage updated template to write
 * back to the card (empty when nothing is to be written).
 */
class DataStorageResponse(val dataStorageUpdatedTemplate: ByteArray)
