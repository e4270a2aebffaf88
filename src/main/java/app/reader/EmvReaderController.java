/*
 * Controls a Bluetooth PIN pad card reader through framed commands. Each send method packs a
 * sub-command byte and its arguments into a ReaderCommand, and sendAndParse transmits it and
 * writes the reply's type code and payload back into that object, a null getType() meaning
 * success. Unsolicited frames pass from isValidFrame to postEvent, which runs each event on its
 * own thread to drive magstripe reads, EMV results, online host data and PIN entry.
 * handshakeAndVerify must succeed before transactions. Card waits start under contactLock and are
 * cancelled under contactlessLock, sharing the detached flag, pinPending, cardWaitActive,
 * paymentType and the per-transaction TLV buffers with the event threads.
 */
package app.reader;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import app.codec.ByteArrays;
import lanvario.emv.config.EmvDefaults;
import bluetooth.reader.BluetoothReader;
import bluetooth.reader.DeviceInfo;
import bluetooth.reader.FrameParser;
import bluetooth.reader.FrameParserBuilder;
import bluetooth.reader.GattProfile;
import bluetooth.reader.ReaderCommand;
import bluetooth.reader.TlvUtil;
import bluetooth.reader.UsbHandlerManager;

import cardreader.BaseDeviceManager;
import cardreader.ReaderConfig;
import cardreader.ReaderRegistry;

import util.MainThreadRunner;
import app.util.hex.HexUtils;
import model.Dimensions;
import model.EncodeRequest;
import model.ItemDetails;
import model.ItemGroup;
import model.ListItem;
import crypto.CipherUtil;
import app.crypto.CryptoHelper;

import payment.CardType;
import payment.ConfigurationMode;
import payment.PinKeyType;
import payment.ReaderHandlerType;
import payment.ReaderIOType;
import payment.ReaderPaymentType;
import payment.ReaderSupportFeatureType;
import payment.ReaderWorkFlowState;

public class EmvReaderController extends CardReaderBase {

    /**
     * Default reply timeout in milliseconds that resetState copies into timeoutMs; being static
     * and mutable, a change affects only instances reset afterwards.
     */
    public static int defaultTimeout = 60000;
    /**
     * Reader app details from the last queryReaderApp call made by handshakeAndVerify;
     * verifyAppVersion reads this static field, so it must only run after that query has stored a
     * non-null value.
     */
    public static DeviceInfo readerAppInfo;

    /**
     * GATT characteristic identifiers handed to initConnectionSpec as the read, write, power and
     * connection UUIDs of the Bluetooth profile.
     */
    public static final UUID readCharUuid = UUID.fromString("1f6b14c9-97fa-4f1e-aaa6-7e152fdd04f4");
    public static final UUID writeCharUuid = UUID.fromString("b378db85-4ec3-4daa-828e-1b99607bd6a0");
    public static final UUID notifyCharUuid = UUID.fromString("f953144b-e33a-4079-b202-e3d7c1f3dbb0");
    public static final UUID descriptorUuid = UUID.fromString("22ffc547-1bef-48e2-aa87-b87e23ac0bbd");
    /**
     * Single-entry service UUID set used to build the GattProfile in initConnectionSpec.
     */
    public static final Set<UUID> serviceUuids = new HashSet<>(Arrays.asList(UUID.fromString("d839fc3c-84dd-4c36-9126-187b07255111")));
    // Handshake secret (placeholder)
    public static final byte[] secretKey = new byte[32];
    public static final byte[] headerBytes = new byte[]{(byte) 0xED, (byte) 0xDB, (byte) 0x24};

    /**
     * Raw byte fields exposed as hex by getLabel (ksn), getVersion (track2Data) and getHardwareId
     * (configData); each is null until a card read or powerOnCard fills it, and resetState clears
     * all three.
     */
    public byte[] ksn, track2Data, configData;
    /**
     * Cached battery percentage, updated only by getStatus and clamped there to at most 100;
     * getRetryCount returns this cached value.
     */
    public int batteryLevel;
    /**
     * Set by resetState to defaultTimeout, 128 and 64.
     */
    public int timeoutMs, bufferSize, blockSize;

    /**
     * Becomes true only at the end of a successful handshakeAndVerify; resetState clears it.
     */
    public boolean handshakeDone;
    /**
     * Stored by onTransactionResult2 and read later by handlePinEvent and PinWaiter when they
     * request the PIN block.
     */
    public EncodeRequest transaction;
    /**
     * Registry entry for the connected reader, stored by handshakeAndVerify;
     * buildTransactionDataFor takes the fixed-key index from it.
     */
    public ReaderConfig clientOtaInfo;
    /**
     * config holds the frame layout from buildConfig and is returned by getTerminalInfo; bleSpec
     * holds the profile from initConnectionSpec and is returned by getConfig.
     */
    public FrameParser config;
    public GattProfile bleSpec;
    /**
     * otaVersion is the firmware version from the reader app info; accountNumber is the PAN string
     * given to the last card-wait start, later copied into the EncodeRequest by submitEmvData.
     */
    public String otaVersion;
    public String accountNumber;
    /**
     * Listener that receives the PIN block bytes, or null data on a bypass; both PIN paths
     * null-check it before use.
     */
    public BaseDeviceManager.DataListener pinCallback;

    /**
     * pinPending is set when a card wait starts and, together with the detached flag, lets
     * isValidFrame raise events below 0x40 such as the 0x06 swipe; stopWaiting(false) clears it.
     * cardWaitActive marks a card transaction in progress and gates the 0x48 host event and the
     * cancel in onContextReady. aborted is set by onSessionEnd and stops the PinWaiter loop.
     */
    public boolean pinPending = false, cardWaitActive, aborted;
    /**
     * approvalData holds the TLV payload of the 0x46 event for onInitialized; onlineResponse holds
     * the TLV payload of the 0x48 or 0x4A event for processOnlineResult or submitEmvData.
     * resetPinState clears both at each new card wait.
     */
    public byte[] approvalData = null, onlineResponse;
    /**
     * Channel of the current transaction, reported with every payment notification; start methods
     * set contact, and the 0x45 and 0x06 events switch it to contactless or magstripe.
     */
    public ReaderPaymentType paymentType = ReaderPaymentType.ReaderPaymentTypeContact;
    /**
     * Last state passed to onKeyRequest or set by sendReadyState; onContextReady reads it to
     * decide whether to cancel.
     */
    public ReaderWorkFlowState workFlowState;
    /**
     * Mirrors the pending flag of setContactlessPending and is cleared by the 0x45 event; while it
     * is true powerOnCard stops before the KSN request and payment start.
     */
    public boolean pendingCancel;

    /**
     * Holds the start time in milliseconds and then, once the command returns, the elapsed time
     * logged by encodeString.
     */
    public long readStartMillis = 0;
    /**
     * contactLock serializes the three methods that start a card wait; contactlessLock serializes
     * canConnect and stopWaitingContact, which end one.
     */
    public final Object contactLock = new Object();
    public final Object contactlessLock = new Object();

    /**
     * Singleton reference set by createInstance; the constructor refuses to run once it is set.
     */
    public static EmvReaderController instance;

    /**
     * Throws AssertionError when an instance already exists, so objects should come from
     * createInstance, which also runs resetState.
     */
    public EmvReaderController() { if (instance != null) { throw new AssertionError("Duplication of singleton instance"); } }

    public static EmvReaderController getInstance() { return instance; }

    /**
     * Creates and resets the instance on the first call only; later calls return the same object
     * without resetting it.
     */
    public static EmvReaderController createInstance() {
        if (instance == null) {
            instance = new EmvReaderController();
            instance.resetState();
        }
        return instance;
    }

    /**
     * Returns the controller to its connect-time defaults: clears the handshake and PIN flags and
     * card data, then rebuilds the frame parser and GATT profile, which must exist before any
     * framed exchange.
     */
    public void resetState() {
        handshakeDone = pinPending = false;
        timeoutMs = defaultTimeout;
        bufferSize = 128;
        blockSize = 64;
        ksn = track2Data = configData = null;
        firmware = null;

        buildConfig();
        initConnectionSpec();
        aborted = false;
    }


    /**
     * Hex of track2Data, or null before a card read has set it.
     */
    @Override
    public String getVersion() { return (track2Data == null) ? null : HexUtils.bytesToHex(track2Data); }

    /**
     * Hex of configData, which processOnlineResult takes from TLV tag D022.
     */
    @Override
    public String getHardwareId() { return (configData == null) ? null : HexUtils.bytesToHex(configData); }

    @Override
    public String getFirmwareVersion() { return firmware; }

    @Override
    public String getSerial() { return serial; }

    /**
     * Hex of ksn; powerOnCard logs this value after a KSN request.
     */
    @Override
    public String getLabel() { return (ksn == null) ? null : HexUtils.bytesToHex(ksn); }

    @Override
    public ReaderIOType getIoType() { return ReaderIOType.ReaderIOTypeBluetooth; }

    @Override
    public GattProfile getConfig() { return bleSpec; }

    @Override
    public FrameParser getTerminalInfo() { return config; }

    @Override
    public void setConfigurationMode(ConfigurationMode mode) { }

    /**
     * Both status hooks run the full handshake and return its result code: 0 on success, or a
     * nonzero code from handshakeAndVerify.
     */
    @Override
    public int getResultCode(BluetoothReader conn) { return handshakeAndVerify(); }

    @Override
    public int getLastError(UsbHandlerManager connection) { return handshakeAndVerify(); }

    @Override
    public boolean supportsPinpad() { return true; }

    /**
     * Accepts only a device whose name starts with "PP1": indexOf must return 0, so "PP1-A" passes
     * while "XPP1" gives 1 and fails.
     */
    @Override
    public boolean canProcess(BluetoothReader reader) {
        return reader != null && reader.getDevice() != null && reader.getDevice().getName().indexOf("PP1") == 0;
    }

    /**
     * Opens the USB handler and reports true whatever the context.
     */
    @Override
    public boolean supportsContext(Context context) {
        UsbHandlerManager.getInstance().open();
        return true;
    }


    @Override
    public EnumSet<ReaderSupportFeatureType> getSupportedFeatures() {
        return EnumSet.of(ReaderSupportFeatureType.ReaderSupportFeatureTypeICC, ReaderSupportFeatureType.ReaderSupportFeatureTypeMagstripe,
              ReaderSupportFeatureType.ReaderSupportFeatureTypeBluetooth, ReaderSupportFeatureType.ReaderSupportFeatureTypePIN,
              ReaderSupportFeatureType.ReaderSupportFeatureTypeOnBoardKernel, ReaderSupportFeatureType.ReaderSupportFeatureTypeContactless);
    }

    /**
     * Runs the connection handshake in a fixed order: query the reader app, match the firmware
     * name, record model, OTA version and serial, check version compatibility, run the
     * challenge-response, set the clock, then mark handshakeDone and send the Ready state. It
     * returns 0 on success, -1 for an unknown reader or missing serial, 8902 when verifyAppVersion
     * rejects, or the code left by verifyReaderApp. Being synchronized, two handshakes cannot
     * interleave on this object.
     */
    public final synchronized int handshakeAndVerify() {
        readerAppInfo = queryReaderApp();
        // Any reader app whose firmware name differs from the expected fixed string, or a failed
        // query that returned null, falls through to the final -1.
        if ((readerAppInfo != null) && "FW BLUPAD55".equals(readerAppInfo.getFirmwareName())) {
            super.setReaderInfo(ReaderHandlerType.ReaderHandlerTypeLighthouse);
            setModel(readerAppInfo.getAppVersion());
            otaVersion = readerAppInfo.getFirmwareVersion();
            serial = readerAppInfo.getSerialNumber();
            // The serial is checked before any version work; a reader that reports none is
            // rejected with -1.
            if (serial == null) { return -1; }
            if (!verifyAppVersion()) {
                if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("verifyReaderAppClientMatchWithOTAVersion :: FAILED. Drop connection."); }
                return 8902;
            }

            // Starts as "-1", so a digest mismatch returns -1, while an error reply from the
            // reader overwrites it with that reply's type code, which is then parsed back into the
            // return value.
            StringBuilder resultCodeHolder = new StringBuilder("-1");
            if (!verifyReaderApp(resultCodeHolder)) {
                if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("handshakeAndVerifyReaderApp :: FAILED. Drop connection."); }
                return Integer.parseInt(resultCodeHolder.toString());
            }
            // The clock is written only after both checks pass, so a rejected reader never
            // receives it.
            sendDateTime(Calendar.getInstance());
            handshakeDone = true;

            // The registry entry is armed and kept in clientOtaInfo for later PIN key selection.
            ReaderConfig config0 = ReaderRegistry.find(getReaderInfo());
            config0.setArm(true);
            clientOtaInfo = config0;

            // Reached only after verifyAppVersion passed, so for the fixed pinpad app name a
            // differing version string means a forced update or a build with the same last part,
            // and requestPinEntry is called before the Ready state is sent.
            if ("SS_PINPAD_APP".equals(readerAppInfo.getAppName()) && !config0.getVersion().equals(readerAppInfo.getAppVersion())) {
                requestPinEntry();
            }
            onKeyRequest(ReaderWorkFlowState.ReaderWorkFlowStateReady);
            return 0;

        }
        return -1;
    }

    public final int parseVersionCode(String version) {
        String[] tokens = version.split("\\.");
        int result = 0;
        if (tokens.length > 0 && tokens.length == 4) {
            result += Integer.valueOf(tokens[0]) * 1000000;
            result += Integer.valueOf(tokens[1]) * 10000;
            result += Integer.valueOf(tokens[2]) * 100;
            result += Integer.valueOf(tokens[3]);
        }
        return result;
    }

    public final boolean verifyAppVersion() {
        ReaderConfig clientOTAInfo = ReaderRegistry.find(getReaderInfo());

        if (clientOTAInfo != null) {
            if ("SS_PINPAD_APP".equals(readerAppInfo.getAppName()) && clientOTAInfo.getVersion().equals(readerAppInfo.getAppVersion())) { return true; }
            if (clientOTAInfo.isForceUpdate()) { // force update binary
                if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("verifyReaderAppClientMatchWithOTAVersion :: ALLOW force update by configuration"); }
            } else {
                int readerAppVersion = parseVersionCode(readerAppInfo.getAppVersion());
                int clientAppVersion = parseVersionCode(clientOTAInfo.getVersion());
                if (readerAppVersion <= 3000000 || clientAppVersion <= 3000000) { return false; }
                if ((readerAppVersion % 100) != (clientAppVersion % 100)) {
                    if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("verifyReaderAppClientMatchWithOTAVersion :: FAILED due to Cross BANK's binary version"); }
                    return false;
                } else if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("verifyReaderAppClientMatchWithOTAVersion :: ALLOW OTA update between same BANK's binary"); }
            }
            return true;
        } else { return false; }
    }

    /**
     * Challenge-response check of the reader: sends 32 bytes from CryptoHelper.randomBytes with
     * the target version code and force-update flag, and on a success reply compares the reply
     * payload with a SHA-256 digest computed here. Returns true only when they match; on an error
     * reply it writes the reply's type code into resultCodeHolder for handshakeAndVerify.
     */
    public final boolean verifyReaderApp(StringBuilder resultCodeHolder) {
        boolean valid = false;
        byte[] mobileRandomNumber = CryptoHelper.randomBytes(32); // Mobile side random 32 bytes

        ReaderConfig clientOTAInfo = ReaderRegistry.find(getReaderInfo());
        ReaderCommand cmd = sendOtaVerify(mobileRandomNumber, parseVersionCode(clientOTAInfo.getVersion()), clientOTAInfo.isForceUpdate());
        if ((cmd != null) && (cmd.getType() == null)) {
            // Expected reader answer: SHA-256 over random number (32 bytes) + secret (32 bytes),
            // with every 8th byte starting at index 3 inverted
            byte[] arrHash = new byte[64];

            System.arraycopy(mobileRandomNumber, 0, arrHash, 0, 32);
            System.arraycopy(secretKey, 0, arrHash, 32, 32);

            // With i starting at 3 and stepping by 8, the flipped indexes are 3, 11, 19 and 27 in
            // the random part and 35, 43, 51 and 59 in the secret part, eight bytes in all.
            for (int i = 3; i < 64; i += 8) { arrHash[i] ^= 0xFF; }

            byte[] hashMobileCalculate = CipherUtil.sha256(arrHash);
            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getLogger().debug("mobile calculated : " + HexUtils.bytesToHex(cmd.getExtra()));
                BaseDeviceManager.getFactory().getLogger().debug("SHA256 calculated : " + HexUtils.bytesToHex(hashMobileCalculate));
            }
            // Arrays.equals also returns false when the reply has no payload or one whose length
            // differs from the 32-byte digest.
            valid = Arrays.equals(hashMobileCalculate, cmd.getExtra());
        } else if (cmd != null) { resultCodeHolder.replace(0, resultCodeHolder.length(), Integer.valueOf(cmd.getTypeCode()).toString()); }

        return valid;
    }

    /**
     * Matches the layout that isValidFrame and sendAndParse decode by hand: a five-byte header
     * starting with 0x3E, with the event code at offset 1, the type code at offset 2 and the
     * big-endian payload length at offsets 3 and 4, then the payload and one XOR checksum byte.
     */
    public void buildConfig() {
        setConfig(FrameParserBuilder.create()
              .setHeader(5, (byte) 0x3e)
              .setTailerLength(1)
              .setLengthOffset(3)
              .build()
        );
    }

    public void setConfig(FrameParser config) { this.config = config; }

    /**
     * Sets aborted first so a running PinWaiter returns on its next pass instead of sending
     * another PIN entry request, then sends the PIN-cancel command followed by sendStopWaiting's
     * Ready state and card-wait commands.
     */
    @Override
    public void onSessionEnd() {
        aborted = true;
        sendCancelPinEntry();
        sendStopWaiting();
    }

    /**
     * Returns true only for a complete frame with a matching checksum whose event byte is zero,
     * meaning a plain command reply. Frames with a nonzero event byte always return false; codes
     * 0x40 and above are posted to postEvent, and lower codes only while a card wait is detached
     * with pinPending set. Frames shorter than six bytes or not starting with 0x3E are rejected.
     */
    @Override
    public boolean isValidFrame(byte[] frame, boolean checksumRequired) {
        boolean valid = false;

        if ((frame != null) && (frame.length >= 6)) {
            int receivedBytes = frame.length;
            if ((frame[0] == (byte) 0x3E) && (receivedBytes >= 6)) {
                // Big-endian length: bytes 0x01 and 0x02 at offsets 3 and 4 give 258, so the
                // checksum sits at offset 263 and the frame needs at least 264 bytes.
                int dataLength = (frame[3] & 0xFF) << 8 | (frame[4] & 0xFF);
                int checksumPos = dataLength + 5;
                valid = (receivedBytes >= checksumPos + 1);
                if (valid) {
                    int crc = 0, i;
                    // XORs every byte from the start marker through the payload; the loop leaves i
                    // at checksumPos, which is why frame[i] below is the checksum byte. For 3E 00
                    // 00 00 01 AA the XOR is 0x95, so the seventh byte must be 0x95.
                    for (i = 0; i < checksumPos; ++i) { crc ^= (int) frame[i + 0] & 0xFF; }
                    valid = ((frame[(i + 0)] & 0xFF) == (crc & 0xFF));
                    if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("app receive result = " + (valid ? "YES" : "NO") + ", buffer[offset + i] = " + (frame[(i + 0)] & 0xFF) + ", crc = " + crc); }
                    if (valid && ((frame[1] & 0xFF) > 0)) {
                        if ((isDetached() && pinPending) || ((frame[1] & 0xFF) >= 0x40)) {
                            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("Raise event!!"); }
                            // A zero length passes a null payload, so the event handlers
                            // null-check data before copying it.
                            int payloadLen = dataLength > 0 ? dataLength : 0;
                            byte[] payload = null;
                            if (payloadLen > 0) {
                                payload = new byte[payloadLen];
                                System.arraycopy(frame, 5, payload, 0, payloadLen);
                            }

                            // postEvent returns at once after starting a thread, so the receive
                            // path is not held up by event handling.
                            postEvent(frame[1] & 0xFF, payload);
                        }
                        return false;
                    }
                }
            }
        }
        return valid;
    }

    /**
     * Ends a detached card wait under contactlessLock: returns false when no wait is detached;
     * otherwise setContactlessPending(false) sends the cancel-display command while still
     * detached, clears the flag and pendingCancel, and the stop-reading command follows.
     */
    public boolean stopWaitingContact(Context context) {
        synchronized (contactlessLock) {
            if (!isDetached()) { return false; }
            setContactlessPending(false);
            sendStopReading();
            return true;
        }
    }

    /**
     * Only the change from detached to attached sends commands: pinPending is cleared, then
     * card-wait with 0x00, a zero timeout setting and cancel-display go out in that order. Every
     * call then stores the new flag, so stopWaiting(true) while attached just marks the controller
     * detached without sending anything.
     */
    public void stopWaiting(boolean detached) {
        if (isDetached() & !detached) {
            setDetached(detached);
            pinPending = false;
            sendCardWait(true);
            sendTimeoutSetting(0);
            sendCancelDisplay();
        }
        setDetached(detached);
    }

    @Override
    public int getRetryCount() { return batteryLevel; }

    /**
     * Asks the reader for its battery level and clamps it: a reply byte of 0x7F (127) is stored as
     * 100. An error reply or empty payload leaves the cached value, which is 0 until a first
     * successful query.
     */
    @Override
    public int getStatus() {
        ReaderCommand cmd = queryBatteryLevel();
        if ((cmd.getType() == null) && (cmd.getExtra() != null) && (cmd.getExtra().length > 0)) {
            batteryLevel = cmd.getExtra()[0] & 0xFF;
            if (batteryLevel > 100) { batteryLevel = 100; }

            return batteryLevel;
        } else {

            return batteryLevel;
        }
    }

    /**
     * Sends raw bytes through the secure command with the PIN flag off and index 0, returning the
     * reply payload or null. The tampered flag is cleared before each exchange and set again only
     * when the reply type code is 25; null or empty input returns null without contacting the
     * reader.
     */
    @Override
    public byte[] encodeFrame(byte[] data) {
        if ((data != null) && (data.length >= 1)) {
            setTampered(false);
            notifyIdle();

            ReaderCommand response = sendSecureCommand(false, 0, data);
            if (response.getType() != null) {
                if (response.getType().getCode() == 25) { setTampered(true); }
                return null;
            } else { return response.getExtra(); }

        }

        return null;
    }

    /**
     * Hex-string counterpart of encodeFrame that sends with the PIN flag set; input that is null,
     * empty or decodes to no bytes returns null. When IO timing is enabled the round trip of the
     * command is logged in milliseconds.
     */
    @Override
    public byte[] encodeString(String data) {
        if (BaseDeviceManager.getFactory().isIoTimingEnabled()) { readStartMillis = System.currentTimeMillis(); }

        if ((data != null) && (data.length() != 0)) {
            byte[] buffer = HexUtils.hexToBytes(data);
            if ((buffer != null) && (buffer.length >= 1)) {
                setTampered(false);
                notifyIdle();

                ReaderCommand response = sendSecureCommand(true, 0, buffer);
                if (BaseDeviceManager.getFactory().isIoTimingEnabled()) {
                    // readStartMillis is reused: before this line it holds the start time, after
                    // it the elapsed time.
                    readStartMillis = System.currentTimeMillis() - readStartMillis;
                    if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("\n\nReader IO : " + String.valueOf(readStartMillis) + "ms\n\n\n"); }
                }

                if (response.getType() != null) {
                    if (response.getType().getCode() == 25) { setTampered(true); }
                    return null;
                } else { return response.getExtra(); }

            }
        }

        return null;
    }

    /**
     * When leaving a detached wait the cancel-display command is sent first, since afterwards
     * isDetached no longer reports the wait; pendingCancel always follows the new flag.
     */
    public final void setContactlessPending(boolean pending) {
        if (isDetached() & !pending) { sendCancelDisplay(); }
        setDetached(pending);
        pendingCancel = pending;
    }

    /**
     * Ends any card wait, sends display command 1, then closes the USB handler.
     */
    @Override
    public void onAttach() {
        stopWaiting(false);
        sendDisplayCommand(1);
        UsbHandlerManager.getInstance().close();
    }

    /**
     * Cancels any card wait through canDisconnect, then returns early unless a card transaction is
     * active or the flow is Processing or Authorising; in those cases it clears cardWaitActive and
     * moves to Cancelled, which sends the cancel state to the reader.
     */
    @Override
    public void onContextReady(Context context) {
        if (BaseDeviceManager.getFactory().getLogger().isInfoEnabled()) { BaseDeviceManager.getFactory().getLogger().info("handleReaderEnterBackground"); }
        canDisconnect(context);
        if (!cardWaitActive) {
            ReaderWorkFlowState state = workFlowState;
            if (state != ReaderWorkFlowState.ReaderWorkFlowStateProcessing && state != ReaderWorkFlowState.ReaderWorkFlowStateAuthorising) {
                return;
            }
        }
        cardWaitActive = false;
        if (BaseDeviceManager.getFactory().getLogger().isInfoEnabled()) { BaseDeviceManager.getFactory().getLogger().info("handleReaderEnterBackground:: setReaderWorkFlowState(ReaderWorkFlowStateCancelled)"); }
        onKeyRequest(ReaderWorkFlowState.ReaderWorkFlowStateCancelled);
    }

    /**
     * Runs each event on a new thread so isValidFrame returns at once; two events arriving close
     * together may therefore be handled in either order. Codes not listed in the switch are
     * dropped.
     */
    public void postEvent(final int event, final byte[] data) {
        if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("postEvent (" + event + ") :: " + HexUtils.bytesToHex(data)); }
        new Thread(new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    case 0x06: // magnetic card swiped in MS slot
                        onMagneticCard(event, data);
                        break;

                    // Codes 0x41 to 0x44 all go to handlePinEvent, which acts on 0x41 to 0x43; for
                    // 0x44 it only sends sendStopWaiting.
                    case 0x41:
                    case 0x42:
                    case 0x43:
                    case 0x44:
                        handlePinEvent(event);
                        break;

                    case 0x45:
                        // A contactless tap counts only while a wait is detached: it switches the
                        // channel to contactless and marks the wait attached through setDetached
                        // directly, so none of the stopWaiting commands are sent.
                        if (isDetached()) {
                            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("EVENT_CL_START triggered"); }
                            paymentType = ReaderPaymentType.ReaderPaymentTypeContactless;
                            setDetached(false);
                            pendingCancel = false;
                            cardWaitActive = true;
                            notifyStopped();
                        } else if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("EVENT_CL_START triggered after waitForCard=NO. IGNORED..."); }
                        break;

                    case 0x46: {
                        if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("CORE_EVENT_APPROVED triggered"); }

                        // The payload is copied into approvalData before onInitialized reads its
                        // D01E and 009B tags; a null payload leaves the current value, which
                        // resetPinState clears at each new wait.
                        if (data != null) { approvalData = TlvUtil.copyRange(data, 0, data.length); }
                        onInitialized();
                    }
                    break;

                    case 0x47: {
                        if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("CORE_EVENT_FAILED triggered"); }

                        // Combines two payload bytes into one unsigned 16-bit value, first byte
                        // high: bytes 0x1B 0x5C give 0x1B00 (6912) + 0x5C (92) = 7004. Since %x
                        // prints a negative byte as its unsigned value, 0x9C counts as 156. Fewer
                        // than two bytes gives -1.
                        int errorCode = ((data != null) && (data.length >= 2))
                              ? Integer.parseInt(String.format("%02x00", data[0]), 16) + Integer.parseInt(String.format("%02x", data[1]), 16)
                              : -1;
                        if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("CORE_EVENT_FAILED errorCode >> " + errorCode); }
                        // 7004 takes the decline path and 7040 reports that payment started; both
                        // clear cardWaitActive (7004 inside notifyDeclined) and skip the
                        // stop-reading command.
                        if (errorCode == 7004) {
                            notifyDeclined();
                            break;
                        } else if (errorCode == 7040) {
                            cardWaitActive = false;
                            notifyPaymentStarted(paymentType);
                            break;
                        } else {
                            // 7029 is reported under the same number as a decline, but through
                            // notifyPayment rather than notifyDeclined.
                            if (errorCode == 7029) { errorCode = 7004; }

                            cardWaitActive = false;
                            // For contact and contactless channels the reader's card reading is
                            // stopped before the code is reported as text.
                            if (paymentType != ReaderPaymentType.ReaderPaymentTypeMagstripe) { sendStopReading(); }
                            notifyPayment(String.valueOf(errorCode), paymentType);
                        }

                    }
                    break;

                    case 0x48: {
                        if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("CORE_EVENT_ONLINE_HOST triggered"); }

                        // Host data is accepted only while cardWaitActive is set;
                        // processOnlineResult runs on a further thread and reads paymentType when
                        // that thread runs, not when the event arrived.
                        if (cardWaitActive) {
                            if (data != null) {
                                onlineResponse = TlvUtil.copyRange(data, 0, data.length);
                                new Thread() { @Override public void run() { processOnlineResult(paymentType); } }.start();
                            }

                        } else if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("CORE_EVENT_ONLINE_HOST triggered unexpectedly. IGNOREEEEEEE "); }
                    }
                    break;

                    case 0x49: { // waitForCard time-out
                        if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("CORE_EVENT_WAIT_FOR_CARD_TIMEOUT triggered"); }
                        // A card-wait timeout ends any still detached wait through canConnect,
                        // which does nothing while busy, then reports completion.
                        canConnect(null);
                        notifyComplete();
                    }
                    break;

                    case 0x4A: {
                        if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("CORE_EVENT_PERFORM_PIN_VERIFICATION triggered"); }

                        // Uses the same onlineResponse buffer as the 0x48 event, so submitEmvData
                        // reads whichever payload was stored last.
                        if (data != null) {
                            onlineResponse = TlvUtil.copyRange(data, 0, data.length);
                            new Thread() { @Override public void run() { submitEmvData(); } }.start();
                        }
                    }
                    break;

                    case 0x4B:
                        if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("CORE_EVENT_PIN_ENTERED triggered"); }
                        notifyPinRequired(true, getInstance());
                        break;

                    default:
                        break;
                }
            }
        }).start();
    }

    /**
     * Accepts a swipe only during a detached card wait: the wait is ended, the start is reported,
     * and the track data is read on another thread; a swipe outside a wait only tells the reader
     * to stop reading.
     */
    public void onMagneticCard(int event, byte[] data) {
        if (isDetached()) {
            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("EVENT_MAGNETIC_CARD triggered"); }
            paymentType = ReaderPaymentType.ReaderPaymentTypeMagstripe;
            stopWaiting(false);
            notifyStarted();
            new Thread() { @Override public void run() { readMagstripeData(); } }.start();
        } else {
            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("EVENT_MAGNETIC_CARD triggered after waitForCard=NO. IGNORED and call msStop..."); }
            sendStopReading();
        }
    }

    /**
     * Reads the swiped card after the 0x06 event and passes the track bytes to sendBytes. With
     * DUKPT the reply must hold at least 10 bytes and is split at offset length minus 10, for
     * example offset 30 for 40 bytes, the tail from there becoming ksn; without DUKPT ksn is
     * cleared and the first reply byte is dropped. An error reply or too short a payload reports
     * completion and returns without sending anything.
     */
    public final void readMagstripeData() {
        byte[] track2 = null;
        if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("\n\n\n\n>>>>> have to read MagSwipe Data here <<<<<\n\n\n\n"); }

        if (BaseDeviceManager.getFactory().isDukptEnabled()) {
            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("======================= Get MagSwipe Card data ======================="); }

            ReaderCommand response = sendReadMagstripe();
            if ((response.getType() != null) || (response.getExtra() == null) || (response.getExtra().length < 10)) {
                notifyComplete();
                return;
            }

            track2 = TlvUtil.copySlice(response.getExtra(), 0, response.getExtra().length - 10);
            ksn = TlvUtil.copyFrom(response.getExtra(), response.getExtra().length - 10);
            this.track2Data = ksn;
        } else {
            ksn = null;
            this.track2Data = null;
            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("======================= Get MagSwipe Card data ======================="); }

            ReaderCommand response = sendReadTrack();
            if ((response.getType() != null) || (response.getExtra() == null) || (response.getExtra().length < 1)) {
                notifyComplete();
                return;
            }
            // copyOfRange drops the first reply byte; a one-byte reply gives an empty track array.
            track2 = Arrays.copyOfRange(response.getExtra(), 1, response.getExtra().length);
        }

        sendBytes(track2);
    }

    /**
     * Pulls fields from the host TLV buffer: D021 becomes ksn, D022 configData, and in extended
     * mode 5F20, 005A and 0050 update the EMV settings item. D01A, 00E0 and 0099 fill the ListItem
     * sent with the channel to notifyCardData; absent tags leave their fields unset, except the
     * thumbnail, which receives the 00E0 value even when it is null.
     */
    public void processOnlineResult(ReaderPaymentType channel) {
        String panTag = TlvUtil.findTlvValue(onlineResponse, "5F20");
        String track2Tag = TlvUtil.findTlvValue(onlineResponse, "005A");
        String expTag = TlvUtil.findTlvValue(onlineResponse, "0050");

        String pin = TlvUtil.findTlvValue(onlineResponse, "00E0");
        String tsiTag = TlvUtil.findTlvValue(onlineResponse, "0099");
        String sigRequired = TlvUtil.findTlvValue(onlineResponse, "D01A");
        ksn = HexUtils.hexToBytes(TlvUtil.findTlvValue(onlineResponse, "D021"));
        this.track2Data = ksn;
        this.configData = HexUtils.hexToBytes(TlvUtil.findTlvValue(onlineResponse, "D022"));

        if (BaseDeviceManager.getFactory().isExtendedMode()) {
            ItemDetails setting = getEmvSettings();
            if (setting != null) {
                if (panTag != null) {
                    // 5F20 is stored as text decoded from its hex value; when absent the title is
                    // set to null rather than left unchanged, unlike the code and summary.
                    setting.setTitle(HexUtils.hexToText(panTag));
                } else {
                    setting.setTitle(null);
                }

                if (track2Tag != null) { setting.setCode(track2Tag); }
                if (expTag != null) { setting.setSummary(HexUtils.hexToText(expTag)); }
            }
        }

        ListItem wrapper = new ListItem();
        // Tag D01A is read only when present and a decimal integer.
        if (sigRequired != null) {
            try {
                // "12" sets rank 12, while a value such as "0C" throws and leaves the rank unset.
                wrapper.setRank(Integer.parseInt(sigRequired));
            } catch (NumberFormatException ignored) {
            }
        }
        wrapper.setThumbnail(pin);

        // An empty 0099 value is treated like a missing one.
        if ((tsiTag != null) && (tsiTag.length() != 0)) { wrapper.setTag(tsiTag); }

        notifyCardData(wrapper, channel);
    }

    /**
     * Builds the payment request for the 0x4A event from onlineResponse: 005A goes in with every
     * "2a" substring replaced by "**", so "41112a2a1111" becomes "4111****1111"; 5F20 and 0050 are
     * decoded from hex to text, and the title is the PAN string stored when the wait began.
     */
    public final void submitEmvData() {
        EncodeRequest request = new EncodeRequest();
        String nameTag = TlvUtil.findTlvValue(onlineResponse, "5F20");
        String panTag = TlvUtil.findTlvValue(onlineResponse, "005A").replace("2a", "**");
        String labelTag = TlvUtil.findTlvValue(onlineResponse, "0050");
        request.setErrorCorrection(panTag);
        request.setFormat(HexUtils.hexToText(nameTag));
        request.setText(HexUtils.hexToText(labelTag));
        request.setTitle(accountNumber);
        notifyPayment(request, paymentType);
    }

    /**
     * Forwards raw host data to the reader with a flag byte of 1 when DUKPT is enabled and 0
     * otherwise.
     */
    @Override
    public void onRawResponse(byte[] data) { sendOnlineResponse(BaseDeviceManager.getFactory().isDukptEnabled(), data); }

    /**
     * Calls stopWaitingContact only when canConnect returned true, and reports true only when both
     * did.
     */
    @Override
    public boolean canDisconnect(Context context) {
        if (canConnect(context) && stopWaitingContact(context)) {
            if (BaseDeviceManager.getFactory().getLogger().isInfoEnabled()) { BaseDeviceManager.getFactory().getLogger().info("cancelWaitForContactAndContactlessCard"); }
            return true;
        }
        return false;
    }

    /**
     * Cancels a pending wait for a card.
     */
    @Override
    public boolean canConnect(Context context) {
        // Refuses while the base reports busy or when no wait is detached; otherwise it reattaches
        // through stopWaiting(false), which sends the card-wait, timeout and cancel-display
        // commands, then tells the reader to stop reading.
        if (isBusy()) { return false; }
        synchronized (contactlessLock) {
            if (!isDetached()) { return false; }
            stopWaiting(false);
            sendStopReading();
            return true;
        }
    }

    /**
     * Starts a contact card wait unless one is already detached, in which case it returns true
     * without sending anything. Inside contactLock it marks the wait detached, sets pinPending so
     * low event codes are raised, stores the PAN and sends the contact start with the EMV
     * configuration; an error reply reattaches, reports completion and returns false, while
     * success sends the card-wait command with 0x01.
     */
    @Override
    public boolean canSelectApp(Context context, String data) {
        if (isDetached()) { return true; }
        synchronized (contactLock) {
            // The controller is not detached here, so each stopWaiting(true) only sets the
            // detached flag, and incoming frames already count as events before the start command
            // goes out.
            stopWaiting(true);
            updateReaderState(false, this);
            paymentType = ReaderPaymentType.ReaderPaymentTypeContact;
            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("======================= waitForCard ======================="); }
            pinPending = true;
            stopWaiting(true);
            updateReaderState(false, this);
            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("======================= Called Perform EMV ======================="); }
            accountNumber = data;
            if (sendContactStart(data, false, buildEmvConfig()).getType() != null) {
                stopWaiting(false);
                notifyComplete();
                return false;
            }
            sendCardWait(false);
            return true;
        }
    }

    /**
     * Same sequence as canSelectApp, but starts through sendEmvStart, which stores the PAN itself.
     */
    @Override
    public boolean canStartTransaction(Context context, String data) {
        if (isDetached()) { return true; }
        synchronized (contactLock) {
            stopWaiting(true);
            updateReaderState(false, this);
            paymentType = ReaderPaymentType.ReaderPaymentTypeContact;
            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("======================= waitForCard ======================="); }
            pinPending = true;
            stopWaiting(true);
            updateReaderState(false, this);
            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("======================= Called Perform EMV ======================="); }
            if (sendEmvStart(data, buildEmvConfig()).getType() != null) {
                stopWaiting(false);
                notifyComplete();
                return false;
            }
            sendCardWait(false);
            return true;
        }
    }

    /**
     * Same sequence for a contactless wait, guarded by isBusy rather than by an existing detached
     * wait; paymentType starts as contact and the 0x45 tap event switches it to contactless.
     */
    @Override
    public boolean canStartSession(Context context, String data) {
        if (isBusy()) { return false; }
        synchronized (contactLock) {
            stopWaiting(true);
            updateReaderState(false, this);
            paymentType = ReaderPaymentType.ReaderPaymentTypeContact;
            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("======================= waitForContactlessCard ======================="); }
            pinPending = true;
            stopWaiting(true);
            updateReaderState(false, this);
            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("======================= Called Perform EMV ======================="); }
            if (sendContactlessStart(data, buildEmvConfig()).getType() != null) {
                stopWaiting(false);
                notifyComplete();
                return false;
            }
            sendCardWait(false);
            return true;
        }
    }

    /**
     * Begins a contact transaction for a card already presented: marks a card transaction active,
     * sends the amount, and when a PAN is given sends the contact start without EMV configuration,
     * so the payload ends after the PAN; an error reply reattaches and reports completion.
     */
    @Override
    public void onCardEvent(ListItem wrapper) {
        cardWaitActive = true;
        if (!BaseDeviceManager.getFactory().isSilentMode()) { notifyIdle(); }

        sendAmount(wrapper.getCount());
        String pan = wrapper.getName();
        if (pan != null) {
            ReaderCommand response = sendContactStart(pan, wrapper.getEnabled(), null);
            if (response.getType() != null) {
                stopWaiting(false);
                notifyComplete();
                return;
            }
            sendCardWait(false);
        }
    }

    /**
     * Stores the transaction and PIN callback, prepares the display and sends the transaction
     * start, then clears aborted. A transaction width of 3 skips PIN polling; otherwise PinWaiter
     * starts on a new thread after a 2000 ms delay posted to the main thread.
     */
    @Override
    public void onTransactionResult2(EncodeRequest transaction, boolean EMV, BaseDeviceManager.DataListener cb) {
        this.transaction = transaction;
        this.pinCallback = cb;
        prepareDisplay();
        sendTransactionStart(transaction, EMV);
        aborted = false;

        if (transaction.getWidth() == 3) { return; }
        final PinWaiter waiter = new PinWaiter(transaction, EMV);
        MainThreadRunner.postDelayed(new Runnable() { @Override public void run() { new Thread(waiter).start(); } }, 2000L);
    }

    /**
     * Reports an approved result: visible, with D01E as tag and 009B as link when present in
     * approvalData. notifyResult runs on its own thread, so the event thread does not wait on the
     * listener.
     */
    @Override
    public void onInitialized() {
        cardWaitActive = false;
        final ListItem result = new ListItem();
        result.setVisible(true);
        byte[] data = approvalData;
        if (data != null) {
            String resultTag = TlvUtil.findTlvValue(data, "D01E");
            if (resultTag != null) { result.setTag(resultTag); }
            String statusTag = TlvUtil.findTlvValue(approvalData, "009B");
            if (statusTag != null) { result.setLink(statusTag); }
        }
        new Thread() { @Override public void run() { notifyResult(result); } }.start();
    }

    /**
     * Reports a declined result as an invisible ListItem without tag or link.
     */
    public void notifyDeclined() {
        cardWaitActive = false;
        final ListItem result = new ListItem();
        result.setVisible(false);
        new Thread() { @Override public void run() { notifyResult(result); } }.start();
    }

    /**
     * Flashes a firmware image from the registry entry: erases flash, then sends 1024-byte chunks
     * to consecutive addresses from 0x08000000, showing progress on the reader after each accepted
     * chunk. A 2500-byte image gives 3 rounds, 1024 bytes at 0x08000000, 1024 at 0x08000400 and
     * 452 at 0x08000800, with progress 0, 33 and 67 %. A chunk error stops the loop, erases again
     * and confirms failure; an empty or missing image confirms failure without erasing.
     */
    @Override
    public void onSleep() {
        ReaderConfig ota = ReaderRegistry.find(getReaderInfo());
        ota.setArm(true);
        byte[] firmware = ota.readBinary();
        if ((firmware != null) && (firmware.length > 0)) {
            int binSize = firmware.length;
            int address = 0, restSize, deviderSize;
            double sendIterator = 0;
            int latestTotal = 0;
            int totalRound = 0;
            boolean failed = false;

            eraseFirmwareMemory();
            int mod = (binSize % getChunkSize());
            // Round count rounds up: 2500 / 1024 is 2 with remainder 452, giving 3.
            totalRound = ((binSize / getChunkSize()) + ((mod > 0) ? 1 : 0));
            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("Start Updating Firmware"); }
            while (latestTotal < binSize) {
                restSize = getChunkSize();
                // Only the final chunk is shortened to the bytes left.
                if ((getChunkSize() + latestTotal) > binSize) { restSize = binSize - latestTotal; }

                address = (0x08000000 + latestTotal);
                deviderSize = restSize;

                ReaderCommand command2 = sendFirmwareChunk(address, firmware, latestTotal, deviderSize);
                if (command2.getType() != null) {
                    failed = true;
                    break;
                } else {
                    sendProgress(sendIterator / totalRound * 100.0);
                }
                // Advancing by the full chunk size even after a short final chunk moves
                // latestTotal past binSize and ends the loop.
                latestTotal += getChunkSize();
                ++sendIterator;
            }

            if (failed) {
                eraseFirmwareMemory();
            } else { sendFinishUpdate(); }

            requestConfirmation(!failed);
        } else {
            requestConfirmation(false);
        }
    }

    /**
     * Formats with no decimals, so 66.67 becomes "Downloading... 67 %"; each call also resends the
     * prepareDisplay commands.
     */
    public ReaderCommand sendProgress(double progress) { return sendDisplayText(String.format("Downloading... %.0f %%", progress)); }

    @Override
    public void onDisplayText(String message) { }

    /**
     * Records the state, then sends the matching 0x35 sub-command: Ready 0x23, Authorising 0x28,
     * Cancelled 0x29, Succeed 0x2A, Failed 0x2B; any other state is only recorded. All five are
     * marked compressed, so over Bluetooth they are sent with a timeout of 0.
     */
    @Override
    public void onKeyRequest(ReaderWorkFlowState state) {
        workFlowState = state;
        switch (state) {
            case ReaderWorkFlowStateReady: sendStartPolling(); break;
            case ReaderWorkFlowStateAuthorising: sendAuthorising(); break;
            case ReaderWorkFlowStateCancelled: sendCancelState(); break;
            case ReaderWorkFlowStateSucceed: notifySucceedState(); break;
            case ReaderWorkFlowStateFailed: sendFailedState(); break;
            default: break;
        }
    }

    /**
     * Sets mode 0, sends card-wait with 0x00 and returns to the Ready state.
     */
    @Override
    public void onWake() {
        sendSetMode(0);

        sendCardWait(true);
        onKeyRequest(ReaderWorkFlowState.ReaderWorkFlowStateReady);
    }

    /**
     * Ends any card wait, sends display command 0 and disconnects the Bluetooth reader.
     */
    @Override
    public void onDataReady() {
        stopWaiting(false);
        sendDisplayCommand(0);
        BluetoothReader.getInstance().disconnect2();
    }

    public final void finishPinEntry(final boolean pinConfirmed) { notifyPinRequired(pinConfirmed, this); }

    /**
     * Handles keypad results on the main thread after first sending the Ready state and card-wait
     * commands. 0x41 requests the PIN block and passes its bytes to the callback, 0x42 reports
     * failure, and 0x43 reports a bypass with null data; any other code stops after those two
     * commands.
     */
    public final void handlePinEvent(final int event) {
        MainThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                sendStopWaiting();
                switch (event) {
                    case 0x41: {
                        ReaderCommand response = buildTransactionDataFor(transaction);
                        if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug(String.format("Online PIN : %s", HexUtils.bytesToHex(response.getExtra()))); }

                        if (response.getType() != null) {
                            finishPinEntry(false);
                        } else {
                            if (pinCallback != null) { pinCallback.onPinData(response.getExtra(), false); }
                            finishPinEntry(true);
                        }
                    }
                    break;

                    case 0x42:
                        finishPinEntry(false);
                        break;

                    case 0x43: // user by-pass pin
                        if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("User By Pass PIN"); }

                        if (pinCallback != null) { pinCallback.onPinData(null, true); }
                        finishPinEntry(true);
                        break;

                    default:
                        break;
                }
            }
        });
    }

    /**
     * Runs the card power-up sequence: initialize with 0, 5, 0, select mode 0, then powerOnCard;
     * an error at either of the first two steps stops payment and returns false.
     */
    @Override
    public boolean isCapable() {
        if (sendInitialize(0, 5, 0).getType() != null) {
            stopPayment();
            return false;
        }
        if (sendSelectCommand(0).getType() != null) {
            stopPayment();
            return false;
        }
        return powerOnCard();
    }

    /**
     * Prepares a contact payment: sets mode 0 and queries status, stopping payment on an error
     * reply, while a pending cancel returns false without stopping payment. With DUKPT a KSN
     * request follows, whose failure marks the reader tampered and reports completion; otherwise
     * ksn is cleared. Finally the wait is reattached, card-wait 0x01 is sent and startPayment runs
     * on the contact channel.
     */
    public final boolean powerOnCard() {
        sendSetMode(0);
        if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("======================= Power On Card ======================="); }

        ReaderCommand powerCmd = sendQueryStatus(0);
        if (powerCmd.getType() != null) {
            stopPayment();
            return false;
        } else if (pendingCancel) {
            return false;
        }

        if (BaseDeviceManager.getFactory().isDukptEnabled()) {
            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("======================= Increase DUKPT ======================="); }

            ReaderCommand response = sendKsnRequest(0);
            if (response.getType() != null) {
                setTampered(true);
                notifyComplete();
                return false;
            } else {
                ksn = response.getExtra();
                if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("KSN : " + getLabel()); }
            }
        } else { ksn = null; }

        stopWaiting(false);
        if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("======================= Cancel Keyboard ======================="); }
        sendCardWait(false);
        paymentType = ReaderPaymentType.ReaderPaymentTypeContact;
        startPayment();
        return true;
    }

    /**
     * Clears the per-card buffers so TLV data and the PAN from one card are not read while
     * handling the next; each start command calls it first.
     */
    public final void resetPinState() {
        transaction = null;
        onlineResponse = null;
        approvalData = null;
        accountNumber = null;
    }

    /**
     * Wraps data for command 0x33 as [0x05, PIN flag, index, data]: data AA BB with the flag set
     * and index 0 gives 05 01 00 AA BB. Callers read the reply fields from the returned command.
     */
    public final ReaderCommand sendSecureCommand(boolean pin, int index, byte[] data) {
        ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();

        outbuffer.write(0x05);

        outbuffer.write((pin) ? 1 : 0);
        outbuffer.write(index);
        try { outbuffer.write(data); } catch (IOException ex) { }

        ReaderCommand command = ReaderCommand.create((byte) 0x33).setData(outbuffer.toByteArray());
        sendAndParse(command);
        return command;
    }

    /**
     * Command 0x32 with payload [0x06, index]; powerOnCard stores the reply payload as ksn.
     */
    public ReaderCommand sendKsnRequest(int index) {
        ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();

        outbuffer.write(0x06);
        outbuffer.write(index);

        ReaderCommand command = ReaderCommand.create((byte) 0x32).setData(outbuffer.toByteArray());
        sendAndParse(command);
        return command;
    }

    /**
     * The compressed flag makes sendAndParse use a timeout of 0 over Bluetooth and, over USB,
     * discard the reply and mark the command with type code 0xFF.
     */
    public final ReaderCommand sendStartPolling() {
        ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();
        outbuffer.write(0x23);
        ReaderCommand command = ReaderCommand.create((byte) 0x35).setData(outbuffer.toByteArray());
        command.setCompressed(true);
        sendAndParse(command);
        return command;
    }

    public final ReaderCommand sendCancelState() {
        ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();
        outbuffer.write(0x29);
        ReaderCommand command = ReaderCommand.create((byte) 0x35).setData(outbuffer.toByteArray());
        command.setCompressed(true);
        sendAndParse(command);
        return command;
    }

    public final ReaderCommand notifySucceedState() {
        ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();
        outbuffer.write(0x2A);
        ReaderCommand command = ReaderCommand.create((byte) 0x35).setData(outbuffer.toByteArray());
        command.setCompressed(true);
        sendAndParse(command);
        return command;
    }

    public final ReaderCommand sendFailedState() {
        ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();
        outbuffer.write(0x2B);
        ReaderCommand command = ReaderCommand.create((byte) 0x35).setData(outbuffer.toByteArray());
        command.setCompressed(true);
        sendAndParse(command);
        return command;
    }

    public final ReaderCommand sendAuthorising() {
        ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();
        outbuffer.write(0x28);
        ReaderCommand command = ReaderCommand.create((byte) 0x35).setData(outbuffer.toByteArray());
        command.setCompressed(true);
        sendAndParse(command);
        return command;
    }

    /**
     * Clears per-card state, then sends a 0x39 start: a two-byte big-endian PAN length, the PAN
     * bytes decoded from hex and, only when a configuration is given, its two-byte length and
     * bytes. PAN "12345678" gives 39 00 04 12 34 56 78; a 21-byte configuration then appends 00 15
     * and its bytes.
     */
    public final ReaderCommand sendEmvStart(String pan, byte[] emvPayload) {
        resetPinState();

        accountNumber = pan;
        ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();

        byte[] arrPAN = HexUtils.hexToBytes(pan);
        try {
            outbuffer.write((byte) 0x39);
            outbuffer.write((arrPAN.length >> 8) & 0xFF);
            outbuffer.write((arrPAN.length) & 0xFF);
            outbuffer.write(arrPAN);

            if ((emvPayload != null) && (emvPayload.length > 0)) {
                outbuffer.write((emvPayload.length >> 8) & 0xFF);
                outbuffer.write((emvPayload.length) & 0xFF);
                outbuffer.write(emvPayload);
            }
        } catch (IOException ex) { }

        ReaderCommand command = ReaderCommand.create((byte) 0x35).setData(outbuffer.toByteArray());
        sendAndParse(command);
        return command;
    }

    /**
     * Same payload layout as sendEmvStart under sub-command 0x2D.
     */
    public final ReaderCommand sendContactStart(String pan, boolean pin, byte[] emvPayload) {
        resetPinState();

        accountNumber = pan;
        ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();

        byte[] arrPAN = HexUtils.hexToBytes(pan);
        try {
            outbuffer.write((byte) 0x2D);
            outbuffer.write((arrPAN.length >> 8) & 0xFF);
            outbuffer.write((arrPAN.length) & 0xFF);
            outbuffer.write(arrPAN);

            if ((emvPayload != null) && (emvPayload.length > 0)) {
                outbuffer.write((emvPayload.length >> 8) & 0xFF);
                outbuffer.write((emvPayload.length) & 0xFF);
                outbuffer.write(emvPayload);
            }
        } catch (IOException ex) { }

        ReaderCommand command = ReaderCommand.create((byte) 0x35).setData(outbuffer.toByteArray());
        sendAndParse(command);
        return command;
    }

    /**
     * Same payload layout under sub-command 0x24, used for contactless waits.
     */
    public final ReaderCommand sendContactlessStart(String pan, byte[] emvPayload) {
        resetPinState();

        accountNumber = pan;
        ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();

        byte[] arrPAN = HexUtils.hexToBytes(pan);
        try {
            outbuffer.write((byte) 0x24);
            outbuffer.write((arrPAN.length >> 8) & 0xFF);
            outbuffer.write((arrPAN.length) & 0xFF);
            outbuffer.write(arrPAN);

            if ((emvPayload != null) && (emvPayload.length > 0)) {
                outbuffer.write((emvPayload.length >> 8) & 0xFF);
                outbuffer.write((emvPayload.length) & 0xFF);
                outbuffer.write(emvPayload);
            }
        } catch (IOException ex) { }

        ReaderCommand command = ReaderCommand.create((byte) 0x35).setData(outbuffer.toByteArray());
        sendAndParse(command);
        return command;
    }

    /**
     * Fixed seven-byte request under command 0x34 with a 15-second timeout; readMagstripeData uses
     * it when DUKPT is enabled.
     */
    public ReaderCommand sendReadMagstripe() {
        ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();
        outbuffer.write(0x10);
        outbuffer.write(0x87);
        outbuffer.write(0xFF);
        outbuffer.write(0xAA);
        outbuffer.write(0xBB);
        outbuffer.write(0xCC);
        outbuffer.write(0xDD);
        ReaderCommand command = ReaderCommand.create((byte) 0x34).setData(outbuffer.toByteArray()).setTimeout(15000L);
        sendAndParse(command);
        return command;
    }

    /**
     * Single-byte 0x12 request under command 0x34 with a 15-second timeout, used when DUKPT is
     * disabled.
     */
    public ReaderCommand sendReadTrack() {
        ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();
        outbuffer.write(0x12);
        ReaderCommand command = ReaderCommand.create((byte) 0x34).setData(outbuffer.toByteArray()).setTimeout(15000L);
        sendAndParse(command);
        return command;
    }

    /**
     * Sub-command 0x04 of command 0x34, sent wherever card reading must stop.
     */
    public ReaderCommand sendStopReading() {
        ReaderCommand command = ReaderCommand.create((byte) 0x34).setSingleData((byte) 0x04);
        sendAndParse(command);
        return command;
    }

    /**
     * Sends three display setup commands from one reused buffer; each goes out before the buffer
     * is refilled, and only the last command is returned.
     */
    public final ReaderCommand prepareDisplay() {
        byte[] buffer = new byte[10];
        buffer[0] = 0x05;
        buffer[1] = 0x00;
        sendAndParse(ReaderCommand.create((byte) 0x36).setDataRange(buffer, 0, 2));
        buffer[0] = 0x10;
        buffer[1] = 0x03;
        buffer[2] = (byte) 0xFF;
        buffer[3] = 0x00;
        buffer[4] = 0x00;
        buffer[5] = 0x00;
        sendAndParse(ReaderCommand.create((byte) 0x35).setDataRange(buffer, 0, 6));
        buffer[0] = 0x0B;
        buffer[1] = 0x00;
        buffer[2] = 0x00;
        buffer[3] = (byte) 0x80;
        buffer[4] = 0x40;
        buffer[5] = 0x00;
        ReaderCommand command = ReaderCommand.create((byte) 0x35).setDataRange(buffer, 0, 6);
        sendAndParse(command);
        return command;
    }

    /**
     * Sends the transaction start in ten bytes: fixed bytes 20 00 01 2A, the reader timeout, the
     * keypad flag, the transaction's quality and width, the inverted flag and a zero. A PIN
     * timeout above 255 counts as milliseconds: 60000 becomes 60 seconds, sent as 63 after adding
     * 3; 0 becomes 30, sent as 33; 45 is sent as 48.
     */
    public final ReaderCommand sendTransactionStart(EncodeRequest transaction, boolean includesKeypad) {
        byte[] buffer = new byte[255];
        int timeout = BaseDeviceManager.getFactory().getPinTimeout();
        if (timeout > 255) {
            timeout /= 1000;
        } else if (timeout == 0) {
            timeout = 30;
        }
        int readerTimeout = timeout + 3;
        buffer[0] = 0x20;
        buffer[1] = 0x00;
        buffer[2] = 0x01;
        buffer[3] = 0x2A;
        buffer[4] = (byte) (readerTimeout & 0xFF);
        buffer[5] = (byte) (includesKeypad ? 1 : 0);
        buffer[6] = (byte) (transaction.getQuality() & 0xFF);
        buffer[7] = (byte) (transaction.getWidth() & 0xFF);
        buffer[8] = (byte) (transaction.isInverted() ? 1 : 0);
        System.arraycopy("".getBytes(), 0, buffer, 9, 0);
        buffer[9] = 0;
        ReaderCommand command = ReaderCommand.create((byte) 0x35).setDataRange(buffer, 0, 10);
        sendAndParse(command);
        return command;
    }

    /**
     * Asks the reader for the PIN block in a 0x0C request: transaction width, key mode, PIN block
     * format code (ISO0 4, ISO1 5, otherwise 13), sixteen zero bytes, key index, two-byte
     * big-endian card-data length, then the card data decoded from the charset hex or thirteen
     * zero bytes when there is none. In extended mode it sends sendStopWaiting instead and returns
     * that reply. The 10-second timeout applies to this request only.
     */
    public final ReaderCommand buildTransactionDataFor(EncodeRequest transaction) {
        if (BaseDeviceManager.getFactory().isExtendedMode()) { return sendStopWaiting(); }

        byte[] cardData = HexUtils.hexToBytes(transaction.getCharset());
        int length;
        if (cardData != null) {
            length = cardData.length;
        } else {
            length = 0;
        }
        byte keyIndex;
        int keyMode;
        // Fixed-key mode uses key mode 4 with index 20 plus the registry's MID index, so MID index
        // 3 gives 23; with no index found, or in other key modes, key mode 2 with index 0 is used.
        if (BaseDeviceManager.getFactory().getPinKeyType() == PinKeyType.FIXKey) {
            int index = clientOtaInfo.findMidIndex();
            if (clientOtaInfo != null && index >= 0) {
                keyIndex = (byte) (index + 20 & 0xFF);
                keyMode = 4;
            } else {
                keyIndex = 0;
                keyMode = 2;
            }
        } else {
            keyIndex = 0;
            keyMode = 2;
        }
        // With the card data starting at offset 23, data longer than 977 bytes does not fit this
        // buffer and arraycopy throws.
        byte[] buffer = new byte[1000];
        buffer[0] = 0x0C;
        buffer[1] = (byte) (transaction.getWidth() & 0xFF);
        buffer[2] = (byte) keyMode;
        switch (BaseDeviceManager.getFactory().getPinBlockFormat()) {
            case ISO0:
                buffer[3] = 4;
                break;
            case ISO1:
                buffer[3] = 5;
                break;
            default:
                buffer[3] = 13;
                break;
        }
        Arrays.fill(buffer, 4, 20, (byte) 0);
        buffer[20] = (byte) (keyIndex & 0xFF);
        buffer[21] = (byte) (length >> 8 & 0xFF);
        buffer[22] = (byte) (length & 0xFF);
        int end;
        if (length > 0) {
            System.arraycopy(cardData, 0, buffer, 23, length);
            end = 23 + length;
        } else {
            Arrays.fill(buffer, 23, 36, (byte) 0);
            end = 36;
        }
        ReaderCommand command = ReaderCommand.create((byte) 0x35).setDataRange(buffer, 0, end).setTimeout(10000L);
        sendAndParse(command);
        return command;
    }

    /**
     * Command 0x35 payload [0x2C, DUKPT flag, host data].
     */
    public ReaderCommand sendOnlineResponse(boolean dukptEnabled, byte[] container) {
        ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();

        try {
            outbuffer.write(0x2C);
            if (dukptEnabled) { outbuffer.write(1); } else { outbuffer.write(0); }
            outbuffer.write(container);
        } catch (IOException e) { }

        ReaderCommand command = ReaderCommand.create((byte) 0x35).setData(outbuffer.toByteArray());
        sendAndParse(command);
        return command;
    }

    /**
     * A zero amount is replaced by 30 before encoding.
     */
    public final ReaderCommand sendAmount(int amount) {
        ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();

        try {
            outbuffer.write(0x13);
            outbuffer.write(TlvUtil.encodeInt((amount == 0) ? 30 : amount));
        } catch (IOException ex) { }

        ReaderCommand command = ReaderCommand.create((byte) 0x36).setData(outbuffer.toByteArray());
        sendAndParse(command);
        return command;
    }

    /**
     * The timeout goes out little-endian after 0x10: 1000 (0x3E8) gives 10 E8 03 00 00.
     */
    public final ReaderCommand sendTimeoutSetting(int timeout) {
        byte buffer[] = {(byte) 0x10, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
        buffer[1] = (byte) (timeout & 0xFF);
        buffer[2] = (byte) ((timeout >> 8) & 0xFF);
        buffer[3] = (byte) ((timeout >> 16) & 0xFF);
        buffer[4] = (byte) ((timeout >> 24) & 0xFF);

        ReaderCommand command = ReaderCommand.create((byte) 0x36).setData(buffer);
        sendAndParse(command);
        return command;
    }

    /**
     * Sub-command 0x0A of command 0x36; getStatus reads the first payload byte as the battery
     * level.
     */
    public final ReaderCommand queryBatteryLevel() {
        ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();
        outbuffer.write(0x0A);
        ReaderCommand command = ReaderCommand.create((byte) 0x36).setData(outbuffer.toByteArray());
        sendAndParse(command);
        return command;
    }

    /**
     * Sends display bytes [0x11, command]; marked compressed, so over Bluetooth the 500 ms timeout
     * is replaced by 0.
     */
    public final ReaderCommand sendDisplayCommand(int command) {
        ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();
        outbuffer.write(0x11);
        outbuffer.write(command);
        ReaderCommand sw = ReaderCommand.create((byte) 0x36).setData(outbuffer.toByteArray()).setCompressed(true).setTimeout(500L);
        sendAndParse(sw);
        return sw;
    }

    /**
     * Writes one firmware chunk: 0x08, the address little-endian, a zero byte, then length bytes
     * of data from offset, so address 0x08000400 is sent as 00 04 00 08. Six-second timeout.
     */
    public ReaderCommand sendFirmwareChunk(int address, byte[] data, int offset, int length) {
        ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();
        outbuffer.write(0x08);
        outbuffer.write(address & 0xFF);
        outbuffer.write((address >> 8) & 0xFF);
        outbuffer.write((address >> 16) & 0xFF);
        outbuffer.write((address >> 24) & 0xFF);
        outbuffer.write(0x00);
        outbuffer.write(data, offset, length);
        ReaderCommand command = ReaderCommand.create((byte) 0x36).setTimeout(6000L).setData(outbuffer.toByteArray());
        sendAndParse(command);
        return command;
    }

    /**
     * Sends 0x07 and a little-endian flash address; eraseFirmwareMemory calls it once per block.
     */
    public final ReaderCommand sendFlashAddress(int address) {
        ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();
        outbuffer.write(0x07);
        outbuffer.write(address & 0xFF);
        outbuffer.write((address >> 8) & 0xFF);
        outbuffer.write((address >> 16) & 0xFF);
        outbuffer.write((address >> 24) & 0xFF);
        ReaderCommand command = ReaderCommand.create((byte) 0x36).setData(outbuffer.toByteArray());
        sendAndParse(command);
        return command;
    }

    /**
     * Uses the platform default charset to turn the text into bytes.
     */
    public final ReaderCommand sendDisplayText(String text) {
        return sendDisplayBytes(text.getBytes());
    }

    /**
     * Resends the display setup, then the text as [0x01, 0x01, bytes] under command 0x35.
     */
    public final ReaderCommand sendDisplayBytes(byte[] data) {
        prepareDisplay();
        ReaderCommand command = null;
        try {
            ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();
            outbuffer.write(0x01);
            outbuffer.write(0x01);
            outbuffer.write(data);
            command = ReaderCommand.create((byte) 0x35).setData(outbuffer.toByteArray());
            sendAndParse(command);
        } catch (IOException ex) { }
        return command;
    }

    /**
     * Same 0x23 request as sendStartPolling but not compressed, so sendAndParse waits with the
     * command's timeout; it sets workFlowState directly instead of going through onKeyRequest.
     */
    public final ReaderCommand sendReadyState() {
        workFlowState = ReaderWorkFlowState.ReaderWorkFlowStateReady;
        ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();
        outbuffer.write(0x23);
        ReaderCommand command = ReaderCommand.create((byte) 0x35).setData(outbuffer.toByteArray());
        command.setCompressed(false);
        sendAndParse(command);
        return command;
    }

    /**
     * Sends one command and decodes the reply into it. The reply may hold several concatenated
     * frames: those whose event byte is nonzero are skipped by 6 plus their length, and the first
     * frame with event byte 0, when its checksum matches, supplies the type code from offset 2 and
     * any payload, while a mismatch sets 0xFF. No reply, too few bytes, a byte other than 0x3E at
     * a frame start, or no complete reply frame also set 0xFF. Being synchronized, only one
     * exchange runs at a time on this object.
     */
    public synchronized void sendAndParse(ReaderCommand data) {
        byte[] buffer;
        if (getIoType() == ReaderIOType.ReaderIOTypeBluetooth) {
            if (data.isCompressed()) {
                buffer = BluetoothReader.getInstance().sendAndReceive(data.toBytes(), 0);
            } else {
                buffer = BluetoothReader.getInstance().sendAndReceive(data.toBytes(), Long.valueOf(data.getTimeout()).intValue());
            }
        } else if (getIoType() == ReaderIOType.ReaderIOTypeUsb) {
            if (!data.isCompressed()) {
                buffer = UsbHandlerManager.getInstance().sendAndReceive(data.toBytes(), Long.valueOf(data.getTimeout()).intValue());
            } else {
                // Over USB a compressed command is sent without keeping the reply, so its type
                // code ends as 0xFF.
                UsbHandlerManager.getInstance().sendAndReceive(data.toBytes(), 0);
                buffer = null;
            }
        } else {
            buffer = null;
        }

        boolean result = false;
        if (buffer == null) {
            data.setTypeCode((byte) 0xFF);
            return;
        }

        int bytesReceived = buffer.length;
        int offset = 0;
        // For 3E 45 00 00 00 cs followed by 3E 00 00 00 02 12 34 cs, the event frame is skipped by
        // 6 bytes and the second frame yields payload 12 34.
        while ((offset < bytesReceived) && (buffer[offset] == (byte) 0x3E)) {
            if (bytesReceived < offset + 6) { break; }
            // frames flagged as events are skipped
            if (buffer[offset + 1] != 0) {
                offset += 6 + (((int) buffer[offset + 3] & 0xFF) << 8 | ((int) buffer[offset + 4] & 0xFF));
                continue;
            }
            int dataLength = ((int) buffer[offset + 3] & 0xFF) << 8 | ((int) buffer[offset + 4] & 0xFF);
            int checksumPos = dataLength + 5;
            if (bytesReceived >= offset + checksumPos + 1) {
                int crc = 0, i;
                for (i = 0; i < checksumPos; ++i) { crc ^= (int) buffer[offset + i] & 0xFF; }
                boolean valid = ((int) buffer[(i + offset)] & 0xFF) == (crc & 0xFF);
                data.setTypeCode(valid ? buffer[(offset + 2)] : (byte) 0xFF);
                if (data.getType() != null && BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("Err", String.format("An error occured : %s [%d]", data.getType().getMessage(), data.getType().getCode())); }
                // The payload is stored only when the checksum matches and the length is non-zero.
                // A failed checksum sets the 0xFF type code.
                if (valid && (dataLength > 0)) {
                    byte[] payload = new byte[dataLength];
                    System.arraycopy(buffer, offset + 5, payload, 0, dataLength);
                    data.setExtra(payload);
                }
                result = true;
            }
            // Only the first reply frame counts; any frames after it are ignored.
            break;
        }

        if (!result) { data.setTypeCode((byte) 0xFF); }
    }

    /**
     * Asks for the reader app info with sub-command 0x09 of command 0x36 and parses the payload;
     * an error reply returns null.
     */
    public final DeviceInfo queryReaderApp() {
        ReaderCommand command = ReaderCommand.create((byte) 0x36).setSingleData((byte) 0x09);
        sendAndParse(command);
        return (command.getType() != null) ? null : DeviceInfo.parseFull(command.getExtra());
    }

    /**
     * Builds a 38-byte challenge: 0x6C, 32 random bytes, the target version code big-endian and a
     * one-byte force-update flag. Code 3010205 (0x2DEE9D) goes out as 00 2D EE 9D, unlike the
     * little-endian flash addresses. Ten-second timeout.
     */
    public final ReaderCommand sendOtaVerify(byte[] mobileRandomNumber, int targetOTAVersion, boolean isAllowCrossClientUpdate) {
        byte[] versionByte = new byte[4];
        versionByte[0] = (byte) ((targetOTAVersion >> 24) & 0xFF);
        versionByte[1] = (byte) ((targetOTAVersion >> 16) & 0xFF);
        versionByte[2] = (byte) ((targetOTAVersion >> 8) & 0xFF);
        versionByte[3] = (byte) (targetOTAVersion & 0xFF);
        if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("targetOTAVersionPaddedInt = " + targetOTAVersion + "  versionByte : " + HexUtils.bytesToHex(versionByte) + "\nisAllowCrossClientUpdate : " + (isAllowCrossClientUpdate ? "YES" : "NO")); }

        ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();
        outbuffer.write(0x6c);
        try {
            outbuffer.write(mobileRandomNumber);
            outbuffer.write(versionByte);
            outbuffer.write((byte) ((isAllowCrossClientUpdate) ? (byte) 0x01 : 0x00));
        } catch (IOException ex) { }

        ReaderCommand sw = ReaderCommand.create((byte) 0x36).setData(outbuffer.toByteArray()).setTimeout(10000L);
        sendAndParse(sw);
        return sw;
    }

    /**
     * Command 0x33 payload [0x03, mode].
     */
    public final ReaderCommand sendSetMode(int mode) {
        ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();
        outbuffer.write(0x03);
        outbuffer.write(mode);
        ReaderCommand command = ReaderCommand.create((byte) 0x33).setData(outbuffer.toByteArray());
        sendAndParse(command);
        return command;
    }

    /**
     * Command 0x33 payload [0x01, arg1, arg2, arg3]; isCapable sends 0, 5, 0.
     */
    public final ReaderCommand sendInitialize(int arg1, int arg2, int arg3) {
        ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();
        outbuffer.write(0x01);
        outbuffer.write(arg1);
        outbuffer.write(arg2);
        outbuffer.write(arg3);
        ReaderCommand command = ReaderCommand.create((byte) 0x33).setData(outbuffer.toByteArray());
        sendAndParse(command);
        return command;
    }

    /**
     * Command 0x33 payload [0x02, status], distinct from sendDateTime, which uses 0x02 under
     * command 0x36.
     */
    public final ReaderCommand sendQueryStatus(int arg1Status) {
        ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();
        outbuffer.write(0x02);
        outbuffer.write(arg1Status);
        ReaderCommand command = ReaderCommand.create((byte) 0x33).setData(outbuffer.toByteArray());
        sendAndParse(command);
        return command;
    }


    /**
     * Sent after the last firmware chunk; compressed, so over Bluetooth its 500 ms timeout becomes
     * 0.
     */
    public final ReaderCommand sendFinishUpdate() {
        ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();
        outbuffer.write(0x0C);
        ReaderCommand command = ReaderCommand.create((byte) 0x36).setData(outbuffer.toByteArray()).setCompressed(true).setTimeout(500L);
        sendAndParse(command);
        return command;
    }

    /**
     * onSleep uses this both as the chunk length and to count rounds.
     */
    public int getChunkSize() { return 1024; }

    /**
     * Steps by 0x20000 from 0 while below 0xD0000, sending seven addresses from 0x08000000 to
     * 0x080C0000.
     */
    public final void eraseFirmwareMemory() {
        for (int i = 0; i < (0x0D0000); i += 0x20000) { sendFlashAddress(0x08000000 + i); }
    }

    /**
     * Sends the local time as six one-byte fields after 0x02: year minus 2000, month plus 1
     * because Calendar months start at 0, then day, hour, minute and second.
     */
    public final ReaderCommand sendDateTime(Calendar cal) {
        ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();
        outbuffer.write(0x02);
        outbuffer.write((cal.get(Calendar.YEAR) - 2000));
        outbuffer.write((cal.get(Calendar.MONTH) + 1));
        outbuffer.write(cal.get(Calendar.DAY_OF_MONTH));
        outbuffer.write(cal.get(Calendar.HOUR_OF_DAY));
        outbuffer.write(cal.get(Calendar.MINUTE));
        outbuffer.write(cal.get(Calendar.SECOND));
        ReaderCommand command = ReaderCommand.create((byte) 0x36).setData(outbuffer.toByteArray());
        sendAndParse(command);
        return command;
    }

    /**
     * The byte is inverted: waiting true sends 0x00 and false sends 0x01.
     */
    public final ReaderCommand sendCardWait(boolean waiting) {
        ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();
        outbuffer.write(0x06);
        outbuffer.write((waiting) ? (byte) 0x00 : 0x01);
        ReaderCommand command = ReaderCommand.create((byte) 0x35).setData(outbuffer.toByteArray());
        sendAndParse(command);
        return command;
    }

    public final ReaderCommand sendCancelDisplay() {
        ReaderCommand command = ReaderCommand.create((byte) 0x35).setSingleData((byte) 0x25);
        sendAndParse(command);
        return command;
    }

    public final ReaderCommand sendPinEntryStart() {
        // PinWaiter sends this repeatedly; the 5-second timeout bounds each pass.
        ReaderCommand command = ReaderCommand.create((byte) 0x35).setSingleData((byte) 0x21).setTimeout(5000L);
        sendAndParse(command);
        return command;
    }

    public final ReaderCommand sendCancelPinEntry() {
        ReaderCommand command = ReaderCommand.create((byte) 0x35).setSingleData((byte) 0x22);
        sendAndParse(command);
        return command;
    }

    /**
     * Sends the Ready state first and then card-wait with 0x00, returning the card-wait reply.
     */
    public final ReaderCommand sendStopWaiting() {
        sendReadyState();
        return sendCardWait(true);
    }

    /**
     * Maps the service and the four characteristic UUIDs into the GATT profile with a maximum
     * buffer of 19 bytes.
     */
    public final void initConnectionSpec() { bleSpec = new GattProfile.GattProfileBuilder(serviceUuids).setPowerUuid(notifyCharUuid).setConnUuid(descriptorUuid).setReadUuid(readCharUuid).setWriteUuid(writeCharUuid).setMaxBufferSize(19).build(); }

    /**
     * Builds the EMV configuration sent with card-wait starts, or returns null when no item groups
     * are set, so the start commands then carry none. The first group whose count equals the
     * handler type code supplies overrides, the last dimension per card type winning, and
     * EmvDefaults fill the rest. Output order: Visa value plus 1 as four big-endian bytes, Master
     * through deriveBytes, Mccs plus 1 through deriveBytes, UnionPay plus 1 as four bytes, and one
     * flag byte.
     */
    public final byte[] buildEmvConfig() {
        byte[] emvConfiguration = null;

        List<ItemGroup> dimensionsItems = BaseDeviceManager.getFactory().getItemGroups();
        List<Dimensions> dimensions = null;
        if ((dimensionsItems != null) && (dimensionsItems.size() > 0)) {
            for (ItemGroup item : dimensionsItems) {
                if (item.getCount() == ReaderHandlerType.ReaderHandlerTypeLighthouse.getCode()) {
                    dimensions = item.getItems();
                    break;
                }
            }

            int newVisaAid = EmvDefaults.visaAid, newMasterAid = EmvDefaults.masterAid, newMcclubAid = EmvDefaults.mccsAid,
                  newUnionPayAid = EmvDefaults.unionPayAid;

            if ((dimensions != null) && (dimensions.size() != 0)) {
                for (Dimensions dimension : dimensions) {
                    if (CardType.fromCode(dimension.getWidth()) == CardType.CardTypeVisa) {
                        newVisaAid = dimension.getHeight();
                    } else if (CardType.fromCode(dimension.getWidth()) == CardType.CardTypeMaster) {
                        newMasterAid = dimension.getHeight();
                    } else if (CardType.fromCode(dimension.getWidth()) == CardType.CardTypeMccs) {
                        newMcclubAid = dimension.getHeight();
                    } else if (CardType.fromCode(dimension.getWidth()) == CardType.CardTypeUnionPay) {
                        newUnionPayAid = dimension.getHeight();
                    }
                }
            }

            // A Visa value of 41 becomes 42 and is written as 00 00 00 2A.
            byte[] newVisaBytes = ByteBuffer.allocate(4).putInt(newVisaAid + 1).array();
            byte[] newMasterBytes = ByteArrays.deriveBytes(newMasterAid, 6);
            byte[] newMcclubBytes = ByteArrays.deriveBytes(newMcclubAid + 1, 6);
            byte[] newUnionPayBytes = ByteBuffer.allocate(4).putInt(newUnionPayAid + 1).array();
            // 0x01 when the CAPK message should show and 0x02 otherwise, never 0x00.
            byte[] isShowCapkMsg = ByteBuffer.allocate(1).put((BaseDeviceManager.getFactory().isShowCapkMessage().booleanValue()) ? (byte) 0x01 : 0x02).array();
            // Sized from the actual array lengths, so the offsets below stay correct whatever
            // length deriveBytes returns.
            emvConfiguration = new byte[newVisaBytes.length + newMasterBytes.length + newMcclubBytes.length + newUnionPayBytes.length + 1]; // 1 for isShowCapkMsg
            int offset = 0;
            System.arraycopy(newVisaBytes, 0, emvConfiguration, offset, newVisaBytes.length);
            offset += newVisaBytes.length;

            System.arraycopy(newMasterBytes, 0, emvConfiguration, offset, newMasterBytes.length);
            offset += newMasterBytes.length;

            System.arraycopy(newMcclubBytes, 0, emvConfiguration, offset, newMcclubBytes.length);
            offset += newMcclubBytes.length;

            System.arraycopy(newUnionPayBytes, 0, emvConfiguration, offset, newUnionPayBytes.length);
            offset += newUnionPayBytes.length;

            System.arraycopy(isShowCapkMsg, 0, emvConfiguration, offset, isShowCapkMsg.length);

            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("===== emvConfiguration :: " + HexUtils.bytesToHex(emvConfiguration)); }
        }

        return emvConfiguration;
    }

    public final ReaderCommand sendSelectCommand(int mode) {
        ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();
        outbuffer.write(0x04);
        outbuffer.write(mode);
        ReaderCommand command = ReaderCommand.create((byte) 0x33).setData(outbuffer.toByteArray());
        sendAndParse(command);
        return command;
    }


    /**
     * Polls the reader's PIN entry after a transaction start and reports one outcome unless
     * aborted. It repeats the request while the reader answers code 0x08, waiting 200 ms between
     * tries; code 41 means bypass, other error codes mean failure, a success reply ends polling,
     * and a reader no longer ready fails. Success or bypass sends Authorising. A bypass hands null
     * data to the callback, failure reports false, and success requests the PIN block and passes
     * its bytes on.
     */
    public class PinWaiter implements Runnable {

        public EncodeRequest transaction;
        public boolean allowBypass;

        public PinWaiter(EncodeRequest transaction, boolean allowBypass) {
            this.transaction = transaction;
            this.allowBypass = allowBypass;
        }

        @Override
        public void run() {
            boolean pinBypass = false;
            boolean pinFailed;
            try {
                if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("Start Waiting PIN response"); }

                pinFailed = false;
                pinBypass = false;
                boolean continueLoop;
                do {
                    // Checked on every pass, so onSessionEnd stops the loop; this return skips
                    // every report and the Authorising state.
                    if (aborted) { return; }
                    ReaderCommand sw = sendPinEntryStart();
                    if (sw.getType() != null) {
                        int code = sw.getType().getCode();
                        // A type object with code 0 ends polling without marking failure.
                        if (code != 0x00) {
                            if (code == 0x08) {
                                Thread.sleep(200L);
                                continueLoop = true;
                            } else {
                                if (code != 41) {
                                    pinFailed = true;
                                } else {
                                    pinFailed = true;
                                    pinBypass = true;
                                }
                                continueLoop = false;
                            }
                        } else {
                            continueLoop = false;
                        }
                    } else {
                        pinFailed = false;
                        continueLoop = false;
                    }

                    // Checked after every reply, so a reader that stops being ready overrides even
                    // a success.
                    if (!isReady()) {
                        pinFailed = true;
                        continueLoop = false;
                    }
                } while (continueLoop);
            } catch (InterruptedException ex) {
                // An interrupted sleep counts as a failed entry.
                if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("Interrupted : ", ex); }
                pinFailed = true;
            }

            // Sent for a successful entry and for a bypass, but not for a plain failure.
            if (!pinFailed || pinBypass) { sendAuthorising(); }

            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("Complete PIN response"); }

            if (pinBypass) {
                if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("User By Pass PIN"); }

                if (pinCallback != null) { pinCallback.onPinData(null, pinBypass); }
                finishPinEntry(true);
                return;
            }
            if (pinFailed) {
                finishPinEntry(false);
                return;
            }

            // A failure to fetch the PIN block after a successful entry still reports false.
            ReaderCommand innerSw = buildTransactionDataFor(transaction);
            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) { BaseDeviceManager.getFactory().getLogger().debug("Online PIN : %s", HexUtils.bytesToHex(innerSw.getExtra())); }

            if (innerSw.getType() != null) {
                finishPinEntry(false);
                return;
            }
            if (pinCallback != null) { pinCallback.onPinData(innerSw.getExtra(), pinBypass); }

            finishPinEntry(true);
        }
    }
}
