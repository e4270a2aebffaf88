package com.talrolio.mpos.sdk.transaction.processing

import com.talrolio.mpos.sdk.card.apdu.command.ApduCommand
import com.talrolio.mpos.sdk.card.apdu.response.ApduResponse
import com.talrolio.mpos.sdk.cardreader.entrypoint.model.Candidate
import com.talrolio.mpos.sdk.cardreader.entrypoint.model.CandidateList
import com.talrolio.mpos.sdk.cardreader.kernel.flow.cardinfo.model.CardIdInfo
import com.talrolio.mpos.sdk.cardreader.kernel.flow.filelocator.ApplicationFileLocator
import com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.container.ContainerData
import com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.container.ContainerIds
import com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.storage.ContainerContentBuilder
import com.talrolio.mpos.sdk.core.emv.tlv.Tag
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.core.extensions.hexToByteArray
import com.talrolio.mpos.sdk.core.extensions.toHexString
import com.talrolio.mpos.sdk.data.readdatarecord.DataStorage
import com.talrolio.mpos.sdk.transaction.processing.record.ProcessingRecordStore
import com.talrolio.mpos.sdk.transaction.processing.cryptogram.CryptogramInfo
import com.talrolio.mpos.sdk.transaction.processing.verification.VerificationResults

/**
 * What the kernel holds of the card during a transaction: the selected application, the records
 * read (by AFL entry) and the data objects they and the checked responses gave, the terminal
 * verification results, the command whose response is being checked and what combined data
 * authentication signs over.
 */
class ProcessingData {
    val tlvs: MutableList<Tlv> = mutableListOf()

    val verificationResults = VerificationResults()

    val cryptogramInfo = CryptogramInfo()

    @JvmField
    var processedCommand: ApduCommand? = null

    internal var selectedApplication: Candidate? = null

    /** Entry point pre-processing: the combinations for the transaction and their indicators. */
    var processingOutcome: ProcessingContext? = null

    /** Combination selection: the candidates to try. */
    @JvmField
    internal var candidates: CandidateList? = null

    /** The selected application's answer to SELECT (its FCI). */
    var selectedCard: ApduResponse? = null

    val applicationFileLocators: MutableList<ApplicationFileLocator> = mutableListOf()

    /** The terminal's unpredictable number (9F37) sent to the card. */
    var unpredictableNumber: ByteArray = byteArrayOf()

    /** The PDOL and CDOL1 data sent to the card, which a CDA signature covers. */
    var signedCommandData: ByteArray = byteArrayOf()

    var cdaRequested = false

    /** A card ID record was read from the card's data storage, to match the signed card ID. */
    @JvmField
    var hasCardId = false

    var cardIdRecord: CardIdInfo? = null

    var cardIdInfo: CardIdInfo? = null

    /** The card ID given in the card's data is still to be checked. */
    @JvmField
    var pendingCheck = false

    /** D-PAS data storage runs for the transaction (the selected application supports it) until one of its steps fails. */
    @JvmField
    var dataStorageEnabled = false

    /** The card's data storage directory, as read from the card. */
    var containerData: ContainerData? = null

    /** The data containers read from the card. */
    internal val containerContents = ContainerContentBuilder()

    /** The application's answer to the data storage request. */
    @JvmField
    var dataStorage: DataStorage? = null

    /** The data objects the kernel sends the card (tag, value), and the value a data storage answer gave each. */
    val recordStore = ProcessingRecordStore(null)

    /** The data containers the reader reads: the selected combination's data container read list. */
    val supportedContainerIds: ContainerIds
        get() = ContainerIds(selectedApplication?.dataContainerReadList.orEmpty().map { ContainerIds.ContainerEntry(it) })

    /** The static data authentication tag list (9F4A) of the card. */
    val sdaTagList: Tlv?
        get() = getTlv("9F4A")

    /** The first data object with the tag, or null. */
    fun getTlv(tag: String): Tlv? = tlvs.firstOrNull { it.tag == tag }

    /** Card data missing or not in its format: ICC data missing (TVR byte 1, b6). */
    fun updateTvr() {
        verificationResults.setSixthBit()
    }

    /** The PAN (5A, else the digits of track 2 before the separator), padded with F to whole bytes. */
    fun pan(): ByteArray {
        getTlv("5A")?.content?.let { return it }
        val digits = getTlv(Tag.TRACK_2_EQUIVALENT_DATA.tag)?.content?.toHexString()?.substringBefore('D') ?: ""
        return (if (digits.length % 2 == 0) digits else digits + "F").hexToByteArray()
    }
}
