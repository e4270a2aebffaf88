/*
 * Holds a container ID and its content. toByteArray returns the content array itself rather than a
 * copy, so clear() also zeroes what earlier callers received. As a data class, equality compares
 * the arrays by reference.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.storage

import com.talrolio.mpos.sdk.core.emv.ClearableEmvData
import com.talrolio.mpos.sdk.core.extensions.tlv.clear

data class ContainerContent internal constructor(val containerId: ByteArray, val content: ByteArray) : ClearableEmvData {
    private constructor() : this(ByteArray(0), ByteArray(0))

    override fun clear() {
        containerId.clear()
        content.clear()
    }

    override fun toByteArray(): ByteArray = content
}
