/*
 * Runs one contactless card transaction through the Mastercard terminal SDK and turns its outcome
 * into an integer result. initPaypassKernel configures the SDK through initMposLibrary and starts
 * the transaction, then blocks on outcomeLatch until the SDK calls transactionOutcome or 3000 ms
 * pass. Acting as the SDK's DisplayProvider, displayMessage aborts on a SEE_PHONE message, reports
 * a successful read to the UI callback, and plays a tone for anything else. For online outcomes
 * and for refunds that end the application, the card's data records are packed into one TLV buffer
 * and passed to SSKernelJNI.onlineProcessing.
 */
package paypass;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.mastercard.terminalsdk.ConfigurationInterface;
import com.mastercard.terminalsdk.TerminalSdk;
import com.mastercard.terminalsdk.TransactionInterface;
import com.mastercard.terminalsdk.emv.Tag;
import com.mastercard.terminalsdk.exception.ConfigurationException;
import com.mastercard.terminalsdk.exception.LibraryCheckedException;
import com.mastercard.terminalsdk.exception.ReaderBusyException;
import com.mastercard.terminalsdk.iso8825.BerTlv;
import com.mastercard.terminalsdk.listeners.CardCommunicationProvider;
import com.mastercard.terminalsdk.listeners.DisplayProvider;
import com.mastercard.terminalsdk.listeners.TransactionOutcomeObserver;
import com.mastercard.terminalsdk.objects.OutcomeParameterSet;
import com.mastercard.terminalsdk.objects.OutcomeParameterSet.Status;
import com.mastercard.terminalsdk.objects.ReaderOutcome;
import com.mastercard.terminalsdk.objects.TransactionType;
import com.mastercard.terminalsdk.objects.UserInterfaceData;
import com.mastercard.terminalsdk.utility.ByteArrayWrapper;

import app.nfc.NfcSession;

import kernel.KernelBridge;
import kernel.PaymentTag;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.emv.AssetResourceProvider;
import app.emv.PaymentDataImpl;
import app.emv.RandomNumberProvider;
import app.emv.TransactionLoggerAdapter;

import my.com.elnefen.reader.SSKernelJNI;

import app.util.hex.HexUtils;
import util.TlvNode;

import nfc.NfcConnectorProvider;

public class PaypassHandler implements TransactionOutcomeObserver, DisplayProvider {

    public TransactionLoggerAdapter sdkLogger;
    public static PaypassHandler instance;
    public ConfigurationInterface configuration = null;
    public final TerminalSdk terminalSdk = TerminalSdk.getInstance();
    public CardCommunicationProvider cardCommunication;
    /**
     * Recreated for each transaction before the SDK starts; transactionOutcome counts it down to
     * release initPaypassKernel.
     */
    public CountDownLatch outcomeLatch;
    public TransactionInterface transactionApi;
    /**
     * initMposLibrary clears it and transactionOutcome sets it. If the latch opens while it is
     * still null, the result stays 0.
     */
    public ReaderOutcome outcome;
    /**
     * displayMessage sets this on SEE_PHONE. It is reset at the start of each initPaypassKernel
     * and read on timeout to choose 7054 over 7005.
     */
    public boolean aborted = false;
    public KernelBridge.UiUpdateCallback uiCallback;


    public static PaypassHandler getInstance() {
        if (instance == null) {
            instance = new PaypassHandler();
        }
        return instance;
    }

    /**
     * Returns Status.APPROVED's status code on approval, and the onlineProcessing value for
     * ONLINE_REQUEST or for a refund ending in END_APPLICATION. Other statuses map to 7053, 7004,
     * 7056 or 7005. A missing outcome returns 0. On any exception, the value reached so far is
     * returned and clean is skipped.
     */
    public int initPaypassKernel(Context context, String bundleArray, int cvmMax, byte[] TRMData, byte[] authData, byte[] EDCData, KernelBridge.UiUpdateCallback callback, boolean useTerminalCap, boolean useTRMData, boolean isProductionMode) {
        NfcSession.getInstance().getLogger().debug("PaypassHandler", "initPaypassKernel (" + bundleArray + ") : " + HexUtils.bytesToHex(authData));
        this.uiCallback = callback;
        this.aborted = false;
        NfcSession.getInstance().getLogger().debug("PaypassHandler", "isProductionMode value = " + isProductionMode);

        int finalResult = 0;
        boolean isRefundTransaction = false;
        try {
            // initMposLibrary
            initMposLibrary(context, EDCData, isProductionMode);

            // the outcome's latch, made before the kernel starts
            if (outcomeLatch != null) {
                // Releasing the old latch first lets any thread still waiting on the previous
                // transaction return instead of blocking.
                outcomeLatch.countDown();
                outcomeLatch = null;
            }
            outcomeLatch = new CountDownLatch(1);

            // activate mpos lib
            final PaymentDataImpl paymentData = new PaymentDataImpl(bundleArray, EDCData);
            // The latch already exists before this call, so an outcome delivered during or just
            // after the call is not lost.
            transactionApi.proceedWithMastercardTransaction(paymentData, authData);
            TlvNode nodeTransactionEnv = TlvNode.find(EDCData, 0xE3);
            if (nodeTransactionEnv.getValue() != null) {
                byte[] transactionEnv = nodeTransactionEnv.getValue();
                if (TlvNode.find(transactionEnv, PaymentTag.TRANSACTION_TYPE.getTag()) != null) {
                    NfcSession.getInstance().getLogger().debug("PaypassHandler", "TransactionType: " + TlvNode.find(transactionEnv, PaymentTag.TRANSACTION_TYPE.getTag()).getHexValue());
                    // isRefundTransaction is true only when the hex transaction type in template
                    // E3 of EDCData equals the SDK's refund code.
                    isRefundTransaction = TlvNode.find(transactionEnv, PaymentTag.TRANSACTION_TYPE.getTag()).getHexValue().equals(TransactionType.TRANSACTION_TYPE_REFUND.getCode());
                }
            }

            // wait for the transaction outcome
            // The whole card interaction is bounded to 3000 ms. On expiry the transaction is
            // aborted and the result is 7054 if displayMessage saw SEE_PHONE, otherwise 7005.
            if (!outcomeLatch.await(3000, TimeUnit.MILLISECONDS)) {
                if (aborted)// See Phone failure
                {
                    finalResult = 7054;
                } else {
                    finalResult = 7005;
                }
                transactionApi.abortTransaction();

            } else {
                if (outcome != null) {
                    // The SDK status chooses the branch below; the online branch also takes a
                    // refund that ends in END_APPLICATION.
                    if (outcome.getOutcomeParameterSet().getStatus() == Status.APPROVED) {
                        // Transaction approved offline
                        finalResult = Status.APPROVED.getStatus();
                    } else if (outcome.getOutcomeParameterSet().getStatus() == OutcomeParameterSet.Status.ONLINE_REQUEST || (isRefundTransaction && outcome.getOutcomeParameterSet().getStatus() == Status.END_APPLICATION)) {
                        // send data to sdk android for online approval
                        byte[] databaseArray = new byte[10240];
                        // Records are appended in this order: outcome data records, then 9F21 from
                        // template E3, then 9F15 from template E0, then the discretionary
                        // additional information. The capacity is a fixed 10240 bytes. If the
                        // records exceed it, put throws BufferOverflowException and the outer
                        // catch returns 0.
                        ByteBuffer databaseArrayBuffer = ByteBuffer.wrap(databaseArray);
                        for (BerTlv recordValue : outcome.getDataRecordContents()) {
                            byte[] value = recordValue.toByteArray();
                            databaseArrayBuffer.put(value);
                            // The array returned by toByteArray is zeroed once its bytes are in
                            // the buffer, so the card data does not linger in it.
                            Arrays.fill(value, (byte) 0);
                        }

                        // Add tag 9F21 from template E3
                        databaseArrayBuffer.put(TlvNode.find(TlvNode.find(EDCData, 0xE3).getValue(), 0x9F21).getBytes());
                        // Add tag 9F15 from template E0
                        databaseArrayBuffer.put(TlvNode.find(TlvNode.find(EDCData, 0xE0).getValue(), 0x9F15).getBytes());
                        for (BerTlv recordValue : outcome.getDiscretionaryData().getAdditionalInformation()) {
                            byte[] value = recordValue.toByteArray();
                            databaseArrayBuffer.put(value);
                            Arrays.fill(value, (byte) 0);
                        }

                        byte[] transactionDatabase = null;

                        // position() counts the bytes written, so copyOf trims the buffer to
                        // exactly the TLV data. For example, records of 200 and 40 bytes plus the
                        // 9F21 and 9F15 entries at 6 and 5 bytes give 251.
                        int databaseLength = databaseArrayBuffer.position();
                        if (databaseLength >= 0) {
                            transactionDatabase = Arrays.copyOf(databaseArray, databaseLength);
                        }
                        // The outcome's CVM and both terminal flags are passed along, and the JNI
                        // return value becomes the result unchanged.
                        finalResult = SSKernelJNI.onlineProcessing(bundleArray, TRMData, transactionDatabase, outcome.getOutcomeParameterSet().getCvm().getCVM(), useTerminalCap, useTRMData);

                        // clear sensitive informatiom
                        Arrays.fill(databaseArray, (byte) 0);
                        if (transactionDatabase != null) {
                            Arrays.fill(transactionDatabase, (byte) 0);
                        }
                    } else if (outcome.getOutcomeParameterSet().getStatus() == Status.SELECT_NEXT) {
                        finalResult = 7053;
                    } else if (outcome.getOutcomeParameterSet().getStatus() == Status.DECLINED || outcome.getOutcomeParameterSet().getStatus() == Status.TRY_ANOTHER_INTERFACE) {
                        finalResult = 7004;
                    } else if (outcome.getOutcomeParameterSet().getStatus() == Status.TRY_AGAIN) {
                        finalResult = 7056;
                    } else if (outcome.getOutcomeParameterSet().getStatus() == Status.END_APPLICATION) {
                        // For END_APPLICATION outside the refund case, a non-zero execution time
                        // for the previous card command gives 7053, and zero gives 7056.
                        long timeTaken = cardCommunication.getPreviousCommandExecutionTime();
                        if (timeTaken != 0) {
                            finalResult = 7053;
                        } else {
                            finalResult = 7056;
                        }

                    } else {
                        finalResult = 7005;
                    }
                }
            }
        } catch (Exception exception) {
            NfcSession.getInstance().getLogger().logThrowable(exception, "PaypassHandler", "run: ");
            return finalResult;
        }
        try {
            // Runs after every path that completes, including timeout. A failure here is only
            // logged and does not change the result.
            transactionApi.clean();

        } catch (Exception finalException) {
            NfcSession.getInstance().getLogger().logThrowable(finalException, "PaypassHandler", "run: ");
        }
        return finalResult;
    }

    /**
     * Must run before each transaction. It clears outcome and takes the NFC provider, throwing
     * IllegalArgumentException when there is none. It then registers this object as both
     * transaction observer and display provider, and initializes the library to obtain
     * transactionApi. Next it selects the MPOS profile and, when template E3 is present, pushes
     * the update-data tag. Configuration, library and reader-busy exceptions are logged and not
     * rethrown.
     */
    public final void initMposLibrary(Context context, byte[] clgTrmData, boolean isProductionMode) {
        // set transaction happening to null
        // It is used to check status
        outcome = null;
        configuration = terminalSdk.getConfiguration();

        cardCommunication = NfcConnectorProvider.getProvider();
        if (cardCommunication == null) {
            throw new IllegalArgumentException("NFC is not ready");
        }
        try {
            sdkLogger = new TransactionLoggerAdapter();
            AssetResourceProvider resourceProvider = new AssetResourceProvider(context, clgTrmData, isProductionMode);

            configuration.withLogger(sdkLogger).withCardCommunication(cardCommunication).withTransactionObserver(this).withResourceProvider(resourceProvider).withUnpredictableNumberProvider(new RandomNumberProvider()).withMessageDisplayProvider(this);

            transactionApi = configuration.initializeLibrary();
            configuration.setInterface(cardCommunication.getDescription());
            configuration.selectProfile("MPOS");
            TlvNode nodeTransactionEnv = TlvNode.find(clgTrmData, 0xE3);

            // Check Update Data Tag
            if (nodeTransactionEnv.getValue() != null) {
                // The tag is declared as binary with length 0 to 0xFF. Its raw value is the
                // country code node's full TLV encoding, converted to hex.
                Tag tag = new Tag(PaymentTag.TAG_UPDATE_DATA.getTagBytes(), Tag.Format.b, 0, 0xFF, "Update data");
                BerTlv tlv = new BerTlv(tag);

                TlvNode node = TlvNode.find(nodeTransactionEnv.getValue(), PaymentTag.TRANSACTION_COUNTRY_CODE.getTag());
                String value = "";
                if (node != null) {
                    value = HexUtils.bytesToHex(node.getBytes());
                }
                tlv.setRawBytes(new ByteArrayWrapper(value));
                // A rejected update is only logged, and initialization carries on.
                try {
                    configuration.update(tlv);
                } catch (ConfigurationException e) {
                    NfcSession.getInstance().getLogger().verbose("PaypassHandler", "initializeMposLibrary: ConfigurationException was encountered " + e.getMessage());
                }
            }
        } catch (ConfigurationException e) {
            NfcSession.getInstance().getLogger().verbose("PaypassHandler", "initializeMposLibrary: ConfigurationException was encountered " + e.getMessage());
        } catch (LibraryCheckedException e) {
            NfcSession.getInstance().getLogger().verbose("PaypassHandler", "initializeMposLibrary: LibraryCheckedException was encountered " + e.getMessage());
        } catch (ReaderBusyException e) {
            NfcSession.getInstance().getLogger().verbose("PaypassHandler", "initializeMposLibrary: ReaderBusyException was encountered " + e.getMessage());
        }
    }

    @Override
    public void displayMessage(UserInterfaceData data) {
        NfcSession.getInstance().getLogger().debug("PaypassHandler", "displayMessage : " + data.getMessageIdentifier().getUIRDMessage());
        if (data.getMessageIdentifier() == UserInterfaceData.UIRDMessageID.SEE_PHONE) {
            aborted = true;
            try {
                transactionApi.abortTransaction();
            } catch (Exception e) {
                NfcSession.getInstance().getLogger().logThrowable(e.getCause(), "PaypassHandler", "mTransactionApi.abortTransaction(): ");
            }

        } else if (data.getStatus() == UserInterfaceData.UIRDStatus.CARD_READ_SUCCESSFULLY) {
            if (uiCallback != null) {
                uiCallback.updateUI(23);
            }
        } else {
            // play tone
            ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
            toneGenerator.startTone(ToneGenerator.TONE_SUP_CONGESTION, 600);
        }

    }

    @Override
    public void transactionOutcome(ReaderOutcome outcome) {
        // The outcome is stored before the countdown, so initPaypassKernel sees it once await
        // returns. outcomeLatch is used without a check, so a transaction must already have been
        // started.
        this.outcome = outcome; // this should be approve or decline or someother value
        // log outcome
        NfcSession.getInstance().getLogger().debug("PaypassHandler", "Transaction Summary : " + this.outcome.toString());
        outcomeLatch.countDown();
    }
}
