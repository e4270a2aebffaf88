/*
 * Runs one contactless transaction on the thread that calls run. The prompt step runs first, then
 * entryPoint, which decides whether the card may be used here. entryPoint checks the offline entry
 * point step and pre-processes each combination. It selects the PPSE, unless the caller supplied
 * its response, and builds ordered candidates. It then hands the candidate chosen by final
 * selection to kernel. kernel runs GET PROCESSING OPTIONS, record reading, restrictions, data
 * storage, CVM choice and GENERATE AC, and maps the cryptogram type to an outcome. Each flow
 * blocks the thread in runSteps until it ends. A volatile cancel flag stops later card commands
 * and suppresses the report.
 */
package com.talrolio.mpos.sdk.cardreader.kernel

import com.talrolio.mpos.sdk.card.CardService
import com.talrolio.mpos.sdk.card.apdu.command.ApduCommand
import com.talrolio.mpos.sdk.card.apdu.emv.StatusWord
import com.talrolio.mpos.sdk.card.apdu.response.ApduResponse
import com.talrolio.mpos.sdk.card.connectors.CardConnector
import com.talrolio.mpos.sdk.cardreader.config.CombinationConfiguration
import com.talrolio.mpos.sdk.cardreader.config.ReaderConfiguration
import com.talrolio.mpos.sdk.cardreader.config.TerminalTransactionQualifiers
import com.talrolio.mpos.sdk.card.apdu.emv.CardApplication
import com.talrolio.mpos.sdk.card.apdu.emv.DirectoryEntry
import com.talrolio.mpos.sdk.card.apdu.emv.FciIssuerDataPpse
import com.talrolio.mpos.sdk.card.apdu.emv.FciTemplate
import com.talrolio.mpos.sdk.card.apdu.emv.ProprietaryTemplateDataPpse
import com.talrolio.mpos.sdk.card.apdu.select.ppse.SelectResponse
import com.talrolio.mpos.sdk.cardreader.entrypoint.chain.EntryPointChain
import com.talrolio.mpos.sdk.cardreader.entrypoint.ppse.PpseSelectionState
import com.talrolio.mpos.sdk.cardreader.entrypoint.prompts.PresentCardPromptHandler
import com.talrolio.mpos.sdk.cardreader.entrypoint.selection.AidSelectionStep
import com.talrolio.mpos.sdk.cardreader.entrypoint.state.EntrypointState
import com.talrolio.mpos.sdk.cardreader.entrypoint.process.selection.step.combination.ContactlessCombinationStep
import com.talrolio.mpos.sdk.cardreader.entrypoint.model.Candidate
import com.talrolio.mpos.sdk.cardreader.entrypoint.model.CandidateList
import com.talrolio.mpos.sdk.cardreader.entrypoint.process.OfflineEntryPointStep
import com.talrolio.mpos.sdk.cardreader.kernel.flow.afl.AflStep
import com.talrolio.mpos.sdk.cardreader.kernel.flow.cryptogram.check.CryptogramCheckStep
import com.talrolio.mpos.sdk.cardreader.kernel.flow.cryptogram.check.SignedDynamicApplicationDataCheck
import com.talrolio.mpos.sdk.cardreader.kernel.flow.kernelflags.check.FlagNegationAction
import com.talrolio.mpos.sdk.cardreader.kernel.flow.kernelflags.check.FlagsCheckAction
import com.talrolio.mpos.sdk.cardreader.kernel.flow.kernelflags.check.HexTlvFactory
import com.talrolio.mpos.sdk.cardreader.kernel.flow.kernelflags.info.KernelFlagsData
import com.talrolio.mpos.sdk.cardreader.kernel.flow.kernelflags.info.KernelFlagsFactory
import com.talrolio.mpos.sdk.cardreader.kernel.flow.outcome.ProcessingOutcomeStep
import com.talrolio.mpos.sdk.cardreader.kernel.flow.processing.ResponseCompletionStep
import com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.ReadDataStorageStep
import com.talrolio.mpos.sdk.cardreader.kernel.flow.processing.response.cryptogram.check.InitialCheckStep
import com.talrolio.mpos.sdk.cardreader.kernel.flow.sda.SdaProcessor
import com.talrolio.mpos.sdk.cardreader.kernel.flow.filelocator.ReadRecordParameter
import com.talrolio.mpos.sdk.core.data.ByteInfo
import com.talrolio.mpos.sdk.core.emv.tlv.Tag
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.core.extensions.hexToByteArray
import com.talrolio.mpos.sdk.core.extensions.tlv.split
import com.talrolio.mpos.sdk.core.extensions.toHexString
import com.talrolio.mpos.sdk.data.external.TransactionExtras
import com.talrolio.mpos.sdk.security.RandomNumberGenerator
import com.talrolio.mpos.sdk.transaction.Transaction
import com.talrolio.mpos.sdk.transaction.TransactionData
import com.talrolio.mpos.sdk.transaction.TransactionHandler
import com.talrolio.mpos.sdk.transaction.TransactionType
import com.talrolio.mpos.sdk.transaction.flow.ErrorType
import com.talrolio.mpos.sdk.transaction.flow.FlowStep
import com.talrolio.mpos.sdk.transaction.flow.StepChainBuilder
import com.talrolio.mpos.sdk.transaction.flow.StepInput
import com.talrolio.mpos.sdk.transaction.flow.TransactionStep
import com.talrolio.mpos.sdk.transaction.processing.ProcessingContext
import com.talrolio.mpos.sdk.transaction.processing.ProcessingData
import com.talrolio.mpos.sdk.transaction.processing.ProcessingResult
import com.talrolio.mpos.sdk.transaction.processing.record.ProcessingRecord
import com.talrolio.mpos.sdk.transaction.outcome.CardholderVerificationMethod
import com.talrolio.mpos.sdk.transaction.outcome.OutcomeParameters
import com.talrolio.mpos.sdk.transaction.outcome.OutcomeType
import com.talrolio.mpos.sdk.transaction.outcome.TransactionOutcome
import com.talrolio.mpos.sdk.transaction.outcome.UiRequest
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch

/**
 * One contactless transaction: entry point pre-processing and combination selection (EMV Book B),
 * then the kernel's card exchange (SELECT AID, GET PROCESSING OPTIONS, READ RECORD, GENERATE AC)
 * and the outcome, reported to the handler.
 */
class KernelTransaction(
    private val configuration: ReaderConfiguration,
    override val transactionData: TransactionData,
    private val handler: TransactionHandler,
    private val extras: TransactionExtras?,
    private val connector: CardConnector,
    private val randomNumberGenerator: RandomNumberGenerator
) : Transaction, Runnable {

    /**
     * Written by cancel from the caller's thread and read on the transaction thread; volatile
     * makes the write visible there without locking.
     */
    @Volatile
    private var cancelled = false

    /** The card, through exchange (which stops a cancelled transaction). */
    private val cardConnector = object : CardConnector {
        // Only transceive is rerouted, so commands sent by steps through CardService honour
        // cancellation too; the timing still comes from the real connector.
        override val executionTime: Long
            get() = connector.executionTime

        override fun transceive(command: ByteArray): ByteArray = exchange(command)
    }

    /**
     * Only sets the flag. The next card command throws IOException, run turns it into TRY_AGAIN,
     * and that outcome is then not reported.
     */
    override fun cancel() {
        cancelled = true
    }

    /**
     * The prompt flow's result is ignored; it only has to end before card processing starts.
     */
    override fun run() {
        runSteps(EntrypointState(null, null, null, false), ProcessingData(), PresentCardPromptHandler())
        // Failures become outcomes. CardDataException and IllegalArgumentException (such as a
        // truncated DOL from require in dolData) give END_APPLICATION, and IOException, including
        // a cancelled exchange, gives TRY_AGAIN.
        val outcome = try {
            entryPoint()
        } catch (e: CardDataException) {
            outcome(OutcomeType.END_APPLICATION, UiRequest.MessageIdentifier.INSERT_SWIPE_OR_TRY_ANOTHER_CARD)
        } catch (e: IllegalArgumentException) {
            // a malformed TLV from the card
            outcome(OutcomeType.END_APPLICATION, UiRequest.MessageIdentifier.INSERT_SWIPE_OR_TRY_ANOTHER_CARD)
        } catch (e: java.io.IOException) {
            outcome(OutcomeType.TRY_AGAIN, UiRequest.MessageIdentifier.TRY_AGAIN)
        }
        // The flag is checked again after the outcome is built, so a cancel that arrives late
        // still suppresses onComplete.
        if (!cancelled) handler.onComplete(this, outcome)
    }

    /**
     * Each early return hands the card back to another interface. The order matters: the offline
     * check comes before any card command is sent.
     */
    private fun entryPoint(): TransactionOutcome {
        // A non-null result means the offline entry point flow aborted.
        runSteps(Unit, ProcessingData(), OfflineEntryPointStep())?.let {
            return outcome(OutcomeType.TRY_ANOTHER_INTERFACE, UiRequest.MessageIdentifier.INSERT_SWIPE_OR_TRY_ANOTHER_CARD)
        }
        // This overload reads the combinations through the configuration, unlike the public one,
        // which takes them as a list.
        val processed = preProcess(EntryPointChain(), transactionData, configuration)
        // An empty list also counts here, because all is true on empty. A pre-processing chain
        // that did not complete therefore ends with TRY_ANOTHER_INTERFACE.
        if (processed.all { it.notAllowed }) {
            return outcome(OutcomeType.TRY_ANOTHER_INTERFACE, UiRequest.MessageIdentifier.INSERT_SWIPE_OR_TRY_ANOTHER_CARD)
        }
        // A PPSE response supplied through extras replaces the SELECT command, and no command
        // reaches the card for it.
        val ppse = extras?.ppseResponse ?: exchange(command(0x00, 0xA4, 0x04, 0x00, PPSE_NAME.toByteArray()))
        // A failed status word ends the transaction only when the response came from the card; a
        // supplied response is used whatever it ends with.
        if (!StatusWord.SUCCESS.matches(ppse) && extras?.ppseResponse == null) {
            return outcome(OutcomeType.TRY_ANOTHER_INTERFACE, UiRequest.MessageIdentifier.INSERT_SWIPE_OR_TRY_ANOTHER_CARD)
        }
        // a PPSE response handed over by the caller may come without its status word
        val ppseData = if (StatusWord.SUCCESS.matches(ppse)) data(ppse) else ppse
        // A response without the 6F/A5/BF0C nesting yields no entries and so no candidates. In
        // that case the final selection flow never reaches the kernel step, and the method falls
        // through to END_APPLICATION.
        val candidates = candidates(directoryEntries(ppseData), processed)
        // final selection through AidSelectionStep: the candidates in order until one is selected
        val selection = ProcessingData()
        // CandidateList holds only the candidates; the pairs stay in candidates so that the step
        // below can find the matching pre-processing by identity.
        selection.candidates = CandidateList(candidates.map { it.first })
        var kernelOutcome: TransactionOutcome? = null
        // The second step runs only after AidSelectionStep has finished selecting. It reads the
        // candidate and card response that AidSelectionStep left in selection. finish ends the
        // flow, which releases the latch in runSteps.
        runSteps(Unit, selection, AidSelectionStep(), object : FlowStep {
            override fun execute(step: TransactionStep<*>) {
                val candidate = selection.candidates!!.current!!
                // selectedCard.data is the SELECT response without its status word, so kernel
                // receives only the FCI bytes.
                kernelOutcome = kernel(candidate, selection.selectedCard!!.data, candidates.first { it.first === candidate }.second)
                step.finish()
            }
        })
        // kernelOutcome stays null when final selection aborted before a candidate was selected.
        return kernelOutcome ?: outcome(OutcomeType.END_APPLICATION, UiRequest.MessageIdentifier.INSERT_SWIPE_OR_TRY_ANOTHER_CARD)
    }

    private fun kernel(candidate: Candidate, fci: ByteArray, preProcessing: PreProcessing): TransactionOutcome {
        // The FCI is flattened, so the PDOL and the application label are found whatever template
        // holds them; for a repeated tag the first occurrence wins.
        val fciTlvs = flatten(fci.split())
        // The qualifiers are this combination's TTQ copy from pre-processing, placed in 9F66
        // together with the amount, date and unpredictable number.
        val terminalData = terminalData(preProcessing.qualifiers)
        // Without a PDOL, GET PROCESSING OPTIONS carries an empty command template.
        val pdolData = fciTlvs["9F38"]?.content?.let { dolData(it, terminalData) } ?: byteArrayOf()
        val gpo = exchange(command(0x80, 0xA8, 0x00, 0x00, Tlv(Tag.COMMAND_TEMPLATE.tag, pdolData).toByteArray()))
        // Only this status gives TRY_ANOTHER_INTERFACE; any other status other than success is
        // thrown and ends as END_APPLICATION.
        if (StatusWord.CONDITIONS_NOT_SATISFIED.matches(gpo)) {
            return outcome(OutcomeType.TRY_ANOTHER_INTERFACE, UiRequest.MessageIdentifier.INSERT_SWIPE_OR_TRY_ANOTHER_CARD)
        }
        if (!StatusWord.SUCCESS.matches(gpo)) throw CardDataException("GET PROCESSING OPTIONS refused")
        // Insertion-ordered map of card data by tag. Values from the GPO are assigned first, and
        // record values are only added when absent (putIfAbsent). The AIP and AFL from the GPO
        // therefore win over any copies in the records.
        val cardData = LinkedHashMap<String, Tlv>()
        val processing = ProcessingData()
        val gpoData = gpoTlvs(data(gpo))
        gpoData.forEach { cardData[it.tag] = it }
        if (Tag.APPLICATION_FILE_LOCATOR_AFL.tag !in cardData) throw CardDataException("No AFL")
        // the AFL's records read and checked, then the card may be removed (AflStep)
        runSteps(gpoData, processing, AflStep())?.let { throw CardDataException("Records: $it") }
        // The records come first in processing.tlvs, and the GPO data is appended after them so
        // later steps see both.
        processing.tlvs.forEach { cardData.putIfAbsent(it.tag, it) }
        processing.tlvs.addAll(gpoData)
        // After this check, 8C is known to be present, which the non-null assertion on the CDOL1
        // below relies on.
        for (tag in MANDATORY_RECORD_TAGS) {
            if (tag !in cardData) throw CardDataException("Missing mandatory tag $tag")
        }

        // One shared TVR object. Steps change it in place, and each change reaches tag 95 only
        // when its bytes are copied again.
        val verificationResults = processing.verificationResults
        // Restrictions run only when the card gave an application usage control; otherwise the TVR
        // is left as the steps above set it.
        if (processing.getTlv(Tag.APPLICATION_USAGE_CONTROL.tag) != null) processingRestrictions(processing)
        val aip = cardData[Tag.APPLICATION_INTERCHANGE_PROFILE.tag]?.content ?: throw CardDataException("No AIP")
        // CDA needs both the card's AIP and the terminal's capabilities. For example, an AIP first
        // byte of 0x39 has bit 0x01 set, so CDA is used if the terminal supports it; with 0x38 it
        // is not used.
        val combinedDataAuthentication = aip[0].toInt() and 0x01 != 0 && configuration.terminalConfiguration.capabilities.isCDASupported
        processing.selectedApplication = candidate
        // Without CDA this bit is set first, so the TVR copied into 95 on the next line carries it
        // into the CDOL1 data and the data record.
        if (!combinedDataAuthentication) verificationResults.setEighthBit(true)
        terminalData["95"] = verificationResults.toByteArray()
        // D-PAS data storage, where the combination supports it: the card's directory and data
        // containers read, the application asked, the values it gives the data objects sent on
        processing.dataStorageEnabled = candidate.dataStorageSupported
        // Every terminal value is offered as a record with no response yet; the data storage steps
        // fill in the responses they get.
        terminalData.forEach { (tag, value) -> processing.recordStore.add(ProcessingRecord(ProcessingRecord.Request(tag, value), null)) }
        runSteps(Unit, processing, ReadDataStorageStep())?.let { throw CardDataException("Data storage: $it") }
        // Answers from data storage replace the terminal's values before the CDOL1 is built, so
        // the card receives them; this has to come before dolData below.
        processing.recordStore.forEach { record -> record.response?.let { terminalData[record.request.cid] = it } }
        val cvm = selectCvm(preProcessing.qualifiers, cardData["9F6C"]?.content, preProcessing.cvmRequired)
        // An online cryptogram is requested when the floor limit is exceeded or the TTQ asks for
        // one; otherwise a TC is requested.
        val online = preProcessing.floorLimitExceeded || preProcessing.qualifiers.isOnlineCryptogramRequired
        val referenceControl = if (online) ARQC else TC
        val cdol1 = cardData["8C"]!!.content!!
        val cdol1Data = dolData(cdol1, terminalData)
        // P1 combines the cryptogram type with the CDA flag. For example, online with CDA gives
        // 0x80 or 0x10 = 0x90, while offline without CDA gives 0x40.
        val generateAc = exchange(command(0x80, 0xAE, referenceControl or (if (combinedDataAuthentication) CDA_SIGNATURE else 0), 0x00, cdol1Data))
        if (!StatusWord.SUCCESS.matches(generateAc)) throw CardDataException("GENERATE AC refused")
        val responseTlvs = gpoTlvs(data(generateAc))
        // Response values overwrite card data with the same tag, so the data record carries the
        // CID, cryptogram and counter from GENERATE AC.
        responseTlvs.forEach { cardData[it.tag] = it }
        // The CDOL1 data and the raw response are kept for the CDA checks, which read them from
        // processing.
        processing.processedCommand = ApduCommand(cdol1Data).also { it.response = ApduResponse(generateAc) }
        if (combinedDataAuthentication) {
            // the response's checks, then the CA, issuer and ICC keys and the signed dynamic data
            // (the cryptogram it carries fills the kernel's one); a failure declines
            processing.unpredictableNumber = terminalData.getValue("9F37")
            // The data signed over is the PDOL data followed by the CDOL1 data, in the order they
            // were sent.
            processing.signedCommandData = pdolData + cdol1Data
            processing.cdaRequested = true
            // A cryptogram TLV without content is added for the checks to fill; if it is still
            // empty afterwards, the transaction declines.
            processing.tlvs.add(Tlv(Tag.APPLICATION_CRYPTOGRAM.tag))
            // The response checks run as a sub-flow and are followed by SdaProcessor. An aborted
            // flow is thrown and ends as END_APPLICATION, not as a decline.
            runSteps(processing, processing, object : FlowStep {
                override fun execute(step: TransactionStep<*>) = step.runSubFlow(
                    ProcessingOutcomeStep(),
                    StepChainBuilder().add(InitialCheckStep()).add(SignedDynamicApplicationDataCheck()).add(ResponseCompletionStep())
                )
            }, SdaProcessor())?.let { throw CardDataException("GENERATE AC response: $it") }
            val cryptogram = processing.getTlv(Tag.APPLICATION_CRYPTOGRAM.tag)
            // If the checks set the third bit of the TVR's first byte, or left no cryptogram, the
            // transaction declines. The bit is set (again) and 95 rewritten so that the data
            // record shows it.
            if (verificationResults.firstByte.getBitValue(ByteInfo.BitIndex.THIRD) || cryptogram?.content == null) {
                verificationResults.setThirdBit()
                terminalData["95"] = verificationResults.toByteArray()
                return outcome(OutcomeType.DECLINED, UiRequest.MessageIdentifier.NOT_AUTHORISED, dataRecord(cardData, terminalData))
            }
            // The cryptogram recovered by the checks replaces the card's value in the data record.
            cardData[Tag.APPLICATION_CRYPTOGRAM.tag] = cryptogram
        } else runSteps(processing, processing, CryptogramCheckStep())?.let { throw CardDataException("GENERATE AC response: $it") }
        // The two top bits of the CID choose the outcome. For example, CID 0x80 masked with 0xC0
        // gives 0x80, which is ONLINE_REQUEST; 0x40 gives APPROVED; and 0x00 or 0xC0 gives
        // DECLINED.
        val cid = cardData.getValue(Tag.CRYPTOGRAM_INFORMATION_DATA.tag).content!![0]
        val record = dataRecord(cardData, terminalData)
        // The discretionary data is the AID as 9F06, followed by the FCI's application label when
        // the card gave one.
        val discretionary = listOfNotNull(Tlv("9F06", candidate.aid.hexToByteArray()), fciTlvs[Tag.APPLICATION_LABEL.tag])
            .fold(byteArrayOf()) { bytes, tlv -> bytes + tlv.toByteArray() }
        return when (cid.toInt() and 0xC0) {
            TC -> outcome(OutcomeType.APPROVED, UiRequest.MessageIdentifier.APPROVED, record, discretionary, cvm)
            ARQC -> outcome(OutcomeType.ONLINE_REQUEST, UiRequest.MessageIdentifier.AUTHORISING_PLEASE_WAIT, record, discretionary, cvm)
            else -> outcome(OutcomeType.DECLINED, UiRequest.MessageIdentifier.NOT_AUTHORISED, record, discretionary, cvm)
        }
    }

    /**
     * Processing restrictions (EMV Book 3 10.4.2) through the kernel flag steps: the card's
     * application usage control for the transaction (goods and services, or cashback) where the
     * card is used, domestic or international; a use it doesn't allow sets "requested service not
     * allowed for card product" in the TVR.
     */
    private fun processingRestrictions(processing: ProcessingData) {
        // For cashback the flag action is negated; for all other transaction types flags are
        // checked as they are.
        val check = if (transactionData.type == TransactionType.PURCHASE_WITH_CASHBACK) FlagNegationAction() else FlagsCheckAction()
        // Two nested sub-flows: the flag sets come from KernelFlagsFactory, and each is turned
        // into hex TLVs and checked. The flow's result is not read; its effect is in the shared
        // TVR.
        runSteps(processing, processing, object : FlowStep {
            override fun execute(step: TransactionStep<*>) = step.runSubFlow(KernelFlagsFactory(), StepChainBuilder().add(object : FlowStep {
                override fun execute(step: TransactionStep<*>) =
                    step.runSubFlow(HexTlvFactory(step.data as KernelFlagsData), StepChainBuilder().add(check))
            }))
        })
    }

    /**
     * Runs the steps over the data, until the flow ends (a step waiting for the application goes on
     * when it answers); the error the flow aborted with, or null when it ran through.
     */
    private fun runSteps(data: Any, processing: ProcessingData, vararg steps: FlowStep): ErrorType? {
        // error is written by the abort callback, which may run on another thread; the latch's
        // countDown and await order that write before the read on the last line.
        var error: ErrorType? = null
        val ended = CountDownLatch(1)
        val chain = StepChainBuilder()
        steps.forEach { chain.add(it) }
        // retry starts the chain at its first step.
        TransactionStep(
            data, transactionData, chain, { ended.countDown() }, {
                // An abort without an error type is reported as END_APPLICATION, so a non-null
                // result always means the flow aborted.
                error = it.errorType ?: ErrorType.END_APPLICATION
                ended.countDown()
            }, processing, configuration,
            this, handler, CardService(cardConnector)
        ).retry()
        // Blocks the transaction thread until the flow finishes or aborts, including while a step
        // waits for the application to answer.
        ended.await()
        return error
    }

    /**
     * Values are raw bytes, and text digits are turned into BCD through hex parsing. For example,
     * currency 978 becomes "0978" and then 09 78, and a country code is padded to four digits the
     * same way. 9F03 is zero, and the TVR starts as five zero bytes. copyOf(4) truncates a longer
     * unpredictable number and pads a shorter one with zeros.
     */
    private fun terminalData(qualifiers: TerminalTransactionQualifiers): MutableMap<String, ByteArray> {
        val terminal = configuration.terminalConfiguration
        val now = Date()
        return mutableMapOf(
            "9F02" to transactionData.amountAuthorized.getEmvFormattedAmount(transactionData.currency),
            "9F03" to ByteArray(6),
            "9F1A" to terminal.countryCode.padStart(4, '0').hexToByteArray(),
            "5F2A" to transactionData.currency.numericCode.toString().padStart(4, '0').hexToByteArray(),
            "9A" to SimpleDateFormat("yyMMdd", Locale.US).format(now).hexToByteArray(),
            "9F21" to SimpleDateFormat("HHmmss", Locale.US).format(now).hexToByteArray(),
            "9C" to transactionData.type.value.hexToByteArray(),
            "9F37" to (extras?.unpredictableNumber ?: randomNumberGenerator.nextRandomValue()).copyOf(4),
            "9F66" to qualifiers.toByteArray(),
            "9F35" to terminal.terminalType.value.hexToByteArray(),
            "9F33" to terminal.capabilities.toByteArray(),
            "95" to ByteArray(5)
        )
    }

    /**
     * Card TLVs are written as received, and terminal values are wrapped as new TLVs; each list
     * keeps its order, and missing tags are skipped.
     */
    private fun dataRecord(cardData: Map<String, Tlv>, terminalData: Map<String, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        for (tag in DATA_RECORD_CARD_TAGS) cardData[tag]?.let { out.write(it.toByteArray()) }
        for (tag in DATA_RECORD_TERMINAL_TAGS) terminalData[tag]?.let { out.write(Tlv(tag, it).toByteArray()) }
        return out.toByteArray()
    }

    /**
     * Every outcome built here carries a UI request with status NOT_READY.
     */
    private fun outcome(
        type: OutcomeType,
        message: UiRequest.MessageIdentifier,
        dataRecord: ByteArray? = null,
        discretionaryData: ByteArray? = null,
        cvm: CardholderVerificationMethod? = null
    ) = TransactionOutcome(
        type,
        OutcomeParameters(dataRecord, discretionaryData, cvm, UiRequest(message, UiRequest.Status.NOT_READY))
    )

    /**
     * Checked before sending; a command already in flight is not stopped.
     */
    private fun exchange(command: ByteArray): ByteArray {
        if (cancelled) throw java.io.IOException("Transaction cancelled")
        return connector.transceive(command)
    }

    /**
     * The status word is stripped; a response shorter than two bytes gives empty data.
     */
    private fun data(response: ByteArray): ByteArray =
        if (response.size >= 2) response.copyOfRange(0, response.size - 2) else byteArrayOf()

    /**
     * Caught in run, where it becomes END_APPLICATION with a prompt to use another interface or
     * card.
     */
    class CardDataException(message: String) : Exception(message)

    /** The indicators entry point pre-processing (Book B 3.1.1) gives one combination. */
    class PreProcessing(
        val combination: CombinationConfiguration,
        val qualifiers: TerminalTransactionQualifiers,
        val notAllowed: Boolean,
        val floorLimitExceeded: Boolean,
        val cvmRequired: Boolean,
        val result: ProcessingResult,
        val transactionData: TransactionData
    )

    companion object {
        private const val PPSE_NAME = "2PAY.SYS.DDF01"
        // ARQC and TC serve both as GENERATE AC P1 reference controls and as CID type values
        // compared after masking with 0xC0.
        private const val ARQC = 0x80
        private const val TC = 0x40
        // ORed into P1 to ask the card for a CDA signature.
        private const val CDA_SIGNATURE = 0x10
        // The data the kernel requires from the records; without any of them the card is refused
        // with CardDataException.
        private val MANDATORY_RECORD_TAGS = listOf(Tag.TRACK_2_EQUIVALENT_DATA.tag, "5F24", "8C")
        // The order of card tags in the data record.
        private val DATA_RECORD_CARD_TAGS = listOf(
            "9F26", "9F27", "9F36", "9F10", "82", "57", "5A", "5F34", "5F24", "9F6C"
        )
        private val DATA_RECORD_TERMINAL_TAGS = listOf("95", "9F37", "9F02", "9F03", "9A", "9C", "9F1A", "9F33", "9F35")

        /**
         * Entry point pre-processing (Book B 3.1.1) through the entry point's qualifier steps: each
         * combination's TTQ copy and indicators from the amount and its limits. Empty when contactless
         * is not allowed for any combination.
         */
        fun preProcess(combinations: List<CombinationConfiguration>, transactionData: TransactionData): List<PreProcessing> =
            preProcess(EntryPointChain(StepInput(ProcessingContext(transactionData, combinations))), transactionData, null)

        /** Pre-processing through the entry point chain; the configuration gives the combinations when the chain loads them. */
        private fun preProcess(chain: EntryPointChain, transactionData: TransactionData, configuration: ReaderConfiguration?): List<PreProcessing> {
            // There is no latch here: only a chain that completes within retry counts as
            // completed, and in any other case the result is an empty list.
            val processing = ProcessingData()
            var completed = false
            TransactionStep(Unit, transactionData, StepChainBuilder().add(chain), { completed = true }, { completed = false }, processing, configuration)
                .retry()
            // An empty list makes the all check in entryPoint true, so the card is sent to another
            // interface.
            if (!completed) return emptyList()
            // A combination with no TTQ gets four zero bytes.
            return processing.processingOutcome!!.results.map { (combination, result) ->
                PreProcessing(
                    combination, result.terminalTransactionQualifiers ?: TerminalTransactionQualifiers(ByteArray(4)),
                    result.contactlessApplicationNotAllowedFlag, result.readerContactlessFloorLimitExceeded,
                    result.readerCVMRequiredLimitExceeded, result, transactionData
                )
            }
        }

        /**
         * The directory entries (61) of a SELECT PPSE response's FCI issuer discretionary data (BF0C),
         * each as its flattened TLVs.
         */
        fun directoryEntries(ppse: ByteArray): List<Map<String, Tlv>> {
            // Each level of nesting that is missing returns an empty list instead of throwing.
            val fci = ppse.split().firstOrNull { it.tag == "6F" } ?: return emptyList()
            val proprietary = fci.content!!.split().firstOrNull { it.tag == "A5" } ?: return emptyList()
            val discretionary = proprietary.content!!.split().firstOrNull { it.tag == "BF0C" } ?: return emptyList()
            return discretionary.content!!.split().filter { it.tag == "61" }.map { flatten(it.content!!.split()) }
        }

        /** The FCI template of a PPSE answer listing the directory entries (61), each as its TLVs. */
        fun ppseFciTemplate(entries: List<Map<String, Tlv>>): FciTemplate<ProprietaryTemplateDataPpse> =
            FciTemplate(Tlv(Tag.DEDICATED_FILE_DF_NAME.tag), ProprietaryTemplateDataPpse(FciIssuerDataPpse(entries.mapIndexed { order, entry ->
                DirectoryEntry(
                    entry["4F"] ?: Tlv("4F"),
                    CardApplication(
                        entry[Tag.APPLICATION_LABEL.tag] ?: Tlv(Tag.APPLICATION_LABEL.tag),
                        entry[Tag.APPLICATION_PRIORITY_INDICATOR.tag] ?: Tlv(Tag.APPLICATION_PRIORITY_INDICATOR.tag)
                    ),
                    entry["9F2A"] ?: Tlv("9F2A"),
                    entry[Tag.EXTENDED_SELECTION.tag] ?: Tlv(Tag.EXTENDED_SELECTION.tag),
                    order
                )
            })))

        /**
         * Combination selection (Book B 3.3) through ContactlessCombinationStep: the directory entries,
         * ordered by priority, run with each combination the reader allows through the entry point's
         * filter chain (ADF name length, AID match, kernel identifier resolution and match, candidate
         * model); the candidates are then ordered by application priority (1 first; none or 0 last),
         * combination and card order kept among equals.
         */
        internal fun candidates(entries: List<Map<String, Tlv>>, combinations: List<PreProcessing>): List<Pair<Candidate, PreProcessing>> {
            // Without combinations there is neither transaction data nor candidates.
            val transactionData = combinations.firstOrNull()?.transactionData ?: return emptyList()
            val state = PpseSelectionState(combinations.map { it.combination to it.result })
            // The FCI template is rebuilt from the flattened entries, because
            // ContactlessCombinationStep reads them from the SELECT response held in the state.
            state.selectPpseResponse = SelectResponse(ppseFciTemplate(entries))
            val processing = ProcessingData()
            // Both callbacks are empty, and the candidates are read from processing once retry
            // returns.
            TransactionStep(state, transactionData, StepChainBuilder().add(ContactlessCombinationStep()), {}, {}, processing).retry()
            // The sort keys on the low nibble, with 0 moved to 16; sortedBy is stable, so ties
            // keep their order. For example, priorities 0x02, 0x00 and 0x81 give keys 2, 16 and 1,
            // and so the order 0x81, 0x02, 0x00.
            return processing.candidates?.candidates.orEmpty()
                .map { candidate ->
                    candidate to combinations.first {
                        // Each candidate is paired with the first pre-processed combination that
                        // has its AID and kernel identifier.
                        it.combination.applicationIdentifier == candidate.aid && it.combination.kernelId == candidate.kernelId
                    }
                }
                .sortedBy { (it.first.priority and 0x0F).let { priority -> if (priority == 0) 16 else priority } }
        }

        /**
         * An AFL entry the kernel may read (Book 3 10.2): SFI 1 to 30, first record at least 1, last
         * record not before the first, and no more ODA records than the entry has.
         */
        fun isValidAflEntry(entry: ReadRecordParameter): Boolean =
            entry.sfi in 1..30 && entry.firstRecord != 0 && entry.lastRecord >= entry.firstRecord &&
                entry.odaRecordCount <= entry.lastRecord - entry.firstRecord + 1

        /**
         * The CVM for the outcome (Book A 5.5, C-6 3.4): none unless the reader requires one; then the
         * one the card's qualifiers (CTQ, 9F6C) ask for and the reader supports: online PIN, then
         * signature; a CVM done on the consumer device counts as confirmation code verified;
         * otherwise online PIN if the reader supports it, else signature.
         */
        fun selectCvm(qualifiers: TerminalTransactionQualifiers, cardQualifiers: ByteArray?, cvmRequired: Boolean): CardholderVerificationMethod {
            // If neither the reader limit nor the TTQ requires a CVM, no CVM is selected.
            if (!cvmRequired && !qualifiers.isCvmRequired) return CardholderVerificationMethod.NO_CVM
            // A missing or short CTQ reads as zero bytes, so the choice falls to what the reader
            // supports.
            val first = ByteInfo(cardQualifiers?.getOrNull(0) ?: 0)
            val second = ByteInfo(cardQualifiers?.getOrNull(1) ?: 0)
            return when {
                // Card-requested CVMs are taken in order. For example, a CTQ whose first byte has
                // only the seventh bit set, with signature supported, gives OBTAIN_SIGNATURE even
                // when online PIN is also supported.
                second.getBitValue(ByteInfo.BitIndex.EIGHTH) -> CardholderVerificationMethod.CONFIRMATION_CODE_VERIFIED
                first.getBitValue(ByteInfo.BitIndex.EIGHTH) && qualifiers.isOnlinePinSupported -> CardholderVerificationMethod.ONLINE_PIN
                first.getBitValue(ByteInfo.BitIndex.SEVENTH) && qualifiers.isSignatureSupported -> CardholderVerificationMethod.OBTAIN_SIGNATURE
                qualifiers.isOnlinePinSupported -> CardholderVerificationMethod.ONLINE_PIN
                qualifiers.isSignatureSupported -> CardholderVerificationMethod.OBTAIN_SIGNATURE
                else -> CardholderVerificationMethod.N_A
            }
        }

        /**
         * The data a DOL asks for: each tag's terminal value, numeric ones (amounts, codes, dates)
         * right-aligned and cut on the left, others left-aligned and cut on the right; zeros for
         * data the terminal doesn't have.
         */
        fun dolData(dol: ByteArray, values: Map<String, ByteArray>): ByteArray {
            val out = ByteArrayOutputStream()
            var index = 0
            // Each DOL entry is a tag and a one-byte length, with no value of its own.
            while (index < dol.size) {
                val start = index
                // If the low five bits are all set, the tag continues, and following bytes are
                // read while their top bit is set. For example, the entry 9F 37 04 reads 0x37,
                // stops, and asks for 9F37 with length 4.
                if (dol[index++].toInt() and 0x1F == 0x1F) {
                    do { require(index < dol.size) { "Truncated DOL" } } while (dol[index++].toInt() and 0x80 != 0)
                }
                val tag = dol.copyOfRange(start, index).toHexString()
                // A tag with no length byte after it makes require throw, which run turns into
                // END_APPLICATION.
                require(index < dol.size) { "Truncated DOL" }
                val length = dol[index++].toInt() and 0xFF
                // A tag the terminal does not have is sent as that many zero bytes.
                val value = values[tag] ?: ByteArray(length)
                out.write(
                    when {
                        value.size == length -> value
                        // Numeric values keep their rightmost bytes; for example, a six-byte 9F02
                        // asked for in four bytes sends its last four.
                        tag in NUMERIC_TAGS && value.size > length -> value.copyOfRange(value.size - length, value.size)
                        // Numeric values that are too short are padded with zeros on the left.
                        tag in NUMERIC_TAGS -> ByteArray(length - value.size) + value
                        // Other values are cut on the right and padded with zeros on the right.
                        value.size > length -> value.copyOf(length)
                        else -> value + ByteArray(length - value.size)
                    }
                )
            }
            return out.toByteArray()
        }

        // The tags aligned to the right in dolData: amounts, codes, date, time and transaction
        // type.
        private val NUMERIC_TAGS = setOf("9F02", "9F03", "9F1A", "5F2A", "9A", "9F21", "9C")

        /** The TLVs of a GPO or GENERATE AC response: a 77 template, or format 1 (80: AIP then AFL). */
        private fun gpoTlvs(data: ByteArray): List<Tlv> {
            // Only the first top-level TLV is read, and empty data is refused.
            val top = data.split().firstOrNull() ?: throw CardDataException("Empty response")
            return when (top.tag) {
                "77" -> flatten(top.content!!.split()).values.toList()
                "80" -> listOf(
                    Tlv(Tag.APPLICATION_INTERCHANGE_PROFILE.tag, top.content!!.copyOf(2)),
                    Tlv(Tag.APPLICATION_FILE_LOCATOR_AFL.tag, top.content!!.copyOfRange(2, top.length))
                )
                else -> throw CardDataException("Unknown response template ${top.tag}")
            }
        }

        /** Primitive TLVs by tag, constructed ones opened (the first of a tag is kept). */
        internal fun flatten(tlvs: List<Tlv>): Map<String, Tlv> {
            // Nested templates are opened depth first, and the first value of a tag wins. For
            // example, 6F holding 84 and A5 with 50 and 87 gives 84, 50, 87 in that order.
            val map = LinkedHashMap<String, Tlv>()
            for (tlv in tlvs) {
                if (tlv.isConstructed) flatten(tlv.content!!.split()).forEach { (tag, inner) -> map.putIfAbsent(tag, inner) }
                else map.putIfAbsent(tlv.tag, tlv)
            }
            return map
        }

        // With data, the command is the header, a one-byte Lc, the data and Le 00; without data,
        // it is the header followed by Le 00.
        private fun command(cla: Int, ins: Int, p1: Int, p2: Int, data: ByteArray?): ByteArray {
            val header = byteArrayOf(cla.toByte(), ins.toByte(), p1.toByte(), p2.toByte())
            return if (data == null) header + 0x00 else header + data.size.toByte() + data + 0x00
        }
    }
}
