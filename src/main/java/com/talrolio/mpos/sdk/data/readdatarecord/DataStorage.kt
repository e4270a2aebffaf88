package com.talrolio.mpos.sdk.data.readdatarecord

import com.talrolio.mpos.sdk.data.WriteDataStorageTemplate
import com.talrolio.mpos.sdk.data.external.readdatarecord.PdolUpdate

/**
 * The application's answer to a data storage request as the kernel keeps it: the values it gives
 * for the data objects the kernel sends the card, and the data storage updated template.
 */
class DataStorage(@JvmField val pdolUpdate: PdolUpdate, val updatedTemplate: WriteDataStorageTemplate)
