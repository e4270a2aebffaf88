package com.talrolio.mpos.sdk.core.initialization

/**
 * A part of the SDK that DiscoverMPos.init sets up, such as the card reader module.
 */
interface MPosModule {
    fun init()
}
