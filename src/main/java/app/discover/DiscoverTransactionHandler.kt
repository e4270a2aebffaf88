/*
 * Runs one contactless Discover kernel transaction for each call to initDiscoverKernel and turns
 * its outcome into an integer result code. initDiscoverKernel parses the TLV configuration blob
 * (through buildReaderConfiguration) and the PPSE response, initialises DiscoverMPos with an NFC
 * connector, starts the kernel with this singleton as its TransactionHandler, and then blocks on a
 * latch. The kernel answers through the TransactionHandler callbacks, and onComplete stores the
 * outcome and copies of its byte arrays in shared fields before releasing the latch. For an online
 * request, the stored card tags and some terminal tags are packed into a buffer and passed to
 * SSKernelJNI.onlineProcessing. After that, the buffers are zeroed and the SDK is cleared.
 */
package app.discover

import android.app.Application
import android.content.Context
import app.nfc.NfcSession
import app.util.hex.HexUtils
import kernel.CurrencyLookup
import kernel.KernelBridge
import nfc.NfcConnectorProvider
import util.TlvNode
import com.talrolio.mpos.sdk.card.connectors.CardConnector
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
import com.talrolio.mpos.sdk.core.debug.logger.AndroidLogger
import com.talrolio.mpos.sdk.core.extensions.hexToByteArray
import com.talrolio.mpos.sdk.core.extensions.toHexString
import com.talrolio.mpos.sdk.data.external.ApplicationCandidateData
import com.talrolio.mpos.sdk.data.external.PreProcessingIndicatorData
import com.talrolio.mpos.sdk.data.external.TerminalCAPublicKey
import com.talrolio.mpos.sdk.data.external.TransactionExtras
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
import my.com.elnefen.reader.SSKernelJNI
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One shared instance comes from getInstance and is handed to the kernel as its handler, so the
 * callbacks and initDiscoverKernel exchange data through the mutable fields below rather than
 * through return values.
 */
class DiscoverTransactionHandler private constructor() : TransactionHandler {
    /**
     * Replaced on every initDiscoverKernel call; onUIRequest forwards 23 to it once the card has
     * been read.
     */
    var callback: KernelBridge.UiUpdateCallback? = null
    private val logTag = "DiscoverHandler"
    var discoverMPos: DiscoverMPos = DiscoverMPos()
    /**
     * Guards the logger registration in initDiscoverKernel so that later transactions on this
     * instance do not register AndroidLogger again.
     */
    private val debuggerRegistered = AtomicBoolean(false)
    /**
     * Supplies the 8-byte values handed to the SDK through the RandomNumberGenerator built in
     * initDiscoverKernel.
     */
    private val secureRandom = SecureRandom()
    /**
     * Cleared by onComplete when a transaction ends.
     */
    var active = false
    /**
     * Fetched from NfcConnectorProvider at the start of each initDiscoverKernel call; its
     * executionTime chooses the END_APPLICATION result code.
     */
    private var cardConnector: CardConnector? = null
    /**
     * Written by onComplete and read by initDiscoverKernel after the latch releases; the
     * countDown/await pair makes the write visible to the waiting thread.
     */
    private var transactionOutcome: TransactionOutcome? = null
    /**
     * Recreated for each transaction before the kernel starts; onComplete dereferences it with !!,
     * so it must already exist when onComplete runs.
     */
    private var outcomeLatch: CountDownLatch? = null
    /**
     * Upper bound on how long initDiscoverKernel waits for onComplete; when it expires, the result
     * is 7005.
     */
    private val outcomeTimeoutMs = 5000L

    private var transaction: Transaction? = null
    /**
     * Copies of the outcome's data record and discretionary data, taken in onComplete and later
     * parsed as TLV to build the online-processing buffer.
     */
    private var dataRecordPresent: ByteArray? = null
    private var discretionaryData: ByteArray? = null

    /**
     * Hex digits of tag DF01, stored by buildReaderConfiguration and read as a decimal number in
     * initDiscoverKernel, so buildReaderConfiguration must run first.
     */
    private var cvmLimit: String? = null

    /**
     * Splits the configuration into its E0, E1 and E3 templates and reads each tag's hex string
     * from the template it is searched in. It builds a reader configuration with one transaction
     * type and one AID combination for kernel id "06", and it also stores DF01 in cvmLimit as a
     * side effect.
     */
    fun buildReaderConfiguration(configuration: ByteArray): ReaderConfiguration {
        val _terminal_configuration =
            TlvNode.find(configuration, 0xE0) // Terminal Configuration Constructed
        val _application_configuration =
            TlvNode.find(configuration, 0xE1) // Application Configuration Constructed
        val _transaction_configuration =
            TlvNode.find(configuration, 0xE3) // Transaction Configuration Constructed

        val aid =
            TlvNode.find(_application_configuration.value, 0x9F06).hexValue // Application Identifier (AID) - Terminal
        val terminal_transaction_qualifiers =
            TlvNode.find(_application_configuration.value, 0x9F66).hexValue // Terminal Transaction Qualifiers
        val terminal_capabilities =
            TlvNode.find(_application_configuration.value, 0x9F33).hexValue // Terminal Capabilities
        val contactless_floor_limit =
            TlvNode.find(_application_configuration.value, 0xDF00).hexValue // Contactless transaction limit
        val terminal_country_code = TlvNode.find(
            _transaction_configuration.value,
            0x9F1A
        ).hexValue // Terminal Country Code
        val terminal_type = TlvNode.find(_terminal_configuration.value, 0x9F35).hexValue // Terminal Type
        val ifd_serial_number =
            TlvNode.find(_terminal_configuration.value, 0x9F1E).hexValue // IFD Serial Number
        val merchant_name_and_location =
            TlvNode.find(_terminal_configuration.value, 0x9F4E).hexValue // Merchant Name and Location
        val merchant_category_code =
            TlvNode.find(_terminal_configuration.value, 0x9F15).hexValue // Merchant Category Code
        val application_version =
            TlvNode.find(_application_configuration.value, 0x9F09).hexValue // Application Version Number
        val transaction_type =
            TlvNode.find(_transaction_configuration.value, 0x9C).hexValue // Transaction Type
        cvmLimit = TlvNode.find(
            _application_configuration.value,
            0xDF01
        ).hexValue // Contactless CVM Limit

        // The DF00 hex string is turned back into bytes for the floor limit Amount, the optional
        // entry point flags stay null, and data storage, extended logging and tearing recovery are
        // switched off.
        return ReaderConfiguration(
            terminalConfiguration = TerminalConfiguration(
                countryCode = terminal_country_code,
                capabilities = TerminalCapabilitiesQualifiers(
                    terminal_capabilities
                ),
                terminalType = TerminalType.getEnumByValue(terminal_type),
                applicationVersionNumber = application_version,
                terminalId = merchant_category_code,
                merchantNameAndLocation = merchant_name_and_location
            ),
            ifdSerialNumber = ifd_serial_number,
            transactionTypeConfiguration = listOf(
                TransactionTypeConfiguration(
                    transactionType = TransactionType.getEnumByValue(transaction_type),
                    combinationConfigurations = listOf(
                        CombinationConfiguration(
                            applicationIdentifier = aid,
                            kernelId = "06",
                            entryPointConfigurationData = EntryPointConfigurationData(
                                statusCheckSupported = null,
                                zeroAmountAllowed = null,
                                zeroAmountAllowedForOfflineAllowed = null,
                                readerContactlessFloorLimit = Amount(contactless_floor_limit.hexToByteArray()),
                                readerCvmRequiredLimit = Amount(0.0),
                                terminalFloorLimit = null,
                                readerContactlessTransactionLimit = null,
                                terminalTransactionQualifiers = TerminalTransactionQualifiers(
                                    terminal_transaction_qualifiers
                                ),
                                extendedSelectionSupportFlag = null,
                            ),
                            deferredAuthorizationSupported = false,
                            dataStorageSupported = false,
                            extendedLoggingSupported = false,
                            tearingRecoverySupported = false,
                            dataContainerReadList = emptyList(),
                        )
                    )
                )
            ),
        )
    }

    /**
     * Only CARD_READ_SUCCESSFULLY reaches the UI callback; every other status is just logged.
     */
    override fun onUIRequest(transaction: Transaction, request: UiRequest) {
        NfcSession.getInstance().logger.info(logTag, "onUIRequest : ${request.status?.name}")
        if (request.status == UiRequest.Status.CARD_READ_SUCCESSFULLY) {
            callback?.updateUI(23)
        }
    }

    /**
     * Logs the request; dataStorageSupported is false in the configuration built above.
     */
    override fun onDataStorageProcessingRequest(
        request: DataStorageRequest,
        response: (DataStorageResponse) -> Unit
    ) {
        NfcSession.getInstance().logger.info(logTag, "onDataStorageProcessingRequest")
    }

    /**
     * Logs the requested RID and key index and returns a TerminalCAPublicKey made with its
     * no-argument constructor.
     */
    override fun onCAPKeyRequest(
        transaction: Transaction,
        rid: String,
        iccPKIndex: String
    ): TerminalCAPublicKey {
        NfcSession.getInstance().logger
            .info(logTag, "onCAPKeyRequest() rid:$rid, iccPKIndex:$iccPKIndex")
        
        return TerminalCAPublicKey()
    }

    /**
     * Called by the kernel when the transaction ends. It copies the byte arrays out of the outcome
     * params so later parsing works on its own arrays, then releases the thread waiting in
     * initDiscoverKernel.
     */
    override fun onComplete(transaction: Transaction, outcome: TransactionOutcome) {
        if (active) {
            active = false
        }
        NfcSession.getInstance().logger.info(logTag, "outcome : $outcome")
        transactionOutcome = outcome
        dataRecordPresent = outcome.params.dataRecordPresent?.copyOf()
        discretionaryData = outcome.params.discretionaryData?.copyOf()
        // Ensure the latch is counted down to release the online-processing thread
        outcomeLatch!!.countDown()
    }

    /**
     * Logs the request; extendedLoggingSupported is false in the configuration built above.
     */
    override fun onExtendedLoggingDataProcessingRequest(
        request: ExtendedLoggingDataRequest,
        response: (ExtendedLoggingDataResponse) -> Unit
    ) {
        NfcSession.getInstance().logger
            .info(logTag, "onExtendedLoggingDataProcessingRequest")
    }

    /**
     * Blocking entry point that runs a whole transaction and returns an integer result: APPROVED's
     * ordinal, a 70xx code, or whatever SSKernelJNI.onlineProcessing returns for an online
     * request. amount is a decimal string in minor units, configuration is the E0/E1/E3 TLV blob
     * and ppseResponse is the raw PPSE reply.
     */
    fun initDiscoverKernel(
        context: Context?,
        amount: String,
        randomNumber: Int,
        aid: ByteArray,
        ppseResponse: ByteArray,
        configuration: ByteArray,
        callback: KernelBridge.UiUpdateCallback,
        forceOnLine: Boolean,
        bypassPin: Boolean,
    ): Int {
        NfcSession.getInstance().logger
            .info(logTag, "initDiscoverKernel ($amount) : ${HexUtils.bytesToHex(ppseResponse)}")
        NfcSession.getInstance().logger
            .info(logTag, "configuration : ${HexUtils.bytesToHex(configuration)}")
        this.callback = callback
        // If no connector is available, require throws IllegalArgumentException outside the try,
        // so nothing is initialised and the cleanup at the end does not run.
        cardConnector = NfcConnectorProvider.getConnector()
        require(cardConnector != null) { "NFC is not ready" }
        // Default result, kept when an exception is caught before ret is reassigned.
        var ret = 7055

        try {
            // Arguments are evaluated in order, so buildReaderConfiguration runs and fills
            // cvmLimit before the Application cast; a null context makes that cast throw, and the
            // catch then leaves the result at 7055.
            discoverMPos.init(
                cardReaderModule(
                    configuration = MPosConfiguration(buildReaderConfiguration(configuration)),
                    application = context?.applicationContext as Application,
                    initializer = CustomInitializer(
                        object : RandomNumberGenerator {
                            // generateSeed returns 8 fresh seed bytes from the SecureRandom on
                            // each request.
                            override fun nextRandomValue(): ByteArray = secureRandom.generateSeed(8)
                        },
                        mapOf(ConnectorType.NFC to NfcConnectorProvider.getConnector())
                    ),
                )
            )

            // Walks the FCI template 6F to the proprietary template A5 to read the Application
            // Priority Indicator 87, and uses "01" when it is absent.
            val _ppse = TlvNode.find(ppseResponse, 0x6F)
            val _pse = TlvNode.find(_ppse.value, 0xA5)
            val ppseApplicationPriority =
                if (TlvNode.find(_pse.value, 0x87) != null)
                    TlvNode.find(_pse.value, 0x87).hexValue else "01" // Application Priority Indicator

            val _terminal_configuration =
                TlvNode.find(configuration, 0xE0) // Terminal Configuration Constructed
            val _application_configuration =
                TlvNode.find(configuration, 0xE1) // Application Configuration Constructed
            val _transaction_configuration =
                TlvNode.find(configuration, 0xE3) // Transaction Configuration Constructed

            // The unpredictable number is taken from the configuration's E3 template, not from the
            // random generator, and reaches the kernel through TransactionExtras.
            val unpredictable_number =
                TlvNode.find(_transaction_configuration.value, 0x9F37).value
            val transaction_time =
                TlvNode.find(_transaction_configuration.value, 0x9F21)  // Transaction Time
            val currency =
                TlvNode.find(_transaction_configuration.value, 0x5F2A)
            val chosenCurrency = currency.hexValue
            // The 5F2A hex string is read as a decimal numeric code and looked up for its fraction
            // digits. With 2 digits the divisor below is 100, so amount "1250" becomes 12.5.
            val currencyExponent = CurrencyLookup.fromNumericCode(chosenCurrency.toInt())
            // the binary form of 2^digits read as decimal gives 10^digits
            val transactionAmount: Double =
                amount.toDouble() / (1 shl currencyExponent.defaultFractionDigits).
                        toString(2).toInt()
            val terminal_transaction_qualifiers =
                TlvNode.find(_application_configuration.value, 0x9F66).value  // Terminal Transaction Qualifiers
            val terminalTransactionQualifiers =
                TerminalTransactionQualifiers(terminal_transaction_qualifiers)
            // Sets the CVM-required bit in the TTQ when the amount reaches the DF01 limit, whose
            // hex digits are read as decimal minor units. For example, "000000010000" gives 10000
            // / 100 = 100.0, so 100.00 or more needs CVM.
            if (transactionAmount >= cvmLimit!!.toDouble() /
                (1 shl currencyExponent.defaultFractionDigits).toString(2).toInt()) {
                terminalTransactionQualifiers.isCvmRequired = true
            }
            val merchantCategoryCode =
                TlvNode.find(_terminal_configuration.value, 0x9F15)  // Merchant Category Code

            val preProcessingIndicatorData =
                PreProcessingIndicatorData(terminalTransactionQualifiers)
            // Set to true whatever the amount is.
            preProcessingIndicatorData.readerContactlessFloorLimitExceeded = true
            // The AID hex string fills both of the first two fields; kernel id "06" matches the
            // combination in buildReaderConfiguration, and the PPSE priority is passed along.
            val applicationCandidateData = ApplicationCandidateData(
                aid.toHexString(),
                aid.toHexString(),
                "06",
                ppseApplicationPriority,
                false,
                false,
                false,
                false,
                emptyList(),
            )

            val transactionExtras = TransactionExtras(
                applicationCandidateData,
                preProcessingIndicatorData,
                ppseResponse,
                unpredictable_number
            )

            // Only the first transaction on this instance registers the logger, and the debugger
            // itself stays disabled.
            if (debuggerRegistered.compareAndSet(false, true)) {
                DiscoverMPos.Companion(0).debugger.enabled = false
                DiscoverMPos.Companion(0).debugger.register(AndroidLogger())
            }

            outcomeLatch?.countDown() // reset if needed (safety)
            // A fresh single-count latch for each transaction, made before the kernel starts. onComplete counts it down.
            outcomeLatch = CountDownLatch(1)
            // Starts the kernel with this object as handler, so its callbacks, onComplete
            // included, arrive while this thread waits on the latch below.
            transaction = getCardReader(discoverMPos).startKernelTransaction(
                transactionData = TransactionData(
                    amount = Amount(transactionAmount),
                    currency = currencyExponent,
                    type = TransactionType.getEnumByValue(
                        TlvNode.find(_transaction_configuration.value, 0x9C).hexValue
                    )
                ),
                transactionHandler = this,
                transactionExtras = transactionExtras,
            )
            // Wait synchronously for onComplete to deliver the outcome so the EMV data can be used for online processing
            val completed = outcomeLatch!!.await(outcomeTimeoutMs, TimeUnit.MILLISECONDS)
            if (completed) {
                // Extract datas from TransactionOutcome
                val outcome = transactionOutcome
                // A null outcome after release gives 7055, and outcome types not listed give 7005.
                ret = if (outcome == null) 7055 else when (outcome.type) {
                    OutcomeType.APPROVED -> OutcomeType.APPROVED.ordinal

                    OutcomeType.TRY_ANOTHER_INTERFACE,
                    OutcomeType.DECLINED -> 7004

                    OutcomeType.SELECT_NEXT -> 7053

                    OutcomeType.TRY_AGAIN ->
                        if (UiRequest.MessageIdentifier.SEE_PHONE_FOR_INSTRUCTIONS ==
                            transactionOutcome?.params?.uiRequestOnOutcome?.messageIdentifier)
                            // Chosen when the outcome's UI message is SEE_PHONE_FOR_INSTRUCTIONS;
                            // any other message, or none, gives 7056.
                            7054
                        else
                            7056

                    // A connector whose executionTime is 0 gives 7056; otherwise the result is
                    // 7055.
                    OutcomeType.END_APPLICATION ->
                        if (cardConnector != null && cardConnector!!.executionTime == 0L)
                            7056
                        else
                            7055

                    // Packs TLVs in this order: data record, currency 5F2A, time 9F21, TTQ 9F66,
                    // merchant category code 9F15, then discretionary data.
                    OutcomeType.ONLINE_REQUEST -> {
                        // Build EMV TLV bytes from captured tags for online processing
                        val emvBufferSize = 0x2800 // 10240 bytes
                        // Fixed 10240-byte scratch area; if the TLVs overflow it, put throws
                        // BufferOverflowException, which the outer catch turns into result 7055.
                        val emvBuf = ByteArray(emvBufferSize)
                        val emvByteBuffer = ByteBuffer.wrap(emvBuf)

                        val emvDataRecordPresentNodes =
                            dataRecordPresent?.let { TlvNode.parse(it) }

                        val emvDiscretionaryNodes =
                            discretionaryData?.let { TlvNode.parse(it) }

                        emvDataRecordPresentNodes?.forEach { node ->
                            val b = node.bytes
                            emvByteBuffer.put(b)
                            // Zeroes each node's byte array right after it is copied into the
                            // buffer.
                            b.fill(0)
                        }

                        // Currency and time are whole TLV nodes from the configuration, tag and
                        // length included, not values from the card.
                        emvByteBuffer.put(currency.bytes)

                        emvByteBuffer.put(transaction_time.bytes)

                        // 9F66 is rebuilt from the pre-processing TTQ, so it carries the
                        // CVM-required bit set above instead of the configuration's original
                        // value.
                        emvByteBuffer.put(
                            TlvNode.create(
                                "9F66".hexToByteArray(),
                                preProcessingIndicatorData.terminalTransactionQualifiers?.toByteArray()
                            ).bytes
                        )

                        emvByteBuffer.put(merchantCategoryCode.bytes)

                        emvDiscretionaryNodes?.forEach { node ->
                            val b = node.bytes
                            emvByteBuffer.put(b)
                            b.fill(0)
                        }

                        // position() counts the bytes written, so the copy holds exactly the
                        // packed TLVs; an empty copy skips online processing and gives 7055.
                        val filledLength = emvByteBuffer.position()
                        val buf = if (filledLength >= 0) emvBuf.copyOf(filledLength) else null

                        if (buf != null && buf.isNotEmpty()) {
                            NfcSession.getInstance().logger.info(logTag, "emvData : ${buf.size} bytes")
                            // Passes the original amount string, the AID, the packed TLVs, the
                            // outcome's CVM ordinal (or N_A's ordinal when it is absent) and both
                            // flags; the return value becomes the result.
                            ret = SSKernelJNI.onlineProcessing(
                                amount, aid,
                                buf, outcome.params.cardholderVerificationMethod?.ordinal ?:
                                CardholderVerificationMethod.N_A.ordinal, forceOnLine, bypassPin,
                            )
                        } else {
                            ret = 7055
                        }

                        // Dispose sensitive EMV data from memory eagerly
                        emvBuf.fill(0)
                        // The trimmed copy is zeroed along with the scratch buffer once
                        // onlineProcessing has returned.
                        buf?.fill(0)

                        // Empties the parsed node lists after their bytes were zeroed above.
                        emvDataRecordPresentNodes?.clear()
                        emvDiscretionaryNodes?.clear()
                        ret
                    }

                    else -> 7005
                }
            } else {
                // The latch timed out after outcomeTimeoutMs without onComplete.
                ret = 7005
            }
        } catch (e: Exception) {
            // Any exception from setup, the kernel start or the online packing lands here; the
            // transaction is cancelled, and ret keeps its last assigned value.
            NfcSession.getInstance().logger.logThrowable(e, "$logTag run: ")
            transaction?.cancel()
            transaction = null
        }
        // Runs after both the normal and the exception path, dropping the transaction reference
        // and clearing the SDK state set up by init at the start of this call.
        transaction = null
        discoverMPos.clear()

        return ret
    }

    companion object {
        @Volatile
        private var instance: DiscoverTransactionHandler? = null

        /**
         * Creates the handler lazily under a class-level lock, so concurrent first callers share
         * one instance.
         */
        fun getInstance(): DiscoverTransactionHandler {
            synchronized(DiscoverTransactionHandler::class.java) {
                if (instance == null) {
                    instance = DiscoverTransactionHandler()
                }
                return instance!!
            }
        }
    }
}
