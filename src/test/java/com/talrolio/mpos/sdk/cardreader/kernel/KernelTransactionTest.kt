/*
 * Runs whole contactless transactions end to end. A ContactlessCardStandIn is wired in as the NFC
 * connector of a card reader module, and a purchase is started. The test then checks the
 * TransactionOutcome handed to the handler, together with the TLVs in its data record. run()
 * drives every test: it builds the handler, fixes the random value, starts the kernel transaction
 * and blocks for up to five seconds on a latch that onComplete releases. The handler's callbacks
 * also supply the CA public key and the answer to data storage requests, and each test injects
 * these through run's parameters.
 */
package com.talrolio.mpos.sdk.cardreader.kernel

import card.CardApplication
import card.ContactlessCardStandIn
import com.talrolio.mpos.sdk.card.connectors.ConnectorType
import com.talrolio.mpos.sdk.cardreader.config.CombinationConfiguration
import com.talrolio.mpos.sdk.cardreader.config.EntryPointConfigurationData
import com.talrolio.mpos.sdk.cardreader.config.ReaderConfiguration
import com.talrolio.mpos.sdk.cardreader.config.TerminalCapabilitiesQualifiers
import com.talrolio.mpos.sdk.cardreader.config.TerminalConfiguration
import com.talrolio.mpos.sdk.cardreader.config.TerminalTransactionQualifiers
import com.talrolio.mpos.sdk.cardreader.config.TerminalType
import com.talrolio.mpos.sdk.cardreader.config.TransactionTypeConfiguration
import com.talrolio.mpos.sdk.config.MPosConfiguration
import com.talrolio.mpos.sdk.core.DiscoverMPos
import com.talrolio.mpos.sdk.core.data.Amount
import com.talrolio.mpos.sdk.EmvCertificates
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.core.extensions.hexToByteArray
import com.talrolio.mpos.sdk.core.extensions.toHexString
import com.talrolio.mpos.sdk.core.extensions.tlv.split
import com.talrolio.mpos.sdk.data.external.TerminalCAPublicKey
import com.talrolio.mpos.sdk.data.external.initiateapplicationprocessingconnect.ExtendedLoggingDataRequest
import com.talrolio.mpos.sdk.data.external.initiateapplicationprocessingconnect.ExtendedLoggingDataResponse
import com.talrolio.mpos.sdk.data.external.readdatarecord.DataStorageRequest
import com.talrolio.mpos.sdk.data.external.readdatarecord.DataStorageResponse
import com.talrolio.mpos.sdk.initialization.CustomInitializer
import com.talrolio.mpos.sdk.module.cardReaderModule
import com.talrolio.mpos.sdk.module.getCardReader
import com.talrolio.mpos.sdk.security.RandomNumberGenerator
import com.talrolio.mpos.sdk.transaction.Transaction
import com.talrolio.mpos.sdk.transaction.TransactionData
import com.talrolio.mpos.sdk.transaction.TransactionHandler
import com.talrolio.mpos.sdk.transaction.TransactionType
import com.talrolio.mpos.sdk.transaction.outcome.CardholderVerificationMethod
import com.talrolio.mpos.sdk.transaction.outcome.OutcomeType
import com.talrolio.mpos.sdk.transaction.outcome.TransactionOutcome
import com.talrolio.mpos.sdk.transaction.outcome.UiRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Currency
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The kernel job as DiscoverTransactionHandler drives it: the card reader module, a transaction
 * for an amount, and the outcome reported to the handler.
 */
class KernelTransactionTest {
    /**
     * The same AID is used by the card applications and the reader combination; its first ten hex
     * digits serve as the RID of the CA key in the CDA test.
     */
    private val aid = "A0000001523010"

    /**
     * The card has one record in SFI 1 holding track 2, expiry, PAN sequence number and an 8C
     * list. Its PDOL asks for the TTQ, the amount and the unpredictable number. As the tests show,
     * approvesOffline decides whether its cryptogram answer approves or declines.
     */
    private fun card(approvesOffline: Boolean) = ContactlessCardStandIn(
        listOf(
            CardApplication(
                aid, "DISCOVER", 1, null,
                pdol = "9F66049F02069F3704".hexToByteArray(),
                aip = "1800".hexToByteArray(),
                afl = "08010100".hexToByteArray(),
                records = mapOf(
                    (1 to 1) to ("57126011000000000012D251220100000000000F" + "5F24032512315F340101" +
                        "8C159F02069F03069F1A0295055F2A029A039C019F3704").hexToByteArray()
                ),
                cryptogramKey = ByteArray(16) { it.toByte() },
                approvesOffline = approvesOffline
            )
        )
    )

    /**
     * The terminal is attended and online-only, with one purchase combination. Its limits of 1000,
     * 50 and 30 put 12.50 below the floor and CVM limits and 75.00 above both. Passing
     * dataContainers turns on the second flag and supplies the containers as bytes; null leaves
     * both off.
     */
    private fun configuration(dataContainers: List<String>? = null) = ReaderConfiguration(
        TerminalConfiguration("0458", TerminalCapabilitiesQualifiers("E0F8C8"), TerminalType.MERCHANT_ATTENDED_ONLINE_ONLY, "TID00001", "0001"),
        "12345678",
        listOf(
            TransactionTypeConfiguration(
                TransactionType.PURCHASE,
                listOf(
                    CombinationConfiguration(
                        aid, "06",
                        EntryPointConfigurationData(
                            false, true, false, Amount(1000.0), Amount(50.0), Amount(30.0), null,
                            TerminalTransactionQualifiers("36000000"), false
                        ),
                        false, dataContainers != null, false, false, dataContainers?.map { it.hexToByteArray() }
                    )
                )
            )
        )
    )

    /**
     * Returns the outcome and every UI request in the order it arrived. caPublicKey defaults to an
     * empty key and dataStorage defaults to no answer.
     */
    private fun run(
        card: ContactlessCardStandIn, amount: Double, caPublicKey: TerminalCAPublicKey = TerminalCAPublicKey(),
        configuration: ReaderConfiguration = configuration(), dataStorage: (DataStorageRequest) -> DataStorageResponse? = { null }
    ): Pair<TransactionOutcome, List<UiRequest>> {
        // One count is enough because onComplete releases the test. If await runs out after five
        // seconds, the assertion fails instead of hanging.
        val latch = CountDownLatch(1)
        val requests = mutableListOf<UiRequest>()
        var result: TransactionOutcome? = null
        val handler = object : TransactionHandler {
            override fun onUIRequest(transaction: Transaction, request: UiRequest) { requests.add(request) }
            override fun onDataStorageProcessingRequest(request: DataStorageRequest, response: (DataStorageResponse) -> Unit) {
                // answered from another thread, as an application asking its host would
                dataStorage(request)?.let { Thread { response(it) }.start() }
            }
            // The CA key is handed out only for a matching RID and index; any other request gets
            // an empty TerminalCAPublicKey.
            override fun onCAPKeyRequest(transaction: Transaction, rid: String, iccPKIndex: String) =
                if (rid == caPublicKey.rid && iccPKIndex == caPublicKey.index) caPublicKey else TerminalCAPublicKey()
            override fun onComplete(transaction: Transaction, outcome: TransactionOutcome) {
                // result is written before countDown, and the latch makes that write visible to
                // the test thread once await returns.
                result = outcome
                latch.countDown()
            }
            // Extended logging requests are left unanswered.
            override fun onExtendedLoggingDataProcessingRequest(request: ExtendedLoggingDataRequest, response: (ExtendedLoggingDataResponse) -> Unit) {}
        }
        val discoverMPos = DiscoverMPos()
        discoverMPos.init(
            cardReaderModule(
                MPosConfiguration(configuration), null,
                CustomInitializer(object : RandomNumberGenerator {
                    // A fixed random value makes every value drawn from this generator repeat
                    // across runs.
                    override fun nextRandomValue() = "A1B2C3D4E5F60718".hexToByteArray()
                }, mapOf(ConnectorType.NFC to card))
            )
        )
        // The transaction reports its completion to the handler rather than returning it, hence
        // the latch.
        getCardReader(discoverMPos).startKernelTransaction(
            TransactionData(Amount(amount), Currency.getInstance("USD"), TransactionType.PURCHASE), handler
        )
        assertTrue(latch.await(5, TimeUnit.SECONDS))
        // result is non-null here, because the latch only reaches zero after onComplete has stored
        // it.
        return result!! to requests
    }

    @Test
    fun approvingCardIsApprovedOfflineAndGoesOnlineAboveTheFloorLimit() {
        val card = card(approvesOffline = true)
        // 12.50 is under the floor limit of 50 and the CVM limit of 30, so the approving card is
        // approved with no CVM, and the last UI request reports the card as read.
        val (approved, requests) = run(card, 12.50)
        assertEquals(OutcomeType.APPROVED, approved.type)
        assertEquals(CardholderVerificationMethod.NO_CVM, approved.params.cardholderVerificationMethod)
        assertEquals(UiRequest.Status.CARD_READ_SUCCESSFULLY, requests.last().status)

        // The same card at 75.00 exceeds both limits, so the outcome is an online request with
        // online PIN.
        val (online, _) = run(card, 75.00)
        assertEquals(OutcomeType.ONLINE_REQUEST, online.type)
        assertEquals(CardholderVerificationMethod.ONLINE_PIN, online.params.cardholderVerificationMethod)
        // The data record is a TLV string; splitting it and keying by tag gives each value for
        // comparison.
        val record = online.params.dataRecordPresent!!.split().associate { it.tag to it.content!! }
        // The cryptogram must be the one the card generated last, and 9F27 0x80 is the EMV code
        // for an ARQC.
        assertArrayEquals(card.lastCryptogram, record["9F26"])
        assertArrayEquals(byteArrayOf(0x80.toByte()), record["9F27"])
        // The amount is six-byte BCD with two decimals, so 75.00 becomes 000000007500.
        assertArrayEquals("000000007500".hexToByteArray(), record["9F02"])
        assertArrayEquals("6011000000000012D251220100000000000F".hexToByteArray(), record["57"])
    }

    @Test
    fun combinedDataAuthenticationSignsTheCryptogram() {
        // The key sizes shrink down the chain, so each certificate fits inside its signer's
        // modulus: CA 1408 bits, issuer 1024, ICC 640.
        val (caPublic, caPrivate) = EmvCertificates.rsa(1408)
        val (issuerPublic, issuerPrivate) = EmvCertificates.rsa(1024)
        val (iccPublic, iccPrivate) = EmvCertificates.rsa(640)
        val aip = "1981".hexToByteArray()
        // The record ends with 9F4A naming tag 82, which is why the AIP is appended to this record
        // in the data that the ICC certificate covers.
        val authenticated = ("57126011000000000012D251220100000000000F5F24032512315F340101" +
            "8C159F02069F03069F1A0295055F2A029A039C019F37049F4A0182").hexToByteArray()
        // Record 1 of SFI 1 holds the CA index E1 (8F) and the issuer certificate signed by the
        // CA. It also holds exponent 3 for both the issuer and ICC keys (9F32, 9F47), and the ICC
        // certificate signed by the issuer over the authenticated record plus the AIP.
        val certificates = Tlv("8F", "E1".hexToByteArray()).toByteArray() +
            Tlv("90", EmvCertificates.certificate(caPrivate, 2, "601100FF", "1249", issuerPublic)).toByteArray() +
            Tlv("9F32", "03".hexToByteArray()).toByteArray() + Tlv("9F47", "03".hexToByteArray()).toByteArray() +
            Tlv("9F46", EmvCertificates.certificate(issuerPrivate, 4, "6011000000000012FFFF", "1249", iccPublic, authenticated + aip)).toByteArray()
        // The AFL reads SFI 1 record 1 with no ODA records, and SFI 2 record 1 as the single ODA
        // record, so only the authenticated record enters the signed data.
        val card = ContactlessCardStandIn(
            listOf(
                CardApplication(
                    aid, "DISCOVER", 1, null, "9F66049F02069F3704".hexToByteArray(), aip,
                    "0801010010010101".hexToByteArray(), mapOf((1 to 1) to certificates, (2 to 1) to authenticated),
                    ByteArray(16) { 7 }, approvesOffline = true, iccPrivateKey = iccPrivate
                )
            )
        )
        // The RID is the first ten hex digits of the AID and the index E1 matches 8F, so
        // onCAPKeyRequest returns this key.
        val caKey = TerminalCAPublicKey(aid.take(10), "E1", EmvCertificates.modulus(caPublic).toHexString(), "03")
        val (approved, _) = run(card, 12.50, caKey)
        assertEquals(OutcomeType.APPROVED, approved.type)
        val record = approved.params.dataRecordPresent!!.split().associate { it.tag to it.content!! }
        assertArrayEquals(card.lastCryptogram, record["9F26"])
        // An all-zero TVR shows that nothing failed, combined data authentication included.
        assertArrayEquals(ByteArray(5), record["95"])

        // The card is the same, but the CA modulus comes from a fresh key, so recovery fails. The
        // transaction is declined, with TVR byte 1 at 0x04, the EMV bit for failed CDA.
        val (declined, _) = run(card, 12.50, caKey.copy(publicKeyModulus = EmvCertificates.modulus(EmvCertificates.rsa(1408).first).toHexString()))
        assertEquals(OutcomeType.DECLINED, declined.type)
        assertArrayEquals("0400000000".hexToByteArray(), declined.params.dataRecordPresent!!.split().first { it.tag == "95" }.content)
    }

    @Test
    fun decliningCardIsDeclined() {
        val (declined, _) = run(card(approvesOffline = false), 12.50)
        assertEquals(OutcomeType.DECLINED, declined.type)
        // The declining card's 9F27 of 00 is the EMV code for an AAC.
        assertArrayEquals(byteArrayOf(0x00), declined.params.dataRecordPresent!!.split().first { it.tag == "9F27" }.content)
    }

    @Test
    fun dPasDataStorageIsReadAndTheApplicationsValuesSent() {
        // The card returns this directory under 9F5B, and the request is expected to carry it
        // unchanged.
        val directory = "0100000000000000" + "DC00000102000000" + "0000" + "DC00000203000000" + "0000"
        // Record 1 also carries 9F5E. Record 2 of SFI 1, which lies outside the AFL's single
        // record, holds the container value under 9F7F.
        val cardData = ("57126011000000000012D251220100000000000F5F24032512315F340101" +
            "8C159F02069F03069F1A0295055F2A029A039C019F37049F5E0411223344").hexToByteArray()
        val card = ContactlessCardStandIn(
            listOf(
                CardApplication(
                    aid, "DISCOVER", 1, null, "9F66049F02069F3704".hexToByteArray(), "1800".hexToByteArray(), "08010100".hexToByteArray(),
                    mapOf((1 to 1) to cardData, (1 to 2) to "9F7F0401020304".hexToByteArray()),
                    ByteArray(16) { it.toByte() }, approvesOffline = true, dataObjects = mapOf("9F5B" to directory.hexToByteArray())
                )
            )
        )
        val requests = mutableListOf<DataStorageRequest>()
        // The configuration supports container DC000001. The handler records the request, sets
        // 9F03 to 1.00 in the PDOL update and returns a new 9F7F value.
        val (approved, _) = run(card, 12.50, configuration = configuration(listOf("DC000001"))) { request ->
            requests.add(request)
            request.pdolUpdate.update("9F03", "000000000100".hexToByteArray())
            DataStorageResponse(Tlv("9F7F", "05060708".hexToByteArray()).toByteArray(), request.pdolUpdate)
        }
        assertEquals(OutcomeType.APPROVED, approved.type)
        // the directory as read, only the supported container (record 2 of the card ID's file)
        assertEquals(directory, requests.single().dataStorageDirectory.toHexString())
        // The container record is passed as read, inside its 70 template: 7 bytes covering 9F7F,
        // its length and four value bytes.
        assertEquals(listOf("70079F7F0401020304"), requests.single().dataContainersRecords.map { it.content.toHexString() })
        val record = approved.params.dataRecordPresent!!.split().associate { it.tag to it.content!! }
        // The 9F03 value set by the application reaches the data record.
        assertArrayEquals("000000000100".hexToByteArray(), record["9F03"])

        // an invalid answer leaves the values as they were
        val (unchanged, _) = run(card, 12.50, configuration = configuration(listOf("DC000001"))) {
            // A lone 9F byte is not a complete TLV. The whole answer is dropped, including the
            // update made to the same pdolUpdate object.
            DataStorageResponse("9F".hexToByteArray(), it.pdolUpdate.also { update -> update.update("9F03", "000000000100".hexToByteArray()) })
        }
        assertEquals(OutcomeType.APPROVED, unchanged.type)
        // 9F03 keeps its six zero bytes.
        assertArrayEquals(ByteArray(6), unchanged.params.dataRecordPresent!!.split().first { it.tag == "9F03" }.content)

        // a container the card doesn't give turns data storage off: no request, the transaction goes on
        val refusing = ContactlessCardStandIn(
            listOf(
                CardApplication(
                    aid, "DISCOVER", 1, null, "9F66049F02069F3704".hexToByteArray(), "1800".hexToByteArray(), "08010100".hexToByteArray(),
                    mapOf((1 to 1) to cardData),
                    ByteArray(16) { it.toByte() }, approvesOffline = true, dataObjects = mapOf("9F5B" to directory.hexToByteArray())
                )
            )
        )
        // The shared list is cleared so that only requests from the next run count.
        requests.clear()
        // This card lacks record 2 of SFI 1, and the handler would record any request it received.
        val (withoutStorage, _) = run(refusing, 12.50, configuration = configuration(listOf("DC000001"))) { requests.add(it); null }
        assertEquals(OutcomeType.APPROVED, withoutStorage.type)
        assertTrue(requests.isEmpty())
    }
}
