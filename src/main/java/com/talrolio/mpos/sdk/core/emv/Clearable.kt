package com.talrolio.mpos.sdk.core.emv

/**
 * Card data that can wipe itself once it is no longer needed.
 */
interface Clearable {
    fun clear()
}
