/*
 * Keeps ContainerContent items in the order they were added. Each toByteArray call builds a new
 * ByteArrayBuilder and appends every content array in that order, so the result is their plain
 * concatenation with no separators.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.storage

import com.talrolio.mpos.sdk.core.emv.EmvData
import com.talrolio.mpos.sdk.core.extensions.tlv.ByteArrayBuilder
import com.talrolio.mpos.sdk.core.extensions.unsafeLazy

/**
 * Stores data container contents and concatenates them into a single byte array.
 */
internal class ContainerContentBuilder : ContainerContentStore, EmvData {

    private val lazyBuilder by unsafeLazy {
        ByteArrayBuilder()
    }

    private val contentList = mutableListOf<ContainerContent>()

    override fun addContent(content: ContainerContent) {
        contentList.add(content)
    }

    override fun toByteArray(): ByteArray {
        val builder = ByteArrayBuilder()
        contentList.forEach { builder.append(it.content) }
        return builder.build()
    }

    /**
     * Each read returns a new list, so callers cannot add to or remove from the stored items.
     */
    override val contents: List<ContainerContent>
        get() = ArrayList(contentList)
}
