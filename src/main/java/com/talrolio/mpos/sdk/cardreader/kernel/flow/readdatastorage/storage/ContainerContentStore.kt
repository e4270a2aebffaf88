package com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.storage

/**
 * Collects the data container contents read from the card.
 */
internal interface ContainerContentStore {
    val contents: List<ContainerContent>

    fun addContent(content: ContainerContent)
}
