// Stands in for a contactless EMV card presented to the phone's NFC reader (the device behind the
// kernel's CardConnector). It answers SELECT PPSE, SELECT AID, GET PROCESSING OPTIONS, READ RECORD,
// GET DATA and GENERATE AC from the applications it is given, and computes each application cryptogram over
// the data the terminal sends.
package card

import com.talrolio.mpos.sdk.card.connectors.CardConnector
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.core.extensions.hexToByteArray
import com.talrolio.mpos.sdk.core.extensions.tlv.split
import com.talrolio.mpos.sdk.core.extensions.toHexString
import java.math.BigInteger
import java.security.MessageDigest
import java.security.interfaces.RSAPrivateKey
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * One payment application on the card. records maps (SFI, record number) to the TLVs inside the
 * record template; approvesOffline says whether the card's risk management grants a TC when the
 * terminal asks for one (otherwise it declines with an AAC); refusesGpo answers GPO with 6985.
 * With an ICC private key the card signs its GENERATE AC response when the terminal asks for CDA.
 * dataObjects are the primitive data objects GET DATA gives (tag to value, e.g. D-PAS's data
 * storage directory 9F5B).
 */
class CardApplication(
    val aid: String,
    val label: String,
    val priority: Int?,
    val kernelId: String?,
    val pdol: ByteArray,
    val aip: ByteArray,
    val afl: ByteArray,
    val records: Map<Pair<Int, Int>, ByteArray>,
    val cryptogramKey: ByteArray,
    val approvesOffline: Boolean,
    val refusesGpo: Boolean = false,
    val iccPrivateKey: RSAPrivateKey? = null,
    val dataObjects: Map<String, ByteArray> = emptyMap()
)

class ContactlessCardStandIn(private val applications: List<CardApplication>) : CardConnector {
    private var selected: CardApplication? = null
    private var atc = 0
    private var pdolData = byteArrayOf()
    private var elapsedNanos = 0L

    /** The cryptogram of the last GENERATE AC. */
    var lastCryptogram: ByteArray? = null
        private set

    override val executionTime: Long
        get() = elapsedNanos / 1_000_000

    override fun transceive(command: ByteArray): ByteArray {
        val start = System.nanoTime()
        try {
            return answer(command)
        } finally {
            elapsedNanos += System.nanoTime() - start
        }
    }

    private fun answer(command: ByteArray): ByteArray {
        val ins = command[1].toInt() and 0xFF
        val p1 = command[2].toInt() and 0xFF
        val p2 = command[3].toInt() and 0xFF
        val data = if (command.size > 5) command.copyOfRange(5, 5 + (command[4].toInt() and 0xFF)) else byteArrayOf()
        return when (ins) {
            0xA4 -> select(data)
            0xA8 -> processingOptions(data)
            0xB2 -> readRecord(p2 shr 3, p1)
            0xAE -> generateAc(p1, data)
            0xCA -> getData(command.copyOfRange(2, 4).toHexString().trimStart('0'))
            else -> SW_INS_NOT_SUPPORTED
        }
    }

    private fun select(name: ByteArray): ByteArray {
        if (name.contentEquals(PPSE.toByteArray())) {
            val entries = applications.fold(byteArrayOf()) { bytes, app ->
                bytes + tlv("61", tlv("4F", app.aid.hexToByteArray()) + tlv("50", app.label.toByteArray()) +
                    (app.priority?.let { tlv("87", byteArrayOf(it.toByte())) } ?: byteArrayOf()) +
                    (app.kernelId?.let { tlv("9F2A", it.hexToByteArray()) } ?: byteArrayOf()))
            }
            return tlv("6F", tlv("84", name) + tlv("A5", tlv("BF0C", entries))) + SW_OK
        }
        val app = applications.firstOrNull { it.aid.hexToByteArray().contentEquals(name) } ?: return SW_FILE_NOT_FOUND
        selected = app
        return tlv("6F", tlv("84", name) + tlv("A5", tlv("50", app.label.toByteArray()) + tlv("9F38", app.pdol))) + SW_OK
    }

    private fun processingOptions(data: ByteArray): ByteArray {
        val app = selected ?: return SW_CONDITIONS_NOT_SATISFIED
        if (app.refusesGpo || data.isEmpty() || data[0] != 0x83.toByte()) return SW_CONDITIONS_NOT_SATISFIED
        pdolData = data.copyOfRange(2, data.size)
        return tlv("77", tlv("82", app.aip) + tlv("94", app.afl)) + SW_OK
    }

    private fun readRecord(sfi: Int, record: Int): ByteArray {
        val content = selected?.records?.get(sfi to record) ?: return SW_RECORD_NOT_FOUND
        return tlv("70", content) + SW_OK
    }

    private fun getData(tag: String): ByteArray {
        val value = selected?.dataObjects?.get(tag) ?: return SW_REFERENCED_DATA_NOT_FOUND
        return tlv(tag, value) + SW_OK
    }

    /**
     * Card risk management: an ARQC request is answered with an ARQC, a TC request with a TC when the
     * card approves offline and with an AAC otherwise. The cryptogram is the first 8 bytes of an
     * HMAC-SHA256 under the application's key over the CDOL1 data, the ATC and the CID.
     */
    private fun generateAc(referenceControl: Int, cdolData: ByteArray): ByteArray {
        val app = selected ?: return SW_CONDITIONS_NOT_SATISFIED
        val cid = when (referenceControl and 0xC0) {
            0x80 -> 0x80
            0x40 -> if (app.approvesOffline) 0x40 else 0x00
            else -> 0x00
        }
        atc++
        val atcBytes = byteArrayOf((atc shr 8).toByte(), atc.toByte())
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(app.cryptogramKey, "HmacSHA256"))
        val cryptogram = mac.doFinal(cdolData + atcBytes + byteArrayOf(cid.toByte())).copyOf(8)
        lastCryptogram = cryptogram
        val cidTlv = tlv("9F27", byteArrayOf(cid.toByte()))
        val atcTlv = tlv("9F36", atcBytes)
        val iadTlv = tlv("9F10", "0105A00000000000".hexToByteArray())
        val key = app.iccPrivateKey
        if (referenceControl and 0x10 == 0 || key == null) {
            return tlv("77", cidTlv + atcTlv + tlv("9F26", cryptogram) + iadTlv) + SW_OK
        }
        val transactionDataHash = sha1(pdolData + cdolData + cidTlv + atcTlv + iadTlv)
        val dynamicNumber = mac.doFinal(atcBytes).copyOf(8)
        val dynamicData = byteArrayOf(8) + dynamicNumber + byteArrayOf(cid.toByte()) + cryptogram + transactionDataHash
        val size = (key.modulus.bitLength() + 7) / 8
        val fields = byteArrayOf(5, 1, dynamicData.size.toByte()) + dynamicData + ByteArray(size - 25 - dynamicData.size) { 0xBB.toByte() }
        val plain = byteArrayOf(0x6A) + fields + sha1(fields + unpredictableNumber(app, cdolData)) + byteArrayOf(0xBC.toByte())
        val signed = BigInteger(1, plain).modPow(key.privateExponent, key.modulus).toByteArray().let {
            if (it.size > size) it.copyOfRange(it.size - size, it.size) else ByteArray(size - it.size) + it
        }
        return tlv("77", cidTlv + atcTlv + tlv("9F4B", signed) + iadTlv) + SW_OK
    }

    /** The unpredictable number (9F37) inside the CDOL1 data, found through the card's CDOL1 (8C). */
    private fun unpredictableNumber(app: CardApplication, cdolData: ByteArray): ByteArray {
        val cdol1 = app.records.values.flatMap { it.split() }.first { it.tag == "8C" }.content!!
        var index = 0
        var offset = 0
        while (index < cdol1.size) {
            val start = index
            if (cdol1[index++].toInt() and 0x1F == 0x1F) {
                while (cdol1[index++].toInt() and 0x80 != 0) { }
            }
            val length = cdol1[index++].toInt() and 0xFF
            if (cdol1.copyOfRange(start, index - 1).toHexString() == "9F37") return cdolData.copyOfRange(offset, offset + length)
            offset += length
        }
        return byteArrayOf()
    }

    private fun sha1(data: ByteArray) = MessageDigest.getInstance("SHA-1").digest(data)

    private fun tlv(tag: String, value: ByteArray) = Tlv(tag, value).toByteArray()

    companion object {
        private const val PPSE = "2PAY.SYS.DDF01"
        private val SW_OK = "9000".hexToByteArray()
        private val SW_FILE_NOT_FOUND = "6A82".hexToByteArray()
        private val SW_RECORD_NOT_FOUND = "6A83".hexToByteArray()
        private val SW_CONDITIONS_NOT_SATISFIED = "6985".hexToByteArray()
        private val SW_REFERENCED_DATA_NOT_FOUND = "6A88".hexToByteArray()
        private val SW_INS_NOT_SUPPORTED = "6D00".hexToByteArray()
    }
}
