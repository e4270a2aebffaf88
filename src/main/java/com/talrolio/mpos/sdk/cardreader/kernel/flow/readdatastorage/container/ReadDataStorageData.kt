/*
 * Pairs the supported container IDs with a PdolUpdate as one immutable value.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.container

import com.talrolio.mpos.sdk.data.external.readdatarecord.PdolUpdate

data class ReadDataStorageData(
        val supportedContainerIds: ContainerIds,
        val pdolUpdate: PdolUpdate)
