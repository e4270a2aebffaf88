package com.talrolio.mpos.sdk.card

import com.talrolio.mpos.sdk.card.apdu.response.ApduResponse
import com.talrolio.mpos.sdk.card.apdu.select.ppse.SelectResponse
import com.talrolio.mpos.sdk.card.connectors.CardConnector
import com.talrolio.mpos.sdk.cardreader.kernel.KernelTransaction
import com.talrolio.mpos.sdk.core.extensions.hexToByteArray

/**
 * The card commands of entry point processing, sent through the card's connector.
 */
class CardService(private val connector: CardConnector) {
    /** SELECT of the payment system environment by its name; the FCI's directory entries parsed. */
    fun selectPpse(name: String): SelectResponse {
        val response = ApduResponse(select(name.toByteArray()))
        val fciTemplate = if (response.isSuccessful) KernelTransaction.ppseFciTemplate(KernelTransaction.directoryEntries(response.data)) else null
        return SelectResponse(fciTemplate, card = response)
    }

    /** SELECT of an application by its ADF name (hex); the card's answer is the response's card. */
    fun selectApplication(adfName: String): SelectResponse = SelectResponse(null, card = ApduResponse(select(adfName.hexToByteArray())))

    /** READ RECORD of the record number in the file P2 names (SFI shifted, with the record-number flag). */
    fun readRecord(record: Int, referenceControl: Int): ApduResponse =
        ApduResponse(connector.transceive(byteArrayOf(0x00, 0xB2.toByte(), record.toByte(), referenceControl.toByte(), 0x00)))

    /** GET DATA of one primitive data object of the card (its tag, hex). */
    fun getData(tag: String): ApduResponse {
        val tagBytes = tag.padStart(4, '0').hexToByteArray()
        return ApduResponse(connector.transceive(byteArrayOf(0x80.toByte(), 0xCA.toByte(), tagBytes[0], tagBytes[1], 0x00)))
    }

    private fun select(name: ByteArray): ByteArray =
        connector.transceive(byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, name.size.toByte()) + name + 0x00)
}
