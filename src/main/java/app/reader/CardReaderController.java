/*
 * Drives a Bluetooth PIN pad card reader by building byte commands, sending each one through
 * processResponse, and turning the reader's framed replies and unsolicited event frames into
 * callbacks on the base class. Every request is a ReaderCommand created with one of the PP_* class
 * bytes plus a payload. processResponse sends it synchronously, finds the response frame in the
 * reply, checks its XOR checksum and stores the status and data on that same command object, and
 * callers treat getType() == null as success. Event frames that isValidFrame accepts are
 * dispatched by raiseEvent on new threads to card-present, PIN, approval, failure and online-host
 * handling. These handlers share state through fields such as ksn, eventData, approvedData,
 * cardData, paymentType and transactionActive. connectAndHandshake must run first, because it
 * fills readerInfo2, which the version checks, the handshake and later card handling read.
 */
package app.reader;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumSet;

import lanvario.emv.config.EmvConfigProvider;
import bluetooth.reader.BluetoothReader;
import bluetooth.reader.DeviceInfo;
import bluetooth.reader.FrameParser;
import bluetooth.reader.FrameParserBuilder;
import bluetooth.reader.ReaderCommand;
import bluetooth.reader.TlvUtil;
import app.crypto.CryptoHelper;
import crypto.CipherUtil;
import cardreader.BaseDeviceManager;
import cardreader.ReaderConfig;
import cardreader.ReaderRegistry;
import model.EncodeRequest;
import model.ItemDetails;
import model.ListItem;
import payment.ConfigurationMode;
import payment.PinKeyType;
import payment.ReaderHandlerType;
import payment.ReaderIOType;
import payment.ReaderPaymentType;
import payment.ReaderSupportFeatureType;
import payment.ReaderWorkFlowState;
import util.MainThreadRunner;
import app.util.hex.HexUtils;

/**
 * Singleton controller for the reader. getInstance creates the one instance and resets it, and
 * every command goes over the shared link returned by BluetoothReader.getInstance(). The public
 * fields act as session state shared between the command methods, the event threads started by
 * raiseEvent and the PinWaiter thread.
 */
public class CardReaderController extends CardReaderBase {
    /**
     * Default reply wait in milliseconds. reset copies it into timeoutMs, so changing this static
     * only affects instances that are reset afterwards.
     */
    public static int defaultTimeoutMs = 60000;
    /**
     * Set by getInstance, not by the constructor. While it is non-null, constructing another
     * controller throws AssertionError. The pin-entered event passes it to notifyPinRequired.
     */
    public static CardReaderController instance;
    /**
     * Device info from the last connectAndHandshake. It is static and null until that runs, and it
     * is read by the version checks, the handshake and onCardEvent, so those need a successful
     * connect first.
     */
    public static DeviceInfo readerInfo2;
    /**
     * Appended after the 32-byte challenge in the handshake digest, so a reader reply only matches
     * if it was computed over these same bytes.
     */
    public static final byte[] salt = new byte[32];
    /**
     * App versions that handshakeAndVerifyReaderApp accepts without the challenge exchange. The
     * compare is an exact string match.
     */
    public static final String[] SUPPORTED_VERSIONS = {"1.2.0.0", "1.3.0.2"};

    // for production reader
    public static final byte[] productionMarker = {(byte) 0xED, (byte) 0xDB, 0x24};

    /**
     * Command class bytes passed to ReaderCommand.create. The first payload byte written by each
     * sender then selects the operation inside that class, so the same sub-byte means different
     * things under different classes: 0x05 is sent under PP_DEVICE_CMD by sendInitSequence, under
     * PPK_TERM_CMD by sendTermParams and under PP_SND_CMD by sendApdu.
     */
    private static final byte PP_KEY_CMD = 0x31;
    private static final byte PP_DUKPT_CMD = 0x32;
    private static final byte PP_SND_CMD = 0x33;
    private static final byte PP_TERM_CMD2 = 0x34;
    private static final byte PPK_TERM_CMD = 0x35;
    private static final byte PP_DEVICE_CMD = 0x36;

    /**
     * Sub-command byte that leads the date and time payload built by sendDateTime.
     */
    private static final int PP_DATETIME = 0x02;

    // addresses where to store the firmware
    private static final int APP_BLOCK_START = 0x00200000;

    // addresses where to store the firmware with ARM
    private static final int APP_BLOCK_START_ARM = 0x08000000;

    /**
     * Erase step size. eraseFirmware issues one sendWriteFirmware per 131072-byte sector, starting
     * at the chosen block start.
     */
    private static final int FLASH_SECTOR_SIZE = 128 * 1024;

    /**
     * Frame type codes carried in byte 1 of unsolicited reader frames. isValidFrame hands them to
     * raiseEvent, whose switch picks the handler. Types from 0x40 up are raised whenever they
     * arrive; lower ones are raised only while a card wait is armed.
     */
    private static final int EVENT_MAGNETIC_CARD = 0x06;
    private static final int EVENT_SMART_CARD_IN = 0x07;
    private static final int EVENT_ENTER_PIN = 0x41;
    private static final int EVENT_CANCEL_PIN = 0x42;
    private static final int EVENT_BYPASS_PIN = 0x43;
    private static final int EVENT_INIT_PIN = 0x44;
    private static final int EVENT_CL_START = 0x45;
    private static final int CORE_EVENT_APPROVED = 0x46;
    private static final int CORE_EVENT_FAILED = 0x47;
    private static final int CORE_EVENT_ONLINE_HOST = 0x48;
    private static final int CORE_EVENT_WAIT_FOR_CARD_TIMEOUT = 0x49;
    private static final int CORE_EVENT_PERFORM_PIN_VERIFICATION = 0x4A;
    private static final int CORE_EVENT_PIN_ENTERED = 0x4B;
    private static final int CORE_EVENT_PERFORM_CVM_PIN_ENTERED = 0x50;

    /**
     * Status codes returned by the PIN poll in PinWaiter. CODE_PRT_TIMEOUT makes the waiter pause
     * 200 ms and poll again, and CODE_PRT_BYPASS_PIN ends the wait as a bypass.
     */
    private static final int CODE_PRT_TIMEOUT = 8;
    private static final int CODE_PRT_BYPASS_PIN = 41;

    /**
     * Request of the current transaction. onTransactionResult2 stores it, handlePinEvent reads it
     * to build the online PIN command, and clearSession sets it back to null.
     */
    public EncodeRequest transactionRequest;
    /**
     * Card result from onCardEvent. Its name and enabled flag are reused when a contact payment
     * completes. Approvals, declines and generic failures clear it.
     */
    public ListItem cardData;
    /**
     * Copy of the TLV data from the last online-host or PIN-verification event.
     * notifyTransactionComplete and startTransactionFromTags parse it later, and clearSession
     * nulls it.
     */
    public byte[] eventData;
    /**
     * When true, powerOnCard reports failure even after the card was powered. setCardPowerBlocked
     * sets it, and a contactless-start event clears it.
     */
    public boolean cardPowerDisabled;

    // for production reader
    public boolean productionReader;

    // for firmware updater
    public boolean armFirmware;

    /**
     * connectAndHandshake fills this with the reader's hardware version string. getFirmwareVersion
     * returns the inherited firmware field instead, which reset sets to null.
     */
    public String firmwareVersion;  // don't use same as firmware var
    /**
     * Reader configuration found for this reader at connect time, with its ARM flag set.
     * buildOnlinePinCommand uses it to choose a fixed key index.
     */
    public ReaderConfig otaInfo;
    /**
     * Amount hex string from the last sendPaymentRequest. It is kept so a contactless
     * PIN-verification event can use it as the request title.
     */
    public String currentAmount;
    /**
     * Last state passed to onKeyRequest, or Ready after sendStopPolling. onContextReady also
     * cancels when this is Processing or Authorising.
     */
    public ReaderWorkFlowState workFlowState;
    /**
     * True from a card result or a contactless start until a result, decline or failure arrives.
     * An online-host event is acted on only while this is true.
     */
    public boolean transactionActive;
    /**
     * Key serial number bytes from the last successful increaseDukpt, exposed as hex by getLabel.
     * magstripeKsn keeps the one taken for a swipe, which getVersion reads.
     */
    public byte[] ksn;
    public byte[] magstripeKsn;
    /**
     * Last battery percentage read by getStatus, capped at 100. getRetryCount returns this cached
     * value without querying the reader.
     */
    public int batteryLevel;

    // Timeout
    public int timeoutMs;

    public int appBlockSize;
    /**
     * reset sets this to 64. A value above 32 makes connectAndHandshake send the term parameters
     * with 4 instead of 2 in the fourth position.
     */
    public int blockSize;
    /**
     * Listener for PIN data. onStatusUpdate and onTransactionResult2 replace it, and the PIN paths
     * skip the data call while it is null.
     */
    public BaseDeviceManager.DataListener callback;
    /**
     * onSessionEnd sets this so a running PinWaiter returns at its next poll without notifying
     * anyone. onTransactionResult2 clears it before starting a new wait.
     */
    public boolean cancelPin;
    /**
     * Frame parser installed by initReader and returned by getTerminalInfo.
     */
    public FrameParser statusListener;
    /**
     * Set true once a card-wait setup has armed the reader. isValidFrame raises event types below
     * 0x40 only while this flag and the detached state are both set. setCardWaitState(false)
     * clears it.
     */
    public boolean waitingForCard = false;
    /**
     * Copy of the approval event's TLV data, from which onInitialized takes the result tag and
     * link.
     */
    public byte[] approvedData = null;
    /**
     * How the current card was presented. The entry methods and the events set it, and the
     * notifications report it.
     */
    public ReaderPaymentType paymentType = ReaderPaymentType.ReaderPaymentTypeContact;
    /**
     * Used only when IO timing is enabled. During encodeString it first holds the start time and
     * afterwards the elapsed milliseconds.
     */
    public long ioStartTime = 0L;
    /**
     * cardLock serialises the three card-wait setups. cancelLock serialises canConnect with
     * cancelWaitContactless, so their detached check and teardown are not interleaved.
     */
    public final Object cardLock = new Object();
    public final Object cancelLock = new Object();

    /**
     * Only guards against a second instance. getInstance assigns the field and then calls reset,
     * which installs the frame parser.
     */
    public CardReaderController() {
        if (instance != null) {
            throw new AssertionError("Duplication of singleton instance");
        }
    }

    /**
     * Creates the singleton on first use. The reset call gives a new instance its default timeout,
     * block sizes and frame parser before anything is sent.
     */
    public static CardReaderController getInstance() {
        if (instance == null) {
            instance = new CardReaderController();
            instance.reset();
        }
        return instance;
    }

    @Override
    public ReaderIOType getIoType() {
        return ReaderIOType.ReaderIOTypeBluetooth;
    }

    public final int versionToInt(String ver) {
        int retVer = 0;
        String[] tmpArr = ver.split("\\.");
        int factor = 1000000;
        if (tmpArr.length > 0) {
            if (tmpArr.length == 4) {
                retVer += Integer.valueOf(tmpArr[0]) * factor;
                factor /= 100;
                retVer += Integer.valueOf(tmpArr[1]) * factor;
                factor /= 100;
                retVer += Integer.valueOf(tmpArr[2]) * factor;
                retVer += Integer.valueOf(tmpArr[3]);
            }
        }
        return retVer;
    }

    /**
     * Sends the configuration mode as its enum ordinal, encoded by TlvUtil.encodeInt after the
     * 0x12 sub-byte, so reordering ConfigurationMode changes what the reader receives.
     */
    public final ReaderCommand sendReaderType(ConfigurationMode mode) {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        try {
            command.write(0x12);
            command.write(TlvUtil.encodeInt(mode.ordinal()));
        } catch (IOException ignored) {
        }
        ReaderCommand response = ReaderCommand.create(PP_DEVICE_CMD).setData(command.toByteArray());
        processResponse(response);
        return response;
    }

    @Override
    public EnumSet<ReaderSupportFeatureType> getSupportedFeatures() {
        EnumSet<ReaderSupportFeatureType> features = EnumSet.of(ReaderSupportFeatureType.ReaderSupportFeatureTypeICC,
                ReaderSupportFeatureType.ReaderSupportFeatureTypeMagstripe,
                ReaderSupportFeatureType.ReaderSupportFeatureTypeBluetooth,
                ReaderSupportFeatureType.ReaderSupportFeatureTypePIN,
                ReaderSupportFeatureType.ReaderSupportFeatureTypeOnBoardKernel);
        // Contactless is advertised only when the serial number is set, is non-empty and does not
        // start with "6". For example, "5001" adds it and "6001" does not.
        String serialNumber = this.serial;
        if (serialNumber != null && !serialNumber.equalsIgnoreCase("") && !this.serial.startsWith("6")) {
            features.add(ReaderSupportFeatureType.ReaderSupportFeatureTypeContactless);
        }
        return features;
    }

    /**
     * Returns true at once for the listed app versions. Otherwise it sends a 32-byte random
     * challenge and accepts the reader only if the reply payload equals SHA-256 of the challenge
     * followed by the salt, with the inversion described below. Needs readerInfo2 from
     * connectAndHandshake.
     */
    public final boolean handshakeAndVerifyReaderApp() {
        for (String version : SUPPORTED_VERSIONS) {
            if (version.equals(readerInfo2.getAppVersion())) {
                return true;
            }
        }
        byte[] challenge = CryptoHelper.randomBytes(32);
        ReaderCommand response;
        if (versionToInt(readerInfo2.getAppVersion()) >= versionToInt("3.3.0.0")) {
            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getLogger().debug("BP50 current version above 3.3.0.0  , send extra info during handshake...");
            }
            ReaderConfig config = ReaderRegistry.find(getReaderInfo());
            response = sendHandshakeWithVersion(challenge, versionToInt(config.getVersion()), config.isForceUpdate());
        } else {
            response = sendHandshake(challenge);
        }
        // A null type means processResponse found a valid response frame with success status. An
        // error, a missing reply or a bad checksum falls through to false.
        if (response != null && response.getType() == null) {
            // challenge followed by the salt, every 8th byte from index 3 inverted
            byte[] buffer = new byte[64];
            System.arraycopy(challenge, 0, buffer, 0, 32);
            System.arraycopy(salt, 0, buffer, 32, 32);
            for (int i = 3; i < 64; i += 8) {
                buffer[i] ^= 0xff;
            }
            // The digest is compared with the whole reply payload, so a reply of any length other
            // than 32 bytes fails.
            byte[] expected = CipherUtil.sha256(buffer);
            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getLogger().debug("mobile calculated : " + HexUtils.bytesToHex(response.getExtra()));
                BaseDeviceManager.getFactory().getLogger().debug("SHA256 calculated : " + HexUtils.bytesToHex(expected));
            }
            return Arrays.equals(expected, response.getExtra());
        }
        return false;
    }

    /**
     * A timeout of 0 is replaced by 30 before encoding. onCardEvent passes the card result's count
     * here.
     */
    public final ReaderCommand sendPinTimeout(int timeout) {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        try {
            command.write(0x13);
            command.write(TlvUtil.encodeInt(timeout == 0 ? 30 : timeout));
        } catch (IOException ignored) {
        }
        ReaderCommand response = ReaderCommand.create(PP_DEVICE_CMD).setData(command.toByteArray());
        processResponse(response);
        return response;
    }

    /**
     * Restores the defaults and reinstalls the frame parser. It does not touch readerInfo2 or the
     * session data that clearSession clears.
     */
    public void reset() {
        waitingForCard = false;
        timeoutMs = defaultTimeoutMs;
        ksn = null;
        magstripeKsn = null;
        firmware = null;
        appBlockSize = 0x80;
        blockSize = 0x40;
        cancelPin = false;
        productionReader = false;
        initReader();
    }

    /**
     * Payload is 0x08, the flash address as four little-endian bytes, a zero byte, then length
     * bytes of firmware starting at index. Address 0x00200400 is sent as 00 04 20 00.
     */
    public ReaderCommand sendFirmwareChunk(int offset, byte[] firmware, int index, int length) {
        ByteArrayOutputStream cmdStream = new ByteArrayOutputStream();
        cmdStream.write(0x08);
        cmdStream.write(offset & 0xFF);
        cmdStream.write((offset >> 8) & 0xFF);
        cmdStream.write((offset >> 16) & 0xFF);
        cmdStream.write((offset >> 24) & 0xFF);
        cmdStream.write(0);
        cmdStream.write(firmware, index, length);

        ReaderCommand response = ReaderCommand.create(PP_DEVICE_CMD).setData(cmdStream.toByteArray());
        processResponse(response);

        return response;
    }

    /**
     * Single-byte PIN pad command. onSessionEnd sends it before stopping the session.
     */
    public final ReaderCommand sendAbortRequest() {
        ReaderCommand response = ReaderCommand.create(PPK_TERM_CMD).setSingleData((byte) 0x22);
        processResponse(response);
        return response;
    }

    public final boolean verifyReaderAppClientMatchWithOTAVersion() {
        ReaderConfig config = ReaderRegistry.find(getReaderInfo());
        boolean matched = false;
        if (config != null) {
            if ("SS_PINPAD_APP".equals(readerInfo2.getAppName()) && config.getVersion().equals(readerInfo2.getAppVersion())) {
                return true;
            }
            if (config.isForceUpdate()) {
                if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                    BaseDeviceManager.getFactory().getLogger().debug("verifyReaderAppClientMatchWithOTAVersion :: ALLOW force update by configuration");
                }
            } else if (!readerInfo2.getAppVersion().startsWith("3.0.0.") && versionToInt(readerInfo2.getAppVersion()) > 3000000) {
                // Reached only for apps newer than 3.0.0.x. The target version must also pack
                // above 3000000, or the check fails.
                int currentVersion = versionToInt(readerInfo2.getAppVersion());
                int targetVersion = versionToInt(config.getVersion());
                if (currentVersion <= 3000000 || targetVersion <= 3000000) {
                    return matched;
                }
                // the last two digits identify the bank's binary
                if (currentVersion % 100 != targetVersion % 100) {
                    if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                        BaseDeviceManager.getFactory().getLogger().debug("verifyReaderAppClientMatchWithOTAVersion :: FAILED due to Cross BANK's binary version");
                    }
                    return matched;
                }
                if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                    BaseDeviceManager.getFactory().getLogger().debug("verifyReaderAppClientMatchWithOTAVersion :: ALLOW OTA update between same BANK's binary");
                }
            } else {
                if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                    BaseDeviceManager.getFactory().getLogger().debug("verifyReaderAppClientMatchWithOTAVersion :: ALLOW update previous old versioning format before 3.0.0.x");
                }
            }
            // Every branch that did not return false above ends here and accepts.
            matched = true;
        }
        return matched;
    }

    @Override
    public String getSerial() {
        return serial;
    }

    /**
     * Wraps the raw bytes in the encrypted-data command, setting the key-serial flag when DUKPT is
     * enabled in the factory.
     */
    @Override
    public void onRawResponse(final byte[] buffer) {
        sendEncryptedData(BaseDeviceManager.getFactory().isDukptEnabled(), buffer);
    }

    /**
     * PinWaiter polls this repeatedly with a 5 second reply timeout. The status code it returns
     * tells the waiter whether to poll again, treat the PIN as bypassed, give up, or go on to the
     * PIN block request.
     */
    public final ReaderCommand buildPinStartCommand() {
        ReaderCommand response = ReaderCommand.create(PPK_TERM_CMD).setSingleData((byte) 0x21).setTimeout(5000L);
        processResponse(response);
        return response;
    }

    /**
     * Sends three setup commands from one 10-byte scratch array, rewinding offset between them so
     * each command takes only the bytes just written: 2, then 6, then 6. Only the third command's
     * result is returned, and the first two results are not checked.
     */
    public final ReaderCommand sendInitSequence() {
        byte[] bytearr = new byte[10];
        int offset = 0;
        bytearr[offset++] = 0x05;
        bytearr[offset++] = (byte) 0x00;
        processResponse(ReaderCommand.create(PP_DEVICE_CMD).setDataRange(bytearr, 0, offset));
        offset = 0; // reset

        bytearr[offset++] = 0x10;
        bytearr[offset++] = 0x03;
        bytearr[offset++] = (byte) 0xff;
        bytearr[offset++] = 0x00;
        bytearr[offset++] = 0x00;
        bytearr[offset++] = 0x00;
        processResponse(ReaderCommand.create(PPK_TERM_CMD).setDataRange(bytearr, 0, offset));
        offset = 0; // reset

        byte timeout2 = (byte) 11;
        bytearr[offset++] = timeout2;
        bytearr[offset++] = 0x00;
        bytearr[offset++] = 0x00;
        bytearr[offset++] = (byte) 0x80;
        bytearr[offset++] = 0x40;
        bytearr[offset++] = 0x00;
        ReaderCommand response = ReaderCommand.create(PPK_TERM_CMD).setDataRange(bytearr, 0, offset);
        processResponse(response);

        return response;
    }

    /**
     * Tears down any card wait through canDisconnect. It then cancels the workflow only when a
     * transaction is active or the state is Processing or Authorising, clearing transactionActive
     * before sending the cancel.
     */
    @Override
    public void onContextReady(Context context) {
        if (BaseDeviceManager.getFactory().getLogger().isInfoEnabled()) {
            BaseDeviceManager.getFactory().getLogger().info("handleReaderEnterBackground");
        }

        canDisconnect(context);

        if (!transactionActive && (workFlowState != ReaderWorkFlowState.ReaderWorkFlowStateProcessing && workFlowState != ReaderWorkFlowState.ReaderWorkFlowStateAuthorising)) {
            return;
        }

        transactionActive = false;

        if (BaseDeviceManager.getFactory().getLogger().isInfoEnabled()) {
            BaseDeviceManager.getFactory().getLogger().info("handleReaderEnterBackground:: setReaderWorkFlowState(ReaderWorkFlowStateCancelled)");
        }

        onKeyRequest(ReaderWorkFlowState.ReaderWorkFlowStateCancelled);
    }

    /**
     * Stores the listener for later PIN callbacks, then sends the single 0x50 request. The reply
     * is neither returned nor inspected.
     */
    @Override
    public void onStatusUpdate(BaseDeviceManager.DataListener listener) {
        callback = listener;
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        command.write(0x50);

        processResponse(ReaderCommand.create(PPK_TERM_CMD).setData(command.toByteArray()));
    }

    /**
     * Converts the text with String.getBytes(), which uses the platform default charset, and sends
     * it through sendMessage.
     */
    public final ReaderCommand sendDisplayText(String text) {
        return sendMessage(text.getBytes());
    }

    /**
     * Resends the whole init sequence before every message, then sends 0x01 0x01 followed by the
     * text bytes. sendProgress therefore pays for that sequence on each firmware chunk.
     */
    public final ReaderCommand sendMessage(byte[] text) {
        sendInitSequence();

        ReaderCommand response = null;

        try {
            ByteArrayOutputStream command = new ByteArrayOutputStream();
            command.write(0x01);
            command.write(0x01);
            command.write(text);

            response = ReaderCommand.create(PPK_TERM_CMD).setData(command.toByteArray());

            processResponse(response);
        } catch (IOException ignored) {
        }

        return response;
    }

    /**
     * Builds the transaction request from a timeout byte derived from the factory timeout, the
     * online flag, and the request's quality, width and inversion, ending with a zero byte for 10
     * bytes in all.
     */
    public final ReaderCommand buildTransactionRequest(EncodeRequest request, boolean bEMVOnline) {
        byte[] bytes = new byte[255];
        int offset = 0;

        int Timeout = BaseDeviceManager.getFactory().getTimeout();

        // Values above 255 are taken as milliseconds and converted to seconds, 0 becomes 30, and
        // then 3 is added. So 60000 gives 63, 0 gives 33 and 45 gives 48. Only the low byte is
        // sent.
        if (Timeout > 255) {
            Timeout /= 1000;
        } else if (Timeout == 0) {
            Timeout = 30;
        }

        Timeout += 3;

        bytes[offset++] = 0x20;
        bytes[offset++] = 0x00;
        bytes[offset++] = 0x01;
        bytes[offset++] = 0x2A;
        bytes[offset++] = (byte) (Timeout & 0xFF);
        bytes[offset++] = (byte) (bEMVOnline ? 0x01 : 0x00);
        bytes[offset++] = (byte) (request.getQuality() & 0xFF);
        bytes[offset++] = (byte) (request.getWidth() & 0xFF);
        bytes[offset++] = (byte) (request.isInverted() ? 0x01 : 0x00);

        String sLabel = "";

        System.arraycopy(sLabel.getBytes(), 0, bytes, offset, 0);
        bytes[offset++] = 0x00;

        ReaderCommand response = ReaderCommand.create(PPK_TERM_CMD).setDataRange(bytes, 0, offset);
        processResponse(response);

        return response;
    }

    /**
     * Accepts a device whose Bluetooth name begins with "PP0". For example, "PP012" matches and
     * "XPP0" does not.
     */
    @Override
    public boolean canProcess(BluetoothReader reader) {
        return reader != null && reader.getDevice() != null && reader.getDevice().getName().indexOf("PP0") == 0;
    }

    /**
     * In extended mode this returns the stop-session result instead of requesting a PIN block.
     * Otherwise the payload is 0x0C, the request width, the block format (2, or 4 with a fixed
     * key), a format code from the factory setting, zeros up to offset 20, the key index, a
     * two-byte big-endian length, and the hex-decoded charset bytes or 13 zero bytes when there
     * are none. The reply wait is 10 seconds.
     */
    public final ReaderCommand buildOnlinePinCommand(EncodeRequest request) {

        if (BaseDeviceManager.getFactory().isExtendedMode()) {
            return buildStopSession();
        }

        byte[] bytes = HexUtils.hexToBytes(request.getCharset());
        int len = 0;

        if (bytes != null) {
            len = bytes.length;
        }

        // With fixed keys and a matching configuration entry, keyIndex is that entry's index plus
        // 20, so index 3 selects key 23, and the block format becomes 4. Otherwise key 0 is sent
        // with format 2.
        byte keyIndex = 0;
        byte pinBlockFormat = 2;
        if (BaseDeviceManager.getFactory().getPinKeyType() == PinKeyType.FIXKey) {
            if (otaInfo != null) {
                int mid = otaInfo.findMidIndex();
                if (mid >= 0) {
                    keyIndex = (byte) ((mid + 20) & 0xFF);
                    pinBlockFormat = 4;
                }
            }
        }

        byte[] bCommand = new byte[1000];

        int offset = 0;
        bCommand[offset++] = (byte) 0x0C;  // Tag
        bCommand[offset++] = (byte) (request.getWidth() & 0xFF);
        bCommand[offset++] = pinBlockFormat;
        // ISO0 maps to 4, ISO1 to 5, and every other format to 13.
        switch (BaseDeviceManager.getFactory().getPinBlockFormat()) {
            case ISO0:
                bCommand[offset++] = 4;
                break;
            case ISO1:
                bCommand[offset++] = 5;
                break;
            default:
                bCommand[offset++] = 13;
                break;
        }
        // Pads from offset 4 up to 19 with zeros, so the key index always sits at offset 20.
        Arrays.fill(bCommand, offset, 20, (byte) 0);
        offset = 20;
        bCommand[offset++] = (byte) (keyIndex & 0xFF);
        bCommand[offset++] = (byte) ((len >> 8) & 0xFF);
        bCommand[offset++] = (byte) (len & 0xFF);

        // An 8-byte charset makes the payload 23 + 8 = 31 bytes. With no charset, 13 padding bytes
        // give 36.
        if (len > 0) {
            System.arraycopy(bytes, 0, bCommand, offset, len);
            offset += len;
        } else {
            Arrays.fill(bCommand, offset, offset + 13, (byte) 0);
            offset += 13;
        }

        ReaderCommand response = ReaderCommand.create(PPK_TERM_CMD).setDataRange(bCommand, 0, offset).setTimeout(10000L);

        processResponse(response);

        return response;
    }

    /**
     * Payload is 0x2C, a flag byte (1 when is_ksn), then the command bytes unchanged.
     */
    public ReaderCommand sendEncryptedData(boolean is_ksn, final byte[] command) {
        ByteArrayOutputStream cmdStream = new ByteArrayOutputStream();
        try {
            cmdStream.write(0x2C);
            cmdStream.write(is_ksn ? 1 : 0);
            cmdStream.write(command);
        } catch (IOException ignored) {
        }

        ReaderCommand response = ReaderCommand.create(PPK_TERM_CMD).setData(cmdStream.toByteArray());
        processResponse(response);
        return response;
    }

    /**
     * Start and stop polling send the same 0x23 byte and differ only in the compressed flag. When
     * that flag is set, processResponse passes 0 to sendAndReceive instead of the command's
     * timeout.
     */
    public final ReaderCommand sendStartPolling() {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        command.write(0x23);
        ReaderCommand response = ReaderCommand.create(PPK_TERM_CMD).setData(command.toByteArray());
        response.setCompressed(true);
        processResponse(response);
        return response;
    }

    @Override
    public boolean supportsPinpad() {
        return true;
    }

    /**
     * Also sets workFlowState to Ready, so onContextReady no longer sees a Processing or
     * Authorising state after a session stop.
     */
    public final ReaderCommand sendStopPolling() {
        workFlowState = ReaderWorkFlowState.ReaderWorkFlowStateReady;
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        command.write(0x23);
        ReaderCommand response = ReaderCommand.create(PPK_TERM_CMD).setData(command.toByteArray());
        response.setCompressed(false);
        processResponse(response);
        return response;
    }

    /**
     * The byte sent is inverted: true sends 0x00 and false sends 0x01.
     */
    public final ReaderCommand sendDisplayMode(boolean enable) {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        command.write(0x06);
        command.write(!enable ? 0x01 : 0x00);
        ReaderCommand response = ReaderCommand.create(PPK_TERM_CMD).setData(command.toByteArray());
        processResponse(response);
        return response;
    }

    /**
     * Each parameter is written as its low 8 bits after the 0x05 sub-byte. connectAndHandshake
     * sends 0,0,16,4,1,0 or 0,0,16,2,1,0 depending on blockSize.
     */
    public final ReaderCommand sendTermParams(int param1, int param2, int param3, int param4, int param5, int param6) {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        command.write(0x05);
        command.write(param1);
        command.write(param2);
        command.write(param3);
        command.write(param4);
        command.write(param5);
        command.write(param6);
        ReaderCommand response = ReaderCommand.create(PPK_TERM_CMD).setData(command.toByteArray());
        processResponse(response);
        return response;
    }

    /**
     * Ignores the reader argument and returns connectAndHandshake's code: 0 on success, 8902 when
     * the configuration check fails, and -1 otherwise.
     */
    @Override
    public int getResultCode(BluetoothReader reader) {
        return connectAndHandshake();
    }

    /**
     * Stops polling, which sets the state to Ready, then turns display mode on. Only the second
     * reply is returned.
     */
    public final ReaderCommand buildStopSession() {
        sendStopPolling();
        return sendDisplayMode(true);
    }

    /**
     * Compressed like the other card-state commands, so processResponse sends it with a zero
     * timeout.
     */
    public final ReaderCommand sendMagstripeRequest() {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        command.write(0x31);
        ReaderCommand response = ReaderCommand.create(PPK_TERM_CMD).setData(command.toByteArray());
        response.setCompressed(true);
        processResponse(response);
        return response;
    }

    @Override
    public void setConfigurationMode(ConfigurationMode mode) {
        sendReaderType(mode);
    }

    /**
     * Records the state first, then sends the matching command. Ready starts polling; Authorising,
     * Cancelled, Succeed and Failed each send their state command; any other state sends nothing.
     */
    @Override
    public void onKeyRequest(ReaderWorkFlowState state) {
        workFlowState = state;
        switch (state) {
            case ReaderWorkFlowStateReady: {
                sendStartPolling();
                break;
            }
            case ReaderWorkFlowStateAuthorising: {
                sendAuthorisingState();
                break;
            }
            case ReaderWorkFlowStateCancelled: {
                sendCancelCard();
                break;
            }
            case ReaderWorkFlowStateSucceed: {
                sendSucceedState();
                break;
            }
            case ReaderWorkFlowStateFailed: {
                sendFailedState();
                break;
            }
            default:
                break;
        }
    }

    public final ReaderCommand sendEnableMagstripe() {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        command.write(0x27);
        ReaderCommand response = ReaderCommand.create(PPK_TERM_CMD).setData(command.toByteArray());
        response.setCompressed(true);
        processResponse(response);
        return response;
    }

    /**
     * Firmware update. It loads the binary for this reader and core type, erases the application
     * area, and uploads the binary in getChunkSize() pieces at increasing flash addresses, showing
     * a progress message after each piece. It then finishes with sendEndFirmware, or erases again
     * if a chunk fails. requestConfirmation reports success only when every chunk was accepted,
     * and a missing or empty binary reports failure without touching flash.
     */
    @Override
    public void onSleep() {
        ReaderConfig ota = ReaderRegistry.find(getReaderInfo());
        ota.setArm(armFirmware);
        byte[] firmwareData = ota.readBinary();

        boolean hasError = false;
        if (firmwareData != null && firmwareData.length > 0) {
            int firmwareDataLength = firmwareData.length;
            // ARM cores are written from 0x08000000 and others from 0x00200000, the same starts
            // that eraseFirmware uses.
            int blockStart = armFirmware ? APP_BLOCK_START_ARM : APP_BLOCK_START;

            eraseFirmware();

            // Chunk count rounded up: 2500 bytes in 1024-byte chunks gives 3.
            int totalBlock = firmwareDataLength / getChunkSize();
            if (firmwareDataLength % getChunkSize() > 0) {
                totalBlock++;
            }

            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getLogger().debug("Start Updating Firmware");
            }

            // Kept as a double so the percentage is not truncated to zero by integer division. In
            // the 2500-byte case the display shows 0, 33 and 67 percent, because progress is sent
            // before each count increment.
            double currentBlock = 0;
            for (int iBlock = 0; iBlock < firmwareDataLength; ) {
                int sz = getChunkSize();
                // The last chunk is shortened to what remains, 452 bytes in the 2500-byte example.
                if (getChunkSize() + iBlock > firmwareDataLength) {
                    sz = (firmwareDataLength - iBlock);
                }

                ReaderCommand response = sendFirmwareChunk(blockStart + iBlock, firmwareData, iBlock, sz);
                if (response.getType() != null) {
                    hasError = true;
                    break;
                }
                sendProgress((currentBlock / totalBlock) * 100.0);

                iBlock += getChunkSize();
                currentBlock++;
            }

            // After a failed chunk the area is erased again rather than left partly written.
            if (hasError) {
                eraseFirmware();
            } else {
                sendEndFirmware();
            }

            requestConfirmation(!hasError);
            return;
        }

        // Also reached when the binary is null or empty, in which case nothing was erased.
        requestConfirmation(false);
    }

    public final ReaderCommand sendEnableContactless() {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        command.write(0x30);
        ReaderCommand response = ReaderCommand.create(PPK_TERM_CMD).setData(command.toByteArray());
        response.setCompressed(true);
        processResponse(response);
        return response;
    }

    /**
     * Re-initialises the smart card slot, turns display mode on and returns to polling through the
     * Ready state.
     */
    @Override
    public void onWake() {
        sendSmartCardInit(0);
        sendDisplayMode(true);
        onKeyRequest(ReaderWorkFlowState.ReaderWorkFlowStateReady);
    }

    /**
     * Arms the reader for a contact card or a swipe, and returns true at once if isDetached()
     * already reports a wait. A card already in the slot is powered and started directly.
     * Otherwise magstripe reading (fallback enabled) or contact reading is enabled, the wait
     * timeout is set and the wait stays armed for events. Each failed step ends the wait, calls
     * notifyComplete and returns false, except a failed power-on, which only ends the wait.
     */
    @Override
    public boolean canSelectApp(Context context, String data) {
        synchronized (cardLock) {
            if (isDetached()) {
                return true;
            }

            boolean waiting = true;
            setCardWaitState(waiting);
            setBusy(false, this);
            paymentType = ReaderPaymentType.ReaderPaymentTypeContact;

            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getLogger().debug("======================= waitForCard =======================");
                BaseDeviceManager.getFactory().getLogger().debug("======================= Called scInit =======================");
            }

            // Initialises the slot first. A null type from the card check that follows leads
            // straight to powering the card.
            ReaderCommand response = sendScInit(0, 0x05, 0);
            if (response.getType() != null) {
                waiting = false;
                setCardWaitState(waiting);
                notifyComplete();
                return false;
            }

            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getLogger().debug("======================= Called Check Card =======================");
            }

            response = sendCheckCard(0);
            if (response.getType() == null) {
                if (!powerOnCard()) {
                    setCardWaitState(false);
                    return false;
                }
                return true;
            }

            if (BaseDeviceManager.getFactory().isFallbackEnabled()) {
                sendEnableMagstripe();
            } else {
                sendEnableContact();
            }

            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getLogger().debug("======================= Listen to event =======================");
            }

            // 448 is sent as four little-endian bytes, C0 01 00 00.
            if (sendSetTimeout(448).getType() != null) {
                waiting = false;
                setCardWaitState(waiting);
                notifyComplete();
                return false;
            }
            // From here on, isValidFrame also raises event types below 0x40, because the detached
            // state was set earlier by setCardWaitState(true).
            waitingForCard = true;

            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getLogger().debug("======================= Called msStart =======================");
            }

            waiting = true;
            setCardWaitState(waiting);
            // Display mode is turned off and the wait left running only after this last step
            // succeeds.
            response = sendStopContact();

            if (response.getType() != null) {
                waiting = false;
                setCardWaitState(waiting);
                notifyComplete();
                return false;
            }

            sendDisplayMode(false);

            return true;
        }
    }

    public final ReaderCommand sendEnableContact() {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        command.write(0x26);
        ReaderCommand response = ReaderCommand.create(PPK_TERM_CMD).setData(command.toByteArray());
        response.setCompressed(true);
        processResponse(response);
        return response;
    }

    /**
     * Runs a contact power-on instead of a capability lookup. If slot init or the card check
     * fails, stopPayment is called and false returned; otherwise the result of powerOnCard is
     * returned.
     */
    @Override
    public boolean supportsContactless() {
        if (sendScInit(0, (byte) 0x05, 0x00).getType() == null) {
            if (sendCheckCard(0).getType() == null) {
                return powerOnCard();
            }
        }

        stopPayment();

        return false;
    }

    /**
     * Same setup as canSelectApp, except that with fallback it requests a magstripe read and
     * otherwise enables contactless. After the wait is armed it also steps the DUKPT counter,
     * storing the new key serial number, and starts the contactless payment for the amount in
     * data. Unlike canSelectApp, the detached check happens before cardLock is taken.
     */
    @Override
    public boolean canStartTransaction(Context context, String data) {
        if (isDetached()) {
            return true;
        }

        synchronized (cardLock) {
            boolean waiting = true;
            setCardWaitState(waiting);
            setBusy(false, this);
            paymentType = ReaderPaymentType.ReaderPaymentTypeContact;

            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getLogger().debug("======================= waitForContactAndContactlessCard =======================");
                BaseDeviceManager.getFactory().getLogger().debug("======================= Called scInit =======================");
            }

            ReaderCommand response = sendScInit(0, 0x05, 0);
            if (response.getType() != null) {
                waiting = false;
                setCardWaitState(waiting);
                notifyComplete();
                return false;
            }

            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getLogger().debug("======================= Called Check Card =======================");
            }

            response = sendCheckCard(0);
            if (response.getType() == null) {
                if (!powerOnCard()) {
                    setCardWaitState(false);
                    return false;
                }
                return true;
            }

            if (BaseDeviceManager.getFactory().isFallbackEnabled()) {
                sendMagstripeRequest();
            } else {
                sendEnableContactless();
            }

            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getLogger().debug("======================= Listen to event =======================");
            }

            if (sendSetTimeout(448).getType() != null) {
                waiting = false;
                setCardWaitState(waiting);
                notifyComplete();
                return false;
            }
            waitingForCard = true;

            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getLogger().debug("======================= Called msStart =======================");
            }

            waiting = true;
            setCardWaitState(waiting);
            response = sendStopContact();

            if (response.getType() != null) {
                waiting = false;
                setCardWaitState(waiting);
                notifyComplete();
                return false;
            }

            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getLogger().debug("======================= Increase DUKPT =======================");
            }

            // A failed counter step is treated as tampering, and setTampered(true) is called
            // before the wait ends.
            response = increaseDukpt(0);

            if (response.getType() != null) {
                setTampered(true);
                waiting = false;
                setCardWaitState(waiting);
                notifyComplete();
                return false;
            }

            ksn = response.getExtra();

            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getLogger().debug("KSN : " + getLabel());
            }

            setCardWaitState(true);
            setBusy(false, this);

            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getLogger().debug("======================= Called Perform Contactless =======================");
            }

            // data is the amount hex string. sendPaymentRequest clears the previous session and
            // keeps the amount as currentAmount.
            response = sendPaymentRequest(data, EmvConfigProvider.contactlessConfigBytes());
            if (response.getType() == null) {
                sendDisplayMode(false);
            } else {
                waiting = false;
                setCardWaitState(waiting);
                notifyComplete();
                return false;
            }

            return true;
        }
    }

    public final ReaderCommand sendStartContactless() {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        command.write(0x32);
        ReaderCommand response = ReaderCommand.create(PPK_TERM_CMD).setData(command.toByteArray());
        response.setCompressed(true);
        processResponse(response);
        return response;
    }

    /**
     * Contactless-only start. It refuses while busy and returns true if a wait already runs.
     * Otherwise it starts contactless reading, steps the DUKPT counter and sends the payment
     * request. Only a failed counter step marks the reader tampered, and the result of
     * sendStartContactless itself is not checked.
     */
    @Override
    public boolean canStartSession(Context context, String context2) {
        if (isBusy()) {
            return false;
        }
        synchronized (cardLock) {
            if (isDetached()) {
                return true;
            }

            paymentType = ReaderPaymentType.ReaderPaymentTypeContactless;

            sendStartContactless();

            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getLogger().debug("======================= waitForContactlessCard =======================");
                BaseDeviceManager.getFactory().getLogger().debug("======================= Increase DUKPT =======================");
            }

            ReaderCommand cmd = increaseDukpt(0);

            if (cmd.getType() == null) {
                ksn = cmd.getExtra();

                if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                    BaseDeviceManager.getFactory().getLogger().debug("KSN : " + getLabel());
                }

                boolean waiting = true;
                setCardWaitState(waiting);
                setBusy(false, this);

                if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                    BaseDeviceManager.getFactory().getLogger().debug("======================= Called Perform Contactless =======================");
                }

                cmd = sendPaymentRequest(context2, EmvConfigProvider.contactlessConfigBytes());
                if (cmd.getType() == null) {
                    sendDisplayMode(false);
                } else {
                    waiting = false;
                    setCardWaitState(waiting);
                    notifyComplete();
                    return false;
                }

                return true;
            } else {
                setTampered(true);
                notifyComplete();
            }

            return false;
        }
    }

    /**
     * The four state commands (cancel 0x29, failed 0x2B, authorising 0x28, succeed 0x2A) are all
     * sent compressed and reached through onKeyRequest. PinWaiter also sends sendAuthorisingState.
     */
    public final ReaderCommand sendCancelCard() {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        command.write(0x29);
        ReaderCommand response = ReaderCommand.create(PPK_TERM_CMD).setData(command.toByteArray());
        response.setCompressed(true);
        processResponse(response);
        return response;
    }

    public final ReaderCommand sendFailedState() {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        command.write(0x2B);
        ReaderCommand response = ReaderCommand.create(PPK_TERM_CMD).setData(command.toByteArray());
        response.setCompressed(true);
        processResponse(response);
        return response;
    }

    /**
     * Setting cancelPin first makes a running PinWaiter return at its next loop without calling
     * notifyPinResult. The PIN step is then aborted and the session stopped.
     */
    @Override
    public void onSessionEnd() {
        cancelPin = true;
        sendAbortRequest();
        buildStopSession();
    }

    public final ReaderCommand sendAuthorisingState() {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        command.write(0x28);
        ReaderCommand response = ReaderCommand.create(PPK_TERM_CMD).setData(command.toByteArray());
        response.setCompressed(true);
        processResponse(response);
        return response;
    }

    /**
     * Stores the request and listener, resends the init sequence and sends the transaction
     * request. For any request width other than 3, a PinWaiter starts 2 seconds later on its own
     * new thread, because the waiter blocks while polling. cancelPin is cleared beforehand so an
     * earlier onSessionEnd does not stop the new waiter.
     */
    @Override
    public void onTransactionResult2(EncodeRequest request, boolean bEMVOnline, BaseDeviceManager.DataListener listener) {
        this.transactionRequest = request;
        this.callback = listener;

        sendInitSequence();

        buildTransactionRequest(request, bEMVOnline);

        cancelPin = false;

        if (request.getWidth() != 3) {
            final PinWaiter waiter = new PinWaiter(request, bEMVOnline);
            MainThreadRunner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Thread(waiter).start();
                }
            }, 2000L);
        }
    }

    public final ReaderCommand sendSucceedState() {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        command.write(0x2A);
        ReaderCommand response = ReaderCommand.create(PPK_TERM_CMD).setData(command.toByteArray());
        response.setCompressed(true);
        processResponse(response);
        return response;
    }

    /**
     * Reads swiped card data and passes it to sendBytes. With DUKPT it first steps the counter,
     * keeps the new key serial number in both ksn and magstripeKsn, and uses the encrypted read.
     * Without DUKPT both serial numbers are cleared and the plain read is used, dropping the first
     * reply byte. Any failure calls notifyComplete and returns before card reading is stopped, and
     * a failed counter step also marks the reader tampered.
     */
    public final void readMagstripe() {
        if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
            BaseDeviceManager.getFactory().getLogger().debug("\n\n\n\n>>>>> have to read MagSwipe Data here <<<<<\n\n\n\n");
        }

        byte[] theBytes = null;
        ReaderCommand response;

        if (BaseDeviceManager.getFactory().isDukptEnabled()) {
            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getLogger().debug("======================= Get KSN =======================");
            }

            response = increaseDukpt(0);

            if (response.getType() == null) {
                ksn = response.getExtra();
                magstripeKsn = ksn;
            } else {
                setTampered(true);
                notifyComplete();
                return;
            }

            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getLogger().debug("======================= Get MagSwipe Card data =======================");
            }

            response = buildMagstripeRequest();

            if (response.getType() == null) {
                theBytes = response.getExtra();
            } else {
                notifyComplete();
                return;
            }
        } else {
            ksn = null;
            magstripeKsn = null;

            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getLogger().debug("======================= Get MagSwipe Card data =======================");
            }

            response = sendReadMagstripe();

            if (response.getType() == null) {
                theBytes = Arrays.copyOfRange(response.getExtra(), 1, response.getExtra().length);
            } else {
                notifyComplete();
                return;
            }
        }

        // Card reading is stopped here only on the success path, before the data is handed on.
        sendStopCardReading();
        sendBytes(theBytes);
    }

    /**
     * Handles a card result. It stores the result, notifies idle unless silent mode is on, and
     * sends the PIN timeout from the result's count. When the result has a name, that name is sent
     * as the online response together with the result's enabled flag. A rejected send ends the
     * wait and calls notifyComplete, and display mode is turned off either way.
     */
    @Override
    public void onCardEvent(ListItem result) {
        transactionActive = true;
        ListItem previous = cardData;
        byte[] config = null;
        if (previous != null) {
            cardData = null;
        }
        cardData = result;
        if (!BaseDeviceManager.getFactory().isSilentMode()) {
            notifyIdle();
        }
        sendPinTimeout(result.getCount());
        String responseData = result.getName();
        if (responseData != null) {
            byte[] reference = versionToInt(readerInfo2.getAppVersion()) >= 3040000
                    ? EmvConfigProvider.contactConfigBytes(cardData) : config;
            if (sendOnlineTransaction(responseData, result.getEnabled(), reference).getType() != null) {
                setCardWaitState(false);
                notifyComplete();
            }
            sendDisplayMode(false);
        }
    }

    @Override
    public void onMessageText(String message) {
    }

    /**
     * Encrypted magstripe read under PP_TERM_CMD2 with a 15 second reply timeout. readMagstripe
     * uses the whole reply payload.
     */
    public ReaderCommand buildMagstripeRequest() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(0x10);
        data.write(0x87);
        data.write(0xFF);
        data.write(0xAA);
        data.write(0xBB);
        data.write(0xCC);
        data.write(0xDD);

        ReaderCommand response = ReaderCommand.create(PP_TERM_CMD2).setData(data.toByteArray()).setTimeout(15000L);
        processResponse(response);
        return response;
    }

    /**
     * Ends a running card wait. It returns false while busy or when no wait is in progress.
     * Otherwise it clears the wait state, which sends display on, a zero wait timeout and
     * stop-PIN, and then stops card reading. The wait-timeout event calls it with a null context,
     * which this method does not read.
     */
    @Override
    public boolean canConnect(Context context) {
        if (isBusy()) {
            return false;
        }

        synchronized (cancelLock) {
            if (!isDetached()) {
                return false;
            }

            setCardWaitState(false);

            sendStopCardReading();
            return true;
        }
    }

    /**
     * Plain magstripe read. readMagstripe discards the first byte of its payload.
     */
    public ReaderCommand sendReadMagstripe() {
        ByteArrayOutputStream cmdStream = new ByteArrayOutputStream();
        cmdStream.write(0x12);
        ReaderCommand response = ReaderCommand.create(PP_TERM_CMD2).setData(cmdStream.toByteArray()).setTimeout(15000L);
        processResponse(response);
        return response;
    }

    /**
     * Succeeds only when canConnect and then cancelWaitContactless both succeed. onContextReady
     * calls it every time and ignores the result.
     */
    @Override
    public boolean canDisconnect(Context context) {
        if (!canConnect(context)) {
            return false;
        }

        if (!cancelWaitContactless(context)) {
            return false;
        }
        if (BaseDeviceManager.getFactory().getLogger().isInfoEnabled()) {
            BaseDeviceManager.getFactory().getLogger().info("cancelWaitForContactAndContactlessCard");
        }

        return true;
    }

    /**
     * Single-byte commands under PP_TERM_CMD2. 0x01 is the last step of the card-wait setups, and
     * 0x04 below stops card reading after swipes, failures and cancels.
     */
    public ReaderCommand sendStopContact() {
        ReaderCommand response = ReaderCommand.create(PP_TERM_CMD2).setSingleData((byte) 0x01);
        processResponse(response);
        return response;
    }

    public ReaderCommand sendStopCardReading() {
        ReaderCommand response = ReaderCommand.create(PP_TERM_CMD2).setSingleData((byte) 0x04);
        processResponse(response);
        return response;
    }

    /**
     * Returns true only for a complete frame of type 0 with a matching checksum, which is a
     * command response. A frame of any other type is never reported valid: it returns false, after
     * raising an event when the conditions below hold. Short, unterminated or unchecked buffers
     * also return false.
     */
    @Override
    public boolean isValidFrame(final byte[] buffer, boolean isFinalPacket) {
        final int bufferLength;
        if (buffer == null || (bufferLength = buffer.length) < 6) {
            return false;
        }
        boolean isValidPacket = false;

        // frame: '>' | type | status | length (2 bytes) | data | checksum
        if (buffer[0] != (byte) '>' || bufferLength < 6) {
            return isValidPacket;
        }

        // Big-endian data length from bytes 3 and 4, so 00 02 means two data bytes.
        final int dataLength = (((int) buffer[3]) & 0xFF) << 8 | ((int) buffer[4]) & 0xFF;
        // The buffer must hold the 5-byte header, the data and one checksum byte, which is 8 bytes
        // for a 2-byte payload.
        isValidPacket = bufferLength >= 5 + dataLength + 1;

        if (isValidPacket) {
            final int offset = 0;

            final int END = 5 + dataLength;
            int i, crc = 0;
            // The checksum is the XOR of every byte before it, header included. For 3E 00 00 00 01
            // AA the expected last byte is 0x95.
            for (i = 0; i < END; i++) {
                crc ^= ((int) buffer[offset + i]) & 0xFF;
            }
            isValidPacket = (((int) buffer[offset + i]) & 0xFF) == (crc & 0xFF);

            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getLogger().debug("app receive result = " + (isValidPacket ? "YES" : "NO") +
                        ", buffer[offset + i] = " + (((int) buffer[offset + i]) & 0xFF) + ", crc = " + (crc));
            }
            if (isValidPacket && (((int) buffer[1]) & 0xFF) > 0x00) {
                // Groups as (detached and waitingForCard) or type at least 0x40, because && binds
                // tighter than ||. Card events below 0x40 are therefore raised only while a wait
                // is armed.
                if (isDetached() && waitingForCard || (((int) buffer[1]) & 0xFF) >= 0x40) {
                    if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                        BaseDeviceManager.getFactory().getLogger().debug("Raise event!!");
                    }
                    byte[] data = null;
                    if (dataLength > 0) {
                        data = new byte[dataLength];
                        System.arraycopy(buffer, 5, data, 0, dataLength);
                    }
                    raiseEvent(((int) buffer[1]) & 0xFF, data);
                }
                return false;
            }
        }
        return isValidPacket;
    }

    /**
     * Runs each event on its own new thread, so a handler that sends further commands does not run
     * on the thread that delivered the frame. Those commands are still serialised by
     * processResponse. data is null when the frame carried no payload.
     */
    public void raiseEvent(final int type, final byte[] data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    case EVENT_MAGNETIC_CARD: {
                        onMagneticCard(type, data);
                        break;
                    }
                    // A card inserted during a wait ends the wait, and the card is powered and
                    // started as a contact payment.
                    case EVENT_SMART_CARD_IN: {
                        setCardWaitState(false);

                        if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                            BaseDeviceManager.getFactory().getLogger().debug("EVENT_SMART_CARD_IN triggered");
                        }
                        paymentType = ReaderPaymentType.ReaderPaymentTypeContact;
                        powerOnCard();

                        break;
                    }
                    // Passes a copy of the event data to the listener as PIN data and reports
                    // success. Without a listener or without data it reports failure.
                    case CORE_EVENT_PERFORM_CVM_PIN_ENTERED: {
                        if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                            BaseDeviceManager.getFactory().getLogger().debug("CORE_EVENT_PERFORM_CVM_PIN_ENTERED triggered");
                        }

                        if (callback != null && data != null) {
                            callback.onPinData(TlvUtil.copySlice(data, 0, data.length), false);
                            notifyPinResult(true);
                        } else {
                            notifyPinResult(false);
                        }

                        break;
                    }
                    case EVENT_ENTER_PIN:
                    case EVENT_CANCEL_PIN:
                    case EVENT_BYPASS_PIN:
                    case EVENT_INIT_PIN: {
                        handlePinEvent(type);

                        break;
                    }
                    // Accepted only while a wait is in progress. It switches the session to
                    // contactless, lifts the power block, marks a transaction active and calls
                    // notifyStopped. Otherwise the event is ignored.
                    case EVENT_CL_START: {
                        if (isDetached()) {
                            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                                BaseDeviceManager.getFactory().getLogger().debug("EVENT_CL_START triggered");
                            }
                            paymentType = ReaderPaymentType.ReaderPaymentTypeContactless;
                            setDetached(false);
                            cardPowerDisabled = false;
                            transactionActive = true;

                            notifyStopped();
                        } else {
                            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                                BaseDeviceManager.getFactory().getLogger().debug("EVENT_CL_START triggered after waitForCard=NO. IGNORED...");
                            }
                        }

                        break;
                    }
                    // Keeps a copy of the approval data for onInitialized, which builds the result
                    // from it.
                    case CORE_EVENT_APPROVED: {
                        if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                            BaseDeviceManager.getFactory().getLogger().debug("CORE_EVENT_APPROVED triggered");
                        }

                        if (data != null) {
                            approvedData = TlvUtil.copySlice(data, 0, data.length);
                        }
                        onInitialized();

                        break;
                    }
                    case CORE_EVENT_FAILED: {
                        if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                            BaseDeviceManager.getFactory().getLogger().debug("CORE_EVENT_FAILED triggered");
                        }

                        // The first two data bytes form a big-endian code: 1B 5C gives 0x1B00 +
                        // 0x5C = 7004. The event needs at least two data bytes.
                        int errorCode = (Integer.parseInt(String.format("%02x00", data[0]), 16)
                                + Integer.parseInt(String.format("%02x", data[1]), 16));

                        if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                            BaseDeviceManager.getFactory().getLogger().debug("CORE_EVENT_FAILED errorCode >> " + errorCode);
                        }

                        // 7004 ends as a decline, and 7040 reports the payment as started again.
                        // Every other code clears the card and transaction state and goes to
                        // onPaymentInfo, with 7029 reported as 7004 and card reading stopped first
                        // unless the card was swiped.
                        if (errorCode == 7004) {
                            onDeclined();
                        } else if (errorCode == 7040) {
                            transactionActive = false;
                            notifyPaymentStarted(paymentType);
                        } else {
                            if (errorCode == 7029) {
                                errorCode = 7004;
                            }
                            cardData = null;
                            transactionActive = false;

                            if (paymentType != ReaderPaymentType.ReaderPaymentTypeMagstripe) {
                                sendStopCardReading();
                            }

                            onPaymentInfo(String.valueOf(errorCode), paymentType);
                        }
                        break;
                    }
                    // Keeps the event data and completes the transaction on another thread, but
                    // only when a transaction is active and the event carried data.
                    case CORE_EVENT_ONLINE_HOST: {
                        if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                            BaseDeviceManager.getFactory().getLogger().debug("CORE_EVENT_ONLINE_HOST triggered");
                        }

                        if (transactionActive) {
                            if (data != null) {
                                eventData = TlvUtil.copySlice(data, 0, data.length);

                                new Thread() {
                                    @Override
                                    public void run() {
                                        notifyTransactionComplete(paymentType);
                                    }
                                }.start();
                            }
                        } else {
                            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                                BaseDeviceManager.getFactory().getLogger().debug("CORE_EVENT_ONLINE_HOST triggered unexpectedly. IGNOREEEEEEE ");
                            }
                        }

                        break;
                    }
                    // Cancels the wait through canConnect, then calls notifyComplete.
                    case CORE_EVENT_WAIT_FOR_CARD_TIMEOUT: {
                        if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                            BaseDeviceManager.getFactory().getLogger().debug("CORE_EVENT_WAIT_FOR_CARD_TIMEOUT triggered");
                        }

                        canConnect(null);
                        notifyComplete();

                        break;
                    }
                    // Keeps the event data and builds the payment request from its tags on another
                    // thread.
                    case CORE_EVENT_PERFORM_PIN_VERIFICATION: {
                        if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                            BaseDeviceManager.getFactory().getLogger().debug("CORE_EVENT_PERFORM_PIN_VERIFICATION triggered");
                        }

                        if (data != null) {
                            eventData = TlvUtil.copySlice(data, 0, data.length);

                            new Thread() {
                                @Override
                                public void run() {
                                    startTransactionFromTags();
                                }
                            }.start();
                        }
                        break;
                    }
                    case CORE_EVENT_PIN_ENTERED: {
                        if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                            BaseDeviceManager.getFactory().getLogger().debug("CORE_EVENT_PIN_ENTERED triggered");
                        }
                        // Passes the singleton rather than this. The two are the same object when
                        // the controller was created through getInstance.
                        notifyPinRequired(true, instance);
                        break;
                    }
                    default:
                        break;
                }
            }
        }).start();
    }

    /**
     * Ends the wait, sends a compressed reset with mode 0, then drops the Bluetooth link.
     */
    @Override
    public void onDataReady() {
        setCardWaitState(false);
        sendReset(0);
        BluetoothReader.getInstance().disconnect2();
    }

    /**
     * Attempts to power on the card.
     * @return true if successful (contact card inited), false if something has failed
     */
    public final boolean powerOnCard() {
        ReaderCommand response;
        sendSmartCardInit(0);

        if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
            BaseDeviceManager.getFactory().getLogger().debug("======================= Power On Card =======================");
        }

        // Powers the card after re-initialising the slot. On failure stopPayment is called before
        // returning false.
        response = sendPowerOn(0);
        if (response.getType() != null) {
            stopPayment();
            return false;
        }

        // A block set through setCardPowerBlocked makes this return false even though the card was
        // powered.
        if (cardPowerDisabled) {
            return false;
        }

        // With DUKPT, every power-on steps the counter and stores the new key serial number, and a
        // failed step marks tampering and calls notifyComplete. Without DUKPT the old serial
        // number is dropped, so getLabel returns null.
        if (BaseDeviceManager.getFactory().isDukptEnabled()) {
            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getLogger().debug("======================= Increase DUKPT =======================");
            }

            response = increaseDukpt(0);

            if (response.getType() == null) {
                ksn = response.getExtra();

                if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                    BaseDeviceManager.getFactory().getLogger().debug("KSN : " + getLabel());
                }
            } else {
                setTampered(true);
                notifyComplete();
                return false;
            }
        } else {
            ksn = null; // reset KSN
        }

        setCardWaitState(false);

        if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
            BaseDeviceManager.getFactory().getLogger().debug("======================= Cancel Keyboard =======================");
        }

        sendDisplayMode(false);
        paymentType = ReaderPaymentType.ReaderPaymentTypeContact;
        startPayment();
        return true;
    }

    /**
     * Builds the approval result: marked visible, with the tag and link taken from the D01E and
     * 009B TLV values of the approval data when present. Transaction state and card data are
     * cleared first.
     */
    @Override
    public void onInitialized() {
        transactionActive = false;
        cardData = null;
        final ListItem info = new ListItem();
        info.setVisible(true);

        if (approvedData != null) {
            String D01E = TlvUtil.findTlvValue(approvedData, "D01E");
            if (D01E != null) {
                info.setTag(D01E);
            }

            String sText = TlvUtil.findTlvValue(approvedData, "009B");
            if (sText != null) {
                info.setLink(sText);
            }
        }

        // Delivered on a new thread, so the event thread returns without waiting for the listener.
        new Thread() {
            @Override
            public void run() {
                notifyResult(info);
            }
        }.start();
    }

    /**
     * Connects a reader once the link is up. It reads device info into readerInfo2 and accepts
     * only the expected firmware name. It then records the model, hardware version and ARM core,
     * checks the serial number, the configuration match and the challenge handshake, and finally
     * sends start-polling, term parameters, the clock, the configuration mode and a config read.
     * Returns 0 on success, 8902 when the configuration check fails, and -1 for missing info,
     * other firmware, no serial number or a failed handshake. It is synchronized on this, so
     * processResponse calls from other threads wait until it finishes.
     */
    public final synchronized int connectAndHandshake() {
        DeviceInfo info = readDeviceInfo();
        readerInfo2 = info;
        if (info != null && "FW BLUPAD".equals(info.getFirmwareName())) {
            super.setReaderInfo(ReaderHandlerType.ReaderHandlerTypeLanvario);
            setModel(readerInfo2.getAppVersion());
            firmwareVersion = readerInfo2.getHardwareVersion();
            armFirmware = false;
            // A loader version whose first part is 3 or more, such as 3.1, selects ARM firmware;
            // 2.9 selects the standard one. A non-numeric first part throws.
            String[] loaderParts = readerInfo2.getLoaderVersion().split("\\.");
            if (loaderParts != null && loaderParts.length > 0 && Integer.valueOf(loaderParts[0]) >= 3) {
                armFirmware = true;
            }
            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getLogger().debug("BP50 Loader Version : " + readerInfo2.getLoaderVersion());
                BaseDeviceManager.getFactory().getLogger().debug("BP50 Standard/ARM ? : " + (armFirmware ? "BP50_ARM" : "BP50_Standard"));
            }
            // Also stores the serial number that getSupportedFeatures checks.
            if ((serial = readerInfo2.getSerialNumber()) == null) {
                return -1;
            }
            if (!verifyReaderAppClientMatchWithOTAVersion()) {
                if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                    BaseDeviceManager.getFactory().getLogger().debug("verifyReaderAppClientMatchWithOTAVersion :: FAILED. Drop connection.");
                }
                return 8902;
            }
            if (!handshakeAndVerifyReaderApp()) {
                if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                    BaseDeviceManager.getFactory().getLogger().debug("handshakeAndVerifyReaderApp :: FAILED. Drop connection.");
                }
                return -1;
            }
            onKeyRequest(ReaderWorkFlowState.ReaderWorkFlowStateReady);
            // With the default blockSize of 64 from reset, the first call is taken.
            if (getBlockSize() > 32) {
                sendTermParams(0, 0, 16, 4, 1, 0);
            } else {
                sendTermParams(0, 0, 16, 2, 1, 0);
            }
            sendDateTime(Calendar.getInstance());
            sendReaderType(BaseDeviceManager.getFactory().getConfigurationMode());
            productionReader = false;
            // The reader counts as a production reader when the config reply is longer than 3
            // bytes and begins with the three productionMarker bytes. Any other reply leaves the
            // flag false.
            ReaderCommand config = sendGetConfig(0);
            if (config.getType() == null && config.getExtra() != null && config.getExtra().length > 3) {
                if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                    BaseDeviceManager.getFactory().getLogger().debug("Trying to calculate is production reader : " + HexUtils.bytesToHex(config.getExtra()));
                }
                productionReader = true;
                for (int i = 0; i < productionMarker.length; i++) {
                    if (productionMarker[i] != config.getExtra()[i]) {
                        productionReader = false;
                        break;
                    }
                }
            }
            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getLogger().debug("Is Production Reader : " + (productionReader ? "true" : "false"));
            }
            ReaderConfig ota = ReaderRegistry.find(getReaderInfo());
            ota.setArm(armFirmware);
            otaInfo = ota;
            // When the app name is the expected one but its version differs from the configured
            // version, requestPinEntry is called after setup.
            if ("SS_PINPAD_APP".equals(readerInfo2.getAppName()) && !ota.getVersion().equals(readerInfo2.getAppVersion())) {
                requestPinEntry();
            }
            return 0;
        }
        return -1;
    }

    public void initReader() {
        // The parser matches the frame layout used throughout this class: a 5-byte header starting
        // with '>' (62), the length at offset 3, and a 1-byte checksum tailer.
        setListener(FrameParserBuilder.create().setHeader(5, (byte) 62).setTailerLength(1).setLengthOffset(3).build());
    }

    /**
     * Sends a binary APDU on channel 0 and returns the reply payload, or null for empty input or
     * any error. The tamper mark is cleared before sending and set again only for error code 0x19.
     */
    @Override
    public byte[] encodeFrame(byte[] payload) {
        if (payload == null || payload.length < 1) {
            return null;
        }

        setTampered(false);
        notifyIdle();

        ReaderCommand response = sendApdu(false, 0, payload);
        if (response.getType() == null) {
            return response.getExtra();
        } else {
            if (response.getType().getCode() == 0x19) setTampered(true);
            return null;
        }
    }

    /**
     * Steps the DUKPT key counter for the given key slot. On success, callers store the reply
     * payload as the new key serial number in ksn.
     */
    public ReaderCommand increaseDukpt(int key) {
        ByteArrayOutputStream cmdStream = new ByteArrayOutputStream();
        cmdStream.write(0x06);
        cmdStream.write(key);
        ReaderCommand response = ReaderCommand.create(PP_DUKPT_CMD).setData(cmdStream.toByteArray());
        processResponse(response);
        return response;
    }

    public final void notifyPinResult(boolean status) {
        notifyPinRequired(status, this);
    }

    /**
     * Hex-string variant of encodeFrame. It decodes the payload, sends it with the hex flag set,
     * and returns the reply payload or null, timing the exchange when IO timing is enabled.
     */
    @Override
    public byte[] encodeString(String payload) {
        if (BaseDeviceManager.getFactory().isIoTimingEnabled()) {
            ioStartTime = System.currentTimeMillis();
        }

        if (payload == null || payload.length() == 0) {
            return null;
        }

        byte[] data = HexUtils.hexToBytes(payload);
        if (data == null || data.length < 1) {
            return null;
        }

        setTampered(false);
        notifyIdle();

        ReaderCommand response = sendApdu(true, 0, data);

        if (BaseDeviceManager.getFactory().isIoTimingEnabled()) {
            // From here on, ioStartTime holds the elapsed time instead of the start time.
            ioStartTime = System.currentTimeMillis() - ioStartTime;
            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getLogger().debug("\n\nReader IO : " + String.valueOf(ioStartTime) + "ms\n\n\n");
            }
        }

        if (response.getType() == null) {
            return response.getExtra();
        } else {
            if (response.getType().getCode() == 0x19) setTampered(true);
            return null;
        }
    }

    /**
     * Cancels a wait only if one is in progress, by clearing the power block (which sends
     * stop-PIN) and stopping card reading.
     */
    public boolean cancelWaitContactless(Context context) {
        synchronized (cancelLock) {
            if (!isDetached()) {
                return false;
            }
            setCardPowerBlocked(false);
            sendStopCardReading();
            return true;
        }
    }

    /**
     * Runs through MainThreadRunner.post and stops the session first. PIN entry then builds the
     * online PIN block and reports it, cancel reports failure, and bypass reports success with
     * null data. The init-PIN event only stops the session.
     */
    public final void handlePinEvent(final int type) {
        MainThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                buildStopSession();
                switch (type) {
                    case EVENT_ENTER_PIN: {
                        ReaderCommand command = buildOnlinePinCommand(transactionRequest);
                        if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                            BaseDeviceManager.getFactory().getLogger().debug("Online PIN : %s", HexUtils.bytesToHex(command.getExtra()));
                        }
                        if (command.getType() == null) {
                            if (callback != null) {
                                callback.onPinData(command.getExtra(), false);
                            }
                            notifyPinResult(true);
                        } else {
                            notifyPinResult(false);
                        }
                        break;
                    }
                    case EVENT_CANCEL_PIN:
                        notifyPinResult(false);
                        break;
                    case EVENT_BYPASS_PIN:
                        if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                            BaseDeviceManager.getFactory().getLogger().debug("User By Pass PIN");
                        }
                        if (callback != null) {
                            callback.onPinData(null, true);
                        }
                        notifyPinResult(true);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public final ReaderCommand sendStopPin() {
        ReaderCommand response = ReaderCommand.create(PPK_TERM_CMD).setSingleData((byte) 0x25);
        processResponse(response);
        return response;
    }

    /**
     * Builds the request shown for PIN verification from the eventData tags: 005A with every hex
     * "2a" replaced by "**", plus 5F20 and 0050 decoded from hex to text. Contactless uses the
     * stored amount as the title and contact uses the card result's name, so cardData must be set
     * for contact payments, and tag 005A must be present.
     */
    public final void startTransactionFromTags() {
        EncodeRequest request = new EncodeRequest();
        String name = TlvUtil.findTlvValue(eventData, "5F20");
        String pan = TlvUtil.findTlvValue(eventData, "005A").replace("2a", "**");
        String label = TlvUtil.findTlvValue(eventData, "0050");
        request.setErrorCorrection(pan);
        request.setFormat(HexUtils.hexToText(name));
        request.setText(HexUtils.hexToText(label));
        if (paymentType == ReaderPaymentType.ReaderPaymentTypeContactless) {
            request.setTitle(currentAmount);
        } else {
            request.setTitle(cardData.getName());
        }
        notifyPayment(request, paymentType);
    }

    @Override
    public FrameParser getTerminalInfo() {
        return statusListener;
    }

    /**
     * Clears the session first. It then sends 0x2D, the hex-decoded host data with a two-byte
     * big-endian length, the success flag and, if reference has bytes, its length and bytes.
     * "A1B2" with success true and no reference gives 2D 00 02 A1 B2 01.
     */
    public final ReaderCommand sendOnlineTransaction(String host, boolean success, byte[] reference) {
        clearSession();
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] bytes = HexUtils.hexToBytes(host);
        try {
            data.write(0x2D);
            data.write((bytes.length >> 8) & 0xFF);
            data.write(bytes.length & 0xFF);
            data.write(bytes);
            data.write(success ? 0x01 : 0x00);

            if (reference != null && reference.length > 0) {
                data.write((reference.length >> 8) & 0xFF);
                data.write(reference.length & 0xFF);
                data.write(reference);
            }
        } catch (IOException ignored) {
        }

        ReaderCommand response = ReaderCommand.create(PPK_TERM_CMD).setData(data.toByteArray());
        processResponse(response);
        return response;
    }

    /**
     * Drops the per-transaction data. sendOnlineTransaction and sendPaymentRequest call it before
     * building their payloads.
     */
    public final void clearSession() {
        this.transactionRequest = null;
        this.eventData = null;
        this.approvedData = null;
        this.currentAmount = null;
    }

    /**
     * Same layout as sendOnlineTransaction with tag 0x24, except that the config block is always
     * written, as 00 00 when empty. currentAmount is set after clearSession so it survives for
     * startTransactionFromTags.
     */
    public final ReaderCommand sendPaymentRequest(String amount, byte[] config) {
        clearSession();
        currentAmount = amount;

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] bytes = HexUtils.hexToBytes(amount);
        try {
            data.write(0x24);
            data.write((bytes.length >> 8) & 0xFF);
            data.write(bytes.length & 0xFF);
            data.write(bytes);
            data.write((config.length >> 8) & 0xFF);
            data.write(config.length & 0xFF);
            data.write(config);
        } catch (IOException ignored) {
        }

        ReaderCommand response = ReaderCommand.create(PPK_TERM_CMD).setData(data.toByteArray());
        processResponse(response);
        return response;
    }

    /**
     * Payload is 0x05, the hex flag, the channel byte and then the APDU bytes, sent under
     * PP_SND_CMD.
     */
    public final ReaderCommand sendApdu(boolean hex, int channel, byte[] apdu) {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        command.write(0x05);
        command.write(hex ? 1 : 0);
        command.write(channel);
        try {
            command.write(apdu);
        } catch (IOException ignored) {
        }
        ReaderCommand response = ReaderCommand.create(PP_SND_CMD).setData(command.toByteArray());
        processResponse(response);
        return response;
    }

    /**
     * Reads the configuration for keyId. connectAndHandshake reads slot 0 to detect a production
     * reader.
     */
    public final ReaderCommand sendGetConfig(int keyId) {
        ByteArrayOutputStream data = new ByteArrayOutputStream(2);
        data.write(0x0E);
        data.write(keyId);
        ReaderCommand response = ReaderCommand.create(PP_KEY_CMD).setData(data.toByteArray());

        processResponse(response);

        return response;
    }

    /**
     * The card-wait setups call this with 0, and a success status leads them to power the card.
     */
    public final ReaderCommand sendCheckCard(int timeout) {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        command.write(0x04);
        command.write(timeout);
        ReaderCommand response = ReaderCommand.create(PP_SND_CMD).setData(command.toByteArray());

        processResponse(response);

        return response;
    }

    @Override
    public String getFirmwareVersion() {
        return firmware;
    }

    /**
     * Sets the wait flag through setDetached. Only when a running wait is being ended does it also
     * clear waitingForCard and send display on, a zero wait timeout and stop-PIN. Turning a wait
     * on sends nothing.
     */
    public void setCardWaitState(boolean waiting) {
        // & evaluates both sides, so isDetached() is always called. The outcome is the same as
        // with &&.
        if (isDetached() & !waiting) {
            setDetached(waiting);
            waitingForCard = false;
            sendDisplayMode(true);
            sendSetTimeout(0);
            sendStopPin();
        }
        setDetached(waiting);
    }

    /**
     * The card-wait setups call this as (0, 0x05, 0).
     */
    public final ReaderCommand sendScInit(int mode, int mediaType, int param) {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        command.write(0x01);
        command.write(mode);
        command.write(mediaType);
        command.write(param);
        ReaderCommand response = ReaderCommand.create(PP_SND_CMD).setData(command.toByteArray());

        processResponse(response);

        return response;
    }

    /**
     * Clearing the block while a wait runs sends stop-PIN first. The detached flag and
     * cardPowerDisabled are then both set to blocked.
     */
    public final void setCardPowerBlocked(boolean blocked) {
        if (isDetached() & !blocked) {
            sendStopPin();
        }

        setDetached(blocked);
        cardPowerDisabled = blocked;
    }

    public final ReaderCommand sendSmartCardInit(int interfaceCode) {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        command.write(0x03);
        command.write(interfaceCode);
        ReaderCommand response = ReaderCommand.create(PP_SND_CMD).setData(command.toByteArray());

        processResponse(response);

        return response;
    }

    /**
     * Rounded percentage followed by a literal percent sign, so 66.67 shows as "Downloading... 67
     * %".
     */
    public ReaderCommand sendProgress(double progress) {
        return sendDisplayText(String.format("Downloading... %.0f %%", progress));
    }

    public final ReaderCommand sendPowerOn(int emulator) {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        command.write(0x02);
        command.write(emulator);
        ReaderCommand response = ReaderCommand.create(PP_SND_CMD).setData(command.toByteArray());

        processResponse(response);

        return response;
    }

    /**
     * Returns the battery level cached by getStatus.
     */
    @Override
    public int getRetryCount() {
        return batteryLevel;
    }

    /**
     * Turns the online-host event data into a card result. In extended mode it also fills the EMV
     * settings with name, pan and label, setting the title to null when there is no name tag. The
     * result gets the 00E0 value as URL, the 0099 value as thumbnail when non-empty, the D01A
     * value as rank when it parses as a decimal int, and, for contact payments, the stored card
     * name and enabled flag.
     */
    public void notifyTransactionComplete(ReaderPaymentType type) {
        String name = TlvUtil.findTlvValue(eventData, "5F20");
        String pan = TlvUtil.findTlvValue(eventData, "005A");
        String label = TlvUtil.findTlvValue(eventData, "0050");
        String tlvData = TlvUtil.findTlvValue(eventData, "00E0");
        String pinBlock = TlvUtil.findTlvValue(eventData, "0099");
        String resultCode = TlvUtil.findTlvValue(eventData, "D01A");
        if (BaseDeviceManager.getFactory().isExtendedMode()) {
            ItemDetails details = getEmvSettings();
            if (details != null) {
                if (name != null) {
                    details.setTitle(HexUtils.hexToText(name));
                } else {
                    details.setTitle(null);
                }
                if (pan != null) {
                    details.setCode(pan);
                }
                if (label != null) {
                    details.setSummary(HexUtils.hexToText(label));
                }
            }
        }
        ListItem result = new ListItem();
        result.setUrl(tlvData);
        if (pinBlock != null && pinBlock.length() != 0) {
            result.setThumbnail(pinBlock);
        }
        if (resultCode != null) {
            try {
                result.setRank(Integer.parseInt(resultCode));
            } catch (NumberFormatException ignored) {
            }
        }
        if (type == ReaderPaymentType.ReaderPaymentTypeContact) {
            ListItem current = cardData;
            if (current != null) {
                result.setName(current.getName());
                result.setEnabled(cardData.getEnabled());
            }
        }
        notifyCardData(result, type);
    }

    public void setListener(FrameParser listener) {
        statusListener = listener;
    }

    /**
     * Clears the transaction and card data, then reports a result that is not visible, on a new
     * thread.
     */
    public void onDeclined() {
        transactionActive = false;
        cardData = null;
        final ListItem info = new ListItem();
        info.setVisible(false);

        new Thread() {
            @Override
            public void run() {
                notifyResult(info);
            }
        }.start();
    }

    /**
     * Sends 0x07 with a little-endian address. eraseFirmware calls it once per flash sector.
     */
    public final ReaderCommand sendWriteFirmware(int address) {
        ByteArrayOutputStream cmdStream = new ByteArrayOutputStream();
        cmdStream.write(0x07);
        cmdStream.write(address & 0xFF);
        cmdStream.write((address >> 8) & 0xFF);
        cmdStream.write((address >> 16) & 0xFF);
        cmdStream.write((address >> 24) & 0xFF);
        ReaderCommand response = ReaderCommand.create(PP_DEVICE_CMD).setData(cmdStream.toByteArray());
        processResponse(response);
        return response;
    }

    /**
     * Issues one call per 128 KiB sector from the block start up to the end offset. 0x1E0000 gives
     * 15 sectors for standard cores, and 0xD0000 gives 7 for ARM, the last one starting at
     * 0x080C0000.
     */
    public final void eraseFirmware() {
        int blockEnd;
        int blockStart;
        if (!armFirmware) {
            blockEnd = 0x1E0000;
            blockStart = APP_BLOCK_START;
        } else { // for ARM firmware
            blockEnd = 0xD0000;
            blockStart = APP_BLOCK_START_ARM;
        }
        for (int count = 0; count < blockEnd; count = count + FLASH_SECTOR_SIZE) {
            sendWriteFirmware(blockStart + count);
        }
    }

    public final ReaderCommand sendGetBattery() {
        ByteArrayOutputStream cmdStream = new ByteArrayOutputStream();
        cmdStream.write(0x0A);
        ReaderCommand response = ReaderCommand.create(PP_DEVICE_CMD).setData(cmdStream.toByteArray());
        processResponse(response);
        return response;
    }

    /**
     * Hex of the current key serial number, or null when no counter step has succeeded since it
     * was last cleared.
     */
    @Override
    public String getLabel() {
        byte[] ksn = this.ksn;
        if (ksn == null) {
            return null;
        }

        return HexUtils.bytesToHex(ksn);
    }

    /**
     * A swipe during a wait switches to magstripe, ends the wait, notifies start and reads the
     * track data on this event thread. A swipe with no wait only stops card reading.
     */
    public void onMagneticCard(int type, byte[] data) {
        if (isDetached()) {
            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getLogger().debug("EVENT_MAGNETIC_CARD triggered");
            }

            paymentType = ReaderPaymentType.ReaderPaymentTypeMagstripe;
            setCardWaitState(false);
            notifyStarted();
            readMagstripe();
        } else {
            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getLogger().debug("EVENT_MAGNETIC_CARD triggered after waitForCard=NO. IGNORED and call msStop...");
            }

            sendStopCardReading();
        }
    }

    /**
     * Plain handshake: 0x6C followed by the 32-byte challenge, with a 10 second reply timeout.
     */
    public final ReaderCommand sendHandshake(byte[] challenge) {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        command.write(0x6C);
        try {
            command.write(challenge);
        } catch (IOException ignored) {
        }
        ReaderCommand response = ReaderCommand.create(PP_DEVICE_CMD).setData(command.toByteArray()).setTimeout(10000L);
        processResponse(response);
        return response;
    }

    /**
     * Hex of the key serial number stored for the last swipe, or null.
     */
    @Override
    public String getVersion() {
        byte[] magstripeKsn = this.magstripeKsn;
        if (magstripeKsn == null) {
            return null;
        }

        return HexUtils.bytesToHex(magstripeKsn);
    }

    /**
     * Sends one command and stores its result on the same object. It is synchronized, so two
     * callers cannot interleave request and reply through this method. Event frames may come
     * before the response in the reply buffer; those are skipped, and the first type-0 frame
     * supplies the status byte and, if its checksum holds, the payload. A missing reply, a
     * truncated frame or a bad checksum sets type code -1.
     */
    public synchronized void processResponse(ReaderCommand command) {
        boolean handled = false;
        byte[] buffer;
        // Compressed commands are sent with timeout 0, and the others with their own timeout. A
        // null buffer means no reply and marks the command failed.
        if (command.isCompressed()) {
            buffer = BluetoothReader.getInstance().sendAndReceive(command.toBytes(), 0);
        } else {
            buffer = BluetoothReader.getInstance().sendAndReceive(command.toBytes(), Long.valueOf(command.getTimeout()).intValue());
        }
        if (buffer == null) {
            command.setTypeCode((byte) -1);
            return;
        }
        int length = buffer.length;
        int start = 0;
        // Scanning needs a '>' (62) byte at each frame start. A buffer that does not start with
        // one is treated as having no response.
        while (start < length && buffer[start] == 62) {
            int next = start + 6;
            if (length < next) {
                break;
            }
            // frames with a non-zero type are events, not the response
            if (buffer[start + 1] != 0) {
                // Skips a whole event frame. For example, a type 0x41 frame with length 00 03
                // moves start forward by 9 bytes.
                start = next + ((buffer[start + 3] & 0xff) << 8 | buffer[start + 4] & 0xff);
                continue;
            }
            int dataLength = (buffer[start + 3] & 0xff) << 8 | buffer[start + 4] & 0xff;
            int end = dataLength + 5;
            // A response frame whose data is not fully in the buffer leaves handled false, so the
            // type code becomes -1.
            if (length >= start + end + 1) {
                int i = 0;
                int crc = 0;
                for (; i < end; i++) {
                    crc ^= buffer[start + i] & 0xff;
                }
                // i equals end after the loop, so this reads the checksum byte just after the
                // data.
                boolean crcValid = (buffer[i + start] & 0xff) == (crc & 0xff);
                // With a valid checksum, the status byte at offset 2 becomes the type code.
                // Callers treat a null type as success.
                command.setTypeCode(crcValid ? buffer[start + 2] : (byte) -1);
                if (command.getType() != null && BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                    BaseDeviceManager.getFactory().getLogger().debug("An error occured : %s [%d]", command.getType().getMessage(), command.getType().getCode());
                }
                if (crcValid && dataLength > 0) {
                    byte[] data = new byte[dataLength];
                    System.arraycopy(buffer, start + 5, data, 0, dataLength);
                    command.setExtra(data);
                }
                handled = true;
            }
            // Only the first response frame is examined, and anything after it is ignored.
            break;
        }
        // Also reached when the buffer held only event frames or did not start with '>'.
        if (!handled) {
            command.setTypeCode((byte) -1);
        }
    }

    /**
     * Handshake for newer apps: the challenge, the target version as four big-endian bytes, then 1
     * or 0 for cross-client update. Version 3030000 is sent as 00 2E 3B F0.
     */
    public final ReaderCommand sendHandshakeWithVersion(byte[] challenge, int version, boolean allowCrossClientUpdate) {
        byte[] versionBytes = new byte[4];
        versionBytes[0] = (byte) (version >> 24 & 0xff);
        versionBytes[1] = (byte) (version >> 16 & 0xff);
        versionBytes[2] = (byte) (version >> 8 & 0xff);
        versionBytes[3] = (byte) (version & 0xff);
        if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
            BaseDeviceManager.getFactory().getLogger().debug("targetOTAVersionPaddedInt = " + version + "  versionByte : "
                    + HexUtils.bytesToHex(versionBytes) + "\nisAllowCrossClientUpdate : " + (allowCrossClientUpdate ? "YES" : "NO"));
        }
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        command.write(0x6C);
        try {
            command.write(challenge);
            command.write(versionBytes);
            command.write((byte) (allowCrossClientUpdate ? 1 : 0));
        } catch (IOException ignored) {
        }
        ReaderCommand response = ReaderCommand.create(PP_DEVICE_CMD).setData(command.toByteArray()).setTimeout(10000L);
        processResponse(response);
        return response;
    }

    public final int getBlockSize() {
        return blockSize;
    }

    /**
     * Because the command is compressed, processResponse passes 0 instead of the 500 ms timeout
     * set here.
     */
    public final ReaderCommand sendReset(int mode) {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        command.write(0x11);
        command.write(mode);
        ReaderCommand response = ReaderCommand.create(PP_DEVICE_CMD).setData(command.toByteArray()).setCompressed(true).setTimeout(500L);
        processResponse(response);
        return response;
    }

    /**
     * Queries the battery. On an error or an empty reply, the previous cached level is returned
     * unchanged. Values above 100 are capped, so a raw 0xFF reads as 100.
     */
    @Override
    public int getStatus() {
        ReaderCommand response = sendGetBattery();
        if (response.getType() == null) {
            if (response.getExtra() != null) {
                if (response.getExtra().length > 0) {
                    batteryLevel = ((int) response.getExtra()[0]) & 0xFF;
                    if (batteryLevel > 100) {
                        batteryLevel = 100;
                    }
                }
            }
        }

        return batteryLevel;
    }

    /**
     * Returns null on any error status, and otherwise parses the whole reply payload.
     */
    public final DeviceInfo readDeviceInfo() {
        ReaderCommand response = ReaderCommand.create(PP_DEVICE_CMD).setSingleData((byte) 0x09);
        processResponse(response);
        if (response.getType() != null) {
            return null;
        }
        return DeviceInfo.parseFull(response.getExtra());
    }

    /**
     * Closes the firmware upload. Like sendReset it is compressed, so it is sent with a zero
     * timeout.
     */
    public final ReaderCommand sendEndFirmware() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(0x0C);

        ReaderCommand response = ReaderCommand.create(PP_DEVICE_CMD).setData(buffer.toByteArray()).setCompressed(true).setTimeout(500L);
        processResponse(response);

        return response;
    }

    /**
     * Clock payload in local time: year minus 2000, month plus 1 because Calendar months start at
     * 0, then day, hour, minute and second, each written as one byte.
     */
    public final ReaderCommand sendDateTime(Calendar timer) {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        command.write(PP_DATETIME);
        command.write(timer.get(Calendar.YEAR) - 2000);
        command.write(timer.get(Calendar.MONTH) + 1);
        command.write(timer.get(Calendar.DAY_OF_MONTH));
        command.write(timer.get(Calendar.HOUR_OF_DAY));
        command.write(timer.get(Calendar.MINUTE));
        command.write(timer.get(Calendar.SECOND));

        ReaderCommand response = ReaderCommand.create(PP_DEVICE_CMD).setData(command.toByteArray());
        processResponse(response);

        return response;
    }

    /**
     * Upload chunk size, which onSleep uses for the chunk count, the loop step and each chunk's
     * length.
     */
    public int getChunkSize() {
        return 1024;
    }

    /**
     * Wait timeout sent as 0x10 plus four little-endian bytes. The parameter shadows the timeoutMs
     * field, which stays unchanged. 0 is sent when a wait ends.
     */
    public final ReaderCommand sendSetTimeout(int timeoutMs) {
        byte[] bContent = new byte[5];
        int offset = 0;
        bContent[offset++] = 0x10;
        bContent[offset++] = (byte) (timeoutMs & 0xFF);
        bContent[offset++] = (byte) ((timeoutMs >> 8) & 0xFF);
        bContent[offset++] = (byte) ((timeoutMs >> 16) & 0xFF);
        bContent[offset++] = (byte) ((timeoutMs >> 24) & 0xFF);

        ReaderCommand response = ReaderCommand.create(PP_DEVICE_CMD).setData(bContent);
        processResponse(response);

        return response;
    }

    /**
     * Waits on its own thread for PIN entry to end by polling the reader. It then reports a
     * bypass, reports failure, or fetches the online PIN block and hands it to the listener.
     */
    public class PinWaiter implements Runnable {
        public EncodeRequest request;
        public boolean allowBypass;

        public PinWaiter(EncodeRequest request, boolean allowBypass) {
            this.request = request;
            this.allowBypass = allowBypass;
        }

        @Override
        public void run() {
            ReaderCommand response;

            boolean needSleep = false;
            boolean timeout = true;
            boolean userByPassPin = false;

            try {
                if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                    BaseDeviceManager.getFactory().getLogger().debug("Start Waiting PIN response");
                }

                // Loops only while the poll returns CODE_PRT_TIMEOUT (after a 200 ms pause) and
                // the base class reports ready. Every other outcome leaves the loop after one
                // pass.
                do {
                    // Checked before each poll, so onSessionEnd can end the wait without any
                    // notification.
                    if (cancelPin) {
                        return;
                    }

                    needSleep = false;
                    timeout = false;

                    response = buildPinStartCommand();

                    if (response.getType() != null) {
                        switch (response.getType().getCode()) {
                            // A null type or status 0 leaves timeout false, which leads to the
                            // online PIN request below. Other codes end the wait without a PIN.
                            case 0:
                                break;
                            case CODE_PRT_TIMEOUT:
                                Thread.sleep(200L);
                                needSleep = true;
                                break;
                            case CODE_PRT_BYPASS_PIN:
                                timeout = true;
                                userByPassPin = true;
                                break;
                            default:
                                timeout = true;
                                break;
                        }
                    }

                    // If the base class no longer reports ready, the wait ends as a timeout even
                    // when the poll asked to continue.
                    if (!isReady()) {
                        timeout = true;
                        needSleep = false;
                    }

                } while (needSleep);
            } catch (InterruptedException e) {
                if (BaseDeviceManager.getFactory().getLogger().isErrorEnabled()) {
                    BaseDeviceManager.getFactory().getLogger().error("Interrupted : ", e);
                }
                // An interrupt during the pause counts as a timeout and reports failure.
                timeout = true;
            }

            // The authorising state is shown for an entered or bypassed PIN, but not for a
            // timeout.
            if (!timeout || userByPassPin) {
                sendAuthorisingState();
            }

            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getLogger().debug("Complete PIN response");
            }

            if (userByPassPin) {
                if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                    BaseDeviceManager.getFactory().getLogger().debug("User By Pass PIN");
                }
                if (callback != null) {
                    callback.onPinData(null, userByPassPin);
                }
                notifyPinResult(true);
                return;
            }

            if (timeout) {
                notifyPinResult(false);
                return;
            }

            // Requests the PIN block. Its payload or the failure reaches the listener and
            // notifyPinResult.
            response = buildOnlinePinCommand(request);

            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getLogger().debug(String.format("Online PIN : %s", HexUtils.bytesToHex(response.getExtra())));
            }
            if (response.getType() == null) {
                if (callback != null) {
                    callback.onPinData(response.getExtra(), userByPassPin);
                }
                notifyPinResult(true);
            } else {
                notifyPinResult(false);
            }
        }
    }
}
