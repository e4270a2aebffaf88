/*
 * Tests single kernel rules in isolation. Reader-limit pre-processing and PPSE candidate ordering
 * go straight through KernelTransaction's functions. Individual flow steps run through a
 * TransactionStep whose chain holds only the step under test: AFL reading, usage control, terminal
 * type, duplicate tags and the GENERATE AC response check. A step reports an abort through the
 * error callback given to TransactionStep, so the helpers capture the ErrorType there and return
 * null when the flow did not abort. The helpers default to a fresh ProcessingData, but readRecords
 * and error accept one, so the assertions can inspect what the step stored.
 */
package com.talrolio.mpos.sdk.cardreader.kernel

import card.CardApplication
import card.ContactlessCardStandIn
import com.talrolio.mpos.sdk.card.CardService
import com.talrolio.mpos.sdk.cardreader.config.CombinationConfiguration
import com.talrolio.mpos.sdk.cardreader.config.EntryPointConfigurationData
import com.talrolio.mpos.sdk.cardreader.config.ReaderConfiguration
import com.talrolio.mpos.sdk.cardreader.config.TerminalCapabilitiesQualifiers
import com.talrolio.mpos.sdk.cardreader.config.TerminalConfiguration
import com.talrolio.mpos.sdk.cardreader.config.TerminalType
import com.talrolio.mpos.sdk.cardreader.entrypoint.process.OfflineEntryPointStep
import com.talrolio.mpos.sdk.cardreader.kernel.flow.afl.AflStep
import com.talrolio.mpos.sdk.cardreader.kernel.flow.afl.check.DuplicateTagCheck
import com.talrolio.mpos.sdk.cardreader.kernel.flow.cryptogram.check.CryptogramCheckStep
import com.talrolio.mpos.sdk.cardreader.kernel.flow.filelocator.ReadRecordData
import com.talrolio.mpos.sdk.cardreader.config.TerminalTransactionQualifiers
import com.talrolio.mpos.sdk.cardreader.kernel.flow.filelocator.ReadRecordParameter
import com.talrolio.mpos.sdk.cardreader.kernel.flow.kernelflags.check.FlagNegationAction
import com.talrolio.mpos.sdk.cardreader.kernel.flow.kernelflags.check.FlagsCheckAction
import com.talrolio.mpos.sdk.cardreader.kernel.flow.kernelflags.check.HexTlvFactory
import com.talrolio.mpos.sdk.cardreader.kernel.flow.kernelflags.info.KernelFlagsData
import com.talrolio.mpos.sdk.cardreader.kernel.flow.kernelflags.info.KernelFlagsInfo
import com.talrolio.mpos.sdk.card.apdu.command.ApduCommand
import com.talrolio.mpos.sdk.card.apdu.response.ApduResponse
import com.talrolio.mpos.sdk.core.data.ByteInfo
import com.talrolio.mpos.sdk.core.data.Amount
import com.talrolio.mpos.sdk.core.emv.tlv.Tag
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.core.extensions.hexToByteArray
import com.talrolio.mpos.sdk.transaction.TransactionData
import com.talrolio.mpos.sdk.transaction.TransactionType
import com.talrolio.mpos.sdk.transaction.flow.ErrorType
import com.talrolio.mpos.sdk.transaction.flow.FlowStep
import com.talrolio.mpos.sdk.transaction.flow.StepChainBuilder
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep
import com.talrolio.mpos.sdk.transaction.processing.ProcessingData
import com.talrolio.mpos.sdk.transaction.outcome.CardholderVerificationMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Currency

class KernelRulesTest {
    /**
     * Builds one combination for kernel 06. As the assertions below bear out, its entry-point data
     * carries a 100 transaction limit, a 50 floor limit and a 30 CVM limit, in that order, then
     * TTQ 36000000 and the extended-selection flag; the other flags stay at the shown constants.
     */
    private fun combination(aid: String, kernelId: String = "06", extendedSelection: Boolean = false) = CombinationConfiguration(
        aid, kernelId,
        EntryPointConfigurationData(
            false, true, false, Amount(100.0), Amount(50.0), Amount(30.0), null,
            TerminalTransactionQualifiers("36000000"), extendedSelection
        ),
        false, false, false, false, null
    )

    /**
     * Every transaction in these tests is a USD purchase; only the amount varies.
     */
    private fun purchase(amount: Double) = TransactionData(Amount(amount), Currency.getInstance("USD"), TransactionType.PURCHASE)

    /**
     * Builds one PPSE directory entry keyed by tag: the ADF name under 4F, then the priority
     * indicator and the kernel identifier (9F2A) only when given, so a missing value means the tag
     * is absent rather than empty.
     */
    private fun entry(aid: String, priority: Int?, kernelId: String? = null): Map<String, Tlv> =
        listOfNotNull(
            Tlv("4F", aid.hexToByteArray()),
            priority?.let { Tlv(Tag.APPLICATION_PRIORITY_INDICATOR.tag, byteArrayOf(it.toByte())) },
            kernelId?.let { Tlv("9F2A", it.hexToByteArray()) }
        ).associateBy { it.tag }

    @Test
    fun preProcessingAppliesTheReaderLimits() {
        // 20 stays under all three limits, so nothing is flagged and the TTQ copy is left without
        // the online-cryptogram bit.
        val below = KernelTransaction.preProcess(listOf(combination("A0000001523010")), purchase(20.0)).single()
        assertFalse(below.notAllowed || below.floorLimitExceeded || below.cvmRequired)
        assertFalse(below.qualifiers.isOnlineCryptogramRequired)
        // 30 equals the CVM limit and already requires a CVM, while the floor limit of 50 is not
        // yet exceeded.
        val cvm = KernelTransaction.preProcess(listOf(combination("A0000001523010")), purchase(30.0)).single()
        assertTrue(cvm.cvmRequired && cvm.qualifiers.isCvmRequired && !cvm.floorLimitExceeded)
        // 60 is above the floor limit, which sets floorLimitExceeded and asks the card for an
        // online cryptogram.
        val online = KernelTransaction.preProcess(listOf(combination("A0000001523010")), purchase(60.0)).single()
        assertTrue(online.floorLimitExceeded && online.qualifiers.isOnlineCryptogramRequired)
        // 100 equals the transaction limit, and the combination is dropped altogether, leaving an
        // empty list.
        assertTrue(KernelTransaction.preProcess(listOf(combination("A0000001523010")), purchase(100.0)).isEmpty())
        // A zero amount is also marked for an online cryptogram, though it is under every limit.
        assertTrue(KernelTransaction.preProcess(listOf(combination("A0000001523010")), purchase(0.0)).single().qualifiers.isOnlineCryptogramRequired)
    }

    @Test
    fun ppseCandidatesAreMatchedAndOrderedByPriority() {
        val combinations = KernelTransaction.preProcess(
            listOf(combination("A0000001523010"), combination("A0000001524010", extendedSelection = true)), purchase(10.0)
        )
        // There are five entries: the plain AID without a priority, a longer ADF name under the
        // extended-selection AID, the plain AID with priority 0x81, an AID that no combination
        // lists, and the plain AID naming kernel 02 instead of the configured 06.
        val entries = listOf(
            entry("A0000001523010", null),
            entry("A000000152401001", 2),
            entry("A0000001523010", 0x81),
            entry("A0000009999999", 1),
            entry("A0000001523010", 1, kernelId = "02")
        )
        // The unknown AID and the kernel-02 entry are dropped. The rest sort on the low nibble of
        // the priority, so 0x81 ranks as 1 ahead of 2, and the entry without a priority is
        // reported as 15 and comes last. The 16-digit ADF name is kept against the 14-digit
        // combination AID that was built with extendedSelection.
        val ordered = KernelTransaction.candidates(entries, combinations).map { it.first.adfName to it.first.priority }
        assertEquals(
            listOf("A0000001523010" to 0x81, "A000000152401001" to 2, "A0000001523010" to 15),
            ordered
        )
    }

    /** AflStep over a GPO response with the AFL, against a card with records 1-2 of SFI 1 and 3 of SFI 2; the error, or null. */
    private fun readRecords(afl: String, processing: ProcessingData = ProcessingData()): ErrorType? {
        // Record keys are SFI to record number. Record 1 of SFI 1 carries 5A and 9F5E, record 2
        // carries 5F24 and 5F34, and record 3 of SFI 2 carries 8C, which are the tags the
        // assertions below expect.
        val card = ContactlessCardStandIn(listOf(CardApplication(
            "A0000001523010", "DISCOVER", 1, null, byteArrayOf(), "1800".hexToByteArray(), afl.hexToByteArray(),
            mapOf((1 to 1) to "5A0860110000000000129F5E0401020304".hexToByteArray(), (1 to 2) to "5F24032512315F340101".hexToByteArray(),
                (2 to 3) to "8C029F02".hexToByteArray()),
            ByteArray(16), approvesOffline = true
        )))
        // Selects the application by AID with a SELECT APDU, so the READ RECORD commands that
        // follow go to it.
        card.transceive("00A4040007A000000152301000".hexToByteArray())
        var error: ErrorType? = null
        // The AFL arrives as tag 94 in the step's data, and retry() runs the one-step chain. Only
        // the error callback writes error, so null means the flow did not abort.
        TransactionStep(listOf(Tlv("94", afl.hexToByteArray())), purchase(10.0), StepChainBuilder().add(AflStep()), {}, { error = it.errorType },
            processing, cardService = CardService(card)).retry()
        return error
    }

    @Test
    fun applicationFileLocatorIsValidatedAndItsRecordsRead() {
        val processing = ProcessingData()
        // AFL 0801020110030301 holds two four-byte entries: SFI 1 records 1 to 2 with one record
        // for offline data authentication, and SFI 2 record 3 with one.
        assertNull(readRecords("0801020110030301", processing))
        // The first field is the READ RECORD P2 form, the SFI shifted left three with 4 added: SFI
        // 1 becomes 0x0C and SFI 2 becomes 0x14. The first and last record, the SFI and the ODA
        // record count follow.
        assertEquals(listOf(ReadRecordParameter(0x0C, 1, 2, 1, 1), ReadRecordParameter(0x14, 3, 3, 2, 1)),
            processing.applicationFileLocators.map { it.readRecordParameter })
        // Tags are stored in the order the records were read: SFI 1 records 1 and 2, then SFI 2
        // record 3.
        assertEquals(listOf("5A", "9F5E", "5F24", "5F34", "8C"), processing.tlvs.map { it.tag })
        assertEquals(1, processing.cardIdInfo!!.sfi)
        // not whole entries, SFI 0 or 31, no first record, last before first, more ODA records than read, a record the card hasn't
        for (bad in listOf("080101", "08020100", "00010100", "F8010100", "08000100", "08010102", "08010300")) {
            // Each malformed or unreadable AFL ends the application rather than skipping the
            // entry. The AFL string is the assertion message, so a failure names the case.
            assertEquals("AFL $bad", ErrorType.END_APPLICATION, readRecords(bad))
        }
    }

    @Test
    fun cardholderVerificationFollowsReaderAndCardQualifiers() {
        val qualifiers = TerminalTransactionQualifiers("36000000")
        // Without a CVM requirement the result is NO_CVM. With one and no card qualifier bytes,
        // this TTQ leads to ONLINE_PIN.
        assertEquals(CardholderVerificationMethod.NO_CVM, KernelTransaction.selectCvm(qualifiers, null, false))
        assertEquals(CardholderVerificationMethod.ONLINE_PIN, KernelTransaction.selectCvm(qualifiers, null, true))
        // When card qualifier bytes are given they change the choice: 4000 gives OBTAIN_SIGNATURE
        // and 0080 gives CONFIRMATION_CODE_VERIFIED.
        assertEquals(CardholderVerificationMethod.OBTAIN_SIGNATURE, KernelTransaction.selectCvm(qualifiers, "4000".hexToByteArray(), true))
        assertEquals(CardholderVerificationMethod.CONFIRMATION_CODE_VERIFIED, KernelTransaction.selectCvm(qualifiers, "0080".hexToByteArray(), true))
        // With TTQ 20000000 instead, the same required CVM yields N_A.
        assertEquals(CardholderVerificationMethod.N_A, KernelTransaction.selectCvm(TerminalTransactionQualifiers("20000000"), null, true))
    }

    /** TVR "requested service not allowed for card product" after the usage control check. */
    private fun serviceNotAllowed(usageControl: String, issuerCountry: String, check: FlowStep): Boolean {
        // Application usage control goes in as 9F07 along with the issuer country. The third
        // argument, 0458, is what the tests treat as domestic: issuer 0458 passes and 0840 counts
        // as international.
        val data = KernelFlagsData(
            KernelFlagsInfo(Tlv("9F07", usageControl.hexToByteArray())), issuerCountry.hexToByteArray(), "0458",
            TransactionType.PURCHASE, "", ""
        )
        val processing = ProcessingData()
        // runSubFlow runs the single check with a HexTlvFactory over the same data; only the TVR
        // it leaves in processing is read afterwards.
        TransactionStep(data, purchase(10.0), StepChainBuilder(), {}, {}, processing)
            .runSubFlow(HexTlvFactory(data), StepChainBuilder().add(check))
        // This is byte 2 bit 5 of the TVR, 0x10 in the second byte, the same bit that
        // setSecondByteFifthBit sets in TlvAndBitFieldTest.
        return processing.verificationResults.secondByte.getBitValue(ByteInfo.BitIndex.FIFTH)
    }

    @Test
    fun applicationUsageControlRestrictsDomesticAndInternationalUse() {
        // domestic goods and services, domestic cashback only
        assertFalse(serviceNotAllowed("2880", "0458", FlagsCheckAction()))
        // The usage control is the same domestic-only one, but a foreign issuer country sets the
        // flag.
        assertTrue(serviceNotAllowed("2880", "0840", FlagsCheckAction()))
        // Usage control 1400 sets the flag even for a domestic issuer.
        assertTrue(serviceNotAllowed("1400", "0458", FlagsCheckAction()))
        // FlagNegationAction gives the same verdicts as FlagsCheckAction for both countries.
        assertFalse(serviceNotAllowed("2880", "0458", FlagNegationAction()))
        assertTrue(serviceNotAllowed("2880", "0840", FlagNegationAction()))
    }

    /** Runs the step; the error its flow aborted with, or null. */
    private fun error(data: Any, step: FlowStep, processing: ProcessingData = ProcessingData(), configuration: ReaderConfiguration? = null): ErrorType? {
        var error: ErrorType? = null
        TransactionStep(data, purchase(10.0), StepChainBuilder().add(step), {}, { error = it.errorType }, processing, configuration).retry()
        return error
    }

    @Test
    fun offlineOnlyTerminalsAreTurnedAway() {
        // Only the terminal type varies between the two configurations, and the combination list
        // is empty.
        fun configuration(type: TerminalType) =
            ReaderConfiguration(TerminalConfiguration("0458", TerminalCapabilitiesQualifiers("E0F8C8"), type, "TID00001", "0001"), "1", listOf())
        // An attended offline-only terminal aborts with OFFLINE_ONLY, while one that can also go
        // online passes the step.
        assertEquals(ErrorType.OFFLINE_ONLY, error(Unit, OfflineEntryPointStep(), configuration = configuration(TerminalType.MERCHANT_ATTENDED_OFFLINE_ONLY)))
        assertNull(error(Unit, OfflineEntryPointStep(), configuration = configuration(TerminalType.MERCHANT_ATTENDED_OFFLINE_WITH_ONLINE)))
    }

    @Test
    fun cardDataGivenTwiceEndsTheTransaction() {
        val processing = ProcessingData()
        // Track 2 (57) and expiry (5F24) are already stored, as if they had been read earlier in
        // the transaction.
        processing.tlvs.addAll(listOf(Tlv("57", "6011".hexToByteArray()), Tlv("5F24", "251231".hexToByteArray())))
        // GPO data holding only the new tag 82 passes the check.
        assertNull(error(ReadRecordData(gpoTlvs = listOf(Tlv("82", "1800".hexToByteArray()))), DuplicateTagCheck(), processing))
        // GPO data that repeats 57 aborts with DUPLICATE_TAG; the same processing object is
        // reused, so the stored tags are still present.
        assertEquals(ErrorType.DUPLICATE_TAG, error(ReadRecordData(gpoTlvs = listOf(Tlv("57", "6011".hexToByteArray()))), DuplicateTagCheck(), processing))
    }

    @Test
    fun generateAcResponseNeedsItsCryptogramInformationAndCryptogram() {
        fun check(data: String): ErrorType? {
            val processing = ProcessingData()
            // The step reads the response of the last processed command, so a bare command is
            // given an R-APDU made of the test data plus status 9000.
            processing.processedCommand = ApduCommand(byteArrayOf()).also { it.response = ApduResponse((data + "9000").hexToByteArray()) }
            return error(processing, CryptogramCheckStep(), processing)
        }
        // Template 77 of 15 bytes holds both 9F27 (4 bytes with tag and length) and 9F26 (11
        // bytes).
        assertNull(check("770F9F2701409F26081122334455667788"))
        // Without the cryptogram the template length drops to 04, and without 9F27 it drops to 0B;
        // either omission ends the application.
        assertEquals(ErrorType.END_APPLICATION, check("77049F270140"))
        assertEquals(ErrorType.END_APPLICATION, check("770B9F26081122334455667788"))
    }
}
