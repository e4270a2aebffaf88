/*
 * Base reader class whose methods mostly default to no-ops, false, zero, -1 or null, and which
 * keeps connection and payment state in public fields. Its event helpers report to two listeners:
 * CardReaderListener receives reader lifecycle events and CardReaderPaymentListener receives
 * payment progress, and a ReaderPaymentType argument decides which listener hears a contact or
 * contactless event. buildEmvData chains buildCommand, encodeFrame and parseEmvResponse. The base
 * encodeFrame returns an empty array, so that chain yields data only when a subclass overrides it.
 * Many helpers dereference listener directly, so setListener must run before them.
 */
package app.reader;

import android.content.Context;

import app.application.ApplicationEntry;
import cardreader.BaseDeviceManager;
import bluetooth.reader.BluetoothReader;
import bluetooth.reader.FrameParser;
import bluetooth.reader.GattProfile;
import bluetooth.reader.TlvUtil;
import bluetooth.reader.UsbHandlerManager;
import model.BytePacket;
import model.EncodeRequest;
import model.ItemDetails;
import model.ListItem;
import model.ServerEndpoint;
import payment.ConfigurationMode;
import payment.ReaderHandlerType;
import payment.ReaderIOType;
import payment.ReaderPaymentType;
import payment.ReaderSupportFeatureType;
import payment.ReaderWorkFlowState;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class CardReaderBase {
    /**
     * Receives reader lifecycle events. It is set through setListener and is dereferenced without
     * a null check by most helpers below.
     */
    public CardReaderListener listener = null;
    /**
     * Receives payment progress events. Every helper that uses it checks it for null first, so
     * leaving it unset only drops those events.
     */
    public CardReaderPaymentListener paymentListener = null;
    public String serial = null;
    public String firmware = null;
    public String model = null;
    public String hardwareId = null;
    /**
     * The reset and payment helpers change ready, busy and cancelled only through the overridable
     * updateReaderState, setBusy and setCancelled, so a subclass override sees each of those
     * transitions.
     */
    public boolean ready = false;
    public boolean busy = false;
    public boolean cancelled = false;
    public boolean secure = false;
    public boolean tampered = false;
    public boolean detached = false;
    public ReaderHandlerType readerInfo;
    /**
     * Stays null until getEmvSettings first creates it.
     */
    public ItemDetails emvData;

    public ReaderIOType getIoType() {
        return ReaderIOType.ReaderIOTypeNone;
    }

    public void onAttach() {

    }

    /**
     * Builds a new set on each call, holding only the audio jack feature.
     */
    public EnumSet<ReaderSupportFeatureType> getSupportedFeatures() {
        return EnumSet.of(
                ReaderSupportFeatureType.ReaderSupportFeatureTypeAudioJack
        );
    }

    public void clearFirmware() {
        firmware = null;
    }


    public final ReaderHandlerType getReaderInfo() {
        return readerInfo;
    }

   public boolean canDisconnect(Context context){
        return false;
    }

    public void onDetach() {

    }

    public interface CardReaderListener {
        void onReaderBusy(CardReaderBase reader);

        void onTamperStatus(boolean tamper, CardReaderBase reader);

        void onAmount(CardReaderBase reader, double amount);

        void onMessage(CardReaderBase reader, String message);

        void onStart(CardReaderBase reader);

        void onData(CardReaderBase reader, byte[] data);

        void onConnect(CardReaderBase reader);

        void onEnd(CardReaderBase reader);

        void onStop(CardReaderBase reader);

        void onCancel(CardReaderBase reader);

        void onPaymentDone(CardReaderBase reader);

        void onDetach(CardReaderBase reader);

        void onPinRequest(CardReaderBase reader);

        void onRefresh(CardReaderBase reader);

        void onPowerOff(CardReaderBase reader);

        void onText(CardReaderBase reader, String text);

        void onReadyChanged(CardReaderBase reader, boolean ready);

        void onTimeout(CardReaderBase reader);
    }

    public interface CardReaderPaymentListener {
        void onCardRead(CardReaderBase reader, Object data);

        void onPaymentResult(CardReaderBase reader, Object data);

        void onPaymentStart(CardReaderBase reader);

        void onPaymentText(CardReaderBase reader, String text);

        void onAppList(CardReaderBase reader, List<ApplicationEntry> entries);

        void onSignature(CardReaderBase reader, Object data, byte[] signature);

        void onPaymentEnd(CardReaderBase reader);

        void onPaymentData(CardReaderBase reader, Object data);
    }

    public String getModel() {
        return model;
    }

    public String getVendorName() {
        return null;
    }

  public void clearSerial() {
    serial = null;
  }

    public GattProfile getConfig() {
        return null;
    }

    public String getSerial() {
        return serial;
    }

    public  byte[] encodeString(String text) {
        return new byte[0];
    }

    public void onRawResponse(byte[] raw) {

    }

    public int getPinLength() {
        return 0;
    }

    public void onPowerOn() {

    }

    public void onContextReady(Context ctx) {

    }

    public void onStatusUpdate(BaseDeviceManager.DataListener params) {
    }

    public boolean supportsContext(Context context) {
        return false;
    }

    /**
     * Stores only the flag. The reader argument is not read here, nor in setBusy, setCancelled or
     * updateReaderState.
     */
    public void setSecure(boolean value, CardReaderBase context) {
        secure = value;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean value, CardReaderBase context) {
        this.busy = value;
    }

    public boolean canProcess(BluetoothReader reader) {
        return false;
    }

    public void setListener(CardReaderListener listener) {
        this.listener = listener;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public final void setTampered(boolean value) {
        this.tampered = value;

    }

    public boolean isReady() {
        return ready;
    }

    public void setDetached(boolean value) {
        this.detached = value;

    }

    public boolean supportsPinpad() {
        return false;
    }

    public void setPaymentListener(CardReaderPaymentListener listener) {
        this.paymentListener = listener;
    }

    public void setModel(String model) {
        this.model = model;

    }

    public boolean isDetached() {
        return detached;
    }

    public void setCancelled(boolean value, CardReaderBase context) {
        this.cancelled = value;

    }

    /**
     * Splits a reply into a payload and its last two bytes. For example, {0x6F, 0x01, 0x90, 0x00}
     * gives payload {0x6F, 0x01}, type 0x90 and flags 0x00.
     */
    public final BytePacket parseEmvResponse(byte[] response) {
        BytePacket result = new BytePacket();
        // Null or empty input returns the packet untouched, holding whatever defaults the
        // BytePacket constructor sets.
        if (response != null && response.length != 0) {
            result.setPayload(TlvUtil.copyRange(response, 0, response.length - 2));
            result.setType(response[response.length - 2]);
            result.setFlags(response[response.length - 1]);
        }
        return result;
    }

    public void updateReaderState(boolean value, CardReaderBase context) {
        this.ready = value;
    }

    public int getResultCode(BluetoothReader destRec) {
        return -1;
    }

    public final void setReaderInfo(ReaderHandlerType readerInfo) {
        this.readerInfo = readerInfo;
    }

    public int getLastError(UsbHandlerManager usbHandler) {
        return -1;
    }

    public void setConfigurationMode(ConfigurationMode mode) {
    }


    public void onKeyRequest(ReaderWorkFlowState state) {
    }

    public void onSleep() {
    }

    public boolean canHandleCard(Context ctx, ServerEndpoint server) {
        return false;
    }

    public void onWake() {
    }

    public boolean canSelectApp(Context ctx, String fileName) {
        return false;
    }

    public boolean supportsContactless() {
        return false;
    }

    public boolean canStartTransaction(Context ctx, String fileName) {
        return false;
    }

    /**
     * Assembles the header, then the optional Lc, data and Le parts chosen by mode. Example with
     * cls 0x00, ins 0xA4, p1 0x04, p2 0x00, lc 2, data {0x3F, 0x00} and mode 3: the result is 00
     * A4 04 00 02 3F 00. Any mode above 3 appends le as an eighth byte.
     */
    public final byte[] buildCommand(Number cls, Number ins, Number p1, Number p2, Number lc, Number le, byte[] data, Number mode) {
        // Build a dynamic List of bytes
        List<Byte> cmdBuffer = new ArrayList<>();

        cmdBuffer.add(cls.byteValue());
        cmdBuffer.add(ins.byteValue());
        cmdBuffer.add(p1.byteValue());
        cmdBuffer.add(p2.byteValue());

        // mode 1: header only, 2: header and Le, 3: header and data, otherwise header, data and Le
        if ((mode.intValue() != 1)
                && (mode.intValue() != 2)) {
            // A zero Lc is omitted while the data bytes are still appended. byteValue keeps only
            // the low eight bits, so an lc of 256 is dropped the same way.
            if (lc.byteValue() != 0)
                cmdBuffer.add(lc.byteValue());

            // data is read whenever mode is neither 1 nor 2, so it must be non-null in those
            // modes. Modes 1 and 2 never touch it.
            if (data.length != 0) {
                for (int i = 0; i < data.length; i++)
                    cmdBuffer.add(data[i]);
            }
        }

        // Le is written even when it is zero.
        if ((mode.intValue() != 1)
                && (mode.intValue() != 3)) {
            cmdBuffer.add(le.byteValue());
        }

        // Copies the list into the returned array. Its length is 4, plus 1 for a nonzero Lc, plus
        // the data length, plus 1 for Le.
        byte[] cmdVal = new byte[cmdBuffer.size()];

        for (int i = 0; i < cmdBuffer.size(); i++)
            cmdVal[i] = cmdBuffer.get(i);

        return cmdVal;
    }

    public boolean canStartSession(final Context context, final String sessionId) {
        return false;
    }

    public void onSessionStart() {
    }

    public void onSessionEnd() {
    }

    public void onTransactionResult2(EncodeRequest request, boolean success, BaseDeviceManager.DataListener params) {
    }

    public void onCardEvent(ListItem plan) {
    }

    public void onMessageText(String a) {
    }

    public void onDisplayText(String a) {
    }

    public boolean canConnect(Context ctx) {
        return false;
    }

    /**
     * Like most listener forwarders in this class, this throws NullPointerException if setListener
     * has not been called.
     */
    public void requestPinEntry() {
        listener.onPaymentDone(this);
    }

    public void requestAmount(double amount) {
        listener.onAmount(this, amount);
    }

    public void onPeerAttached(CardReaderBase peer) {
    }

    public void requestConfirmation(boolean ready) {
        listener.onReadyChanged(this, ready);
    }

    public boolean isValidFrame(byte[] frame, boolean hasAscii) {
        return true;
    }

    /**
     * Sets busy before reporting onEnd, so the listener already observes isBusy() as true.
     */
    public void startPayment() {
        setBusy(true, this);
        listener.onEnd(this);
    }

    public void onDataReady() {
    }

    /**
     * Clears busy before reporting onReaderBusy, so the listener observes isBusy() as false.
     */
    public void stopPayment() {
        setBusy(false, this);
        listener.onReaderBusy(this);
    }

    public void onInitialized() {

    }

    /**
     * Contact text goes to the payment listener's onPaymentText and contactless text to the reader
     * listener's onMessage. Any other payment type is dropped.
     */
    public void onPaymentInfo(String text, ReaderPaymentType paymentType) {
        if (paymentType == ReaderPaymentType.ReaderPaymentTypeContact) {
            if (paymentListener != null) {
                paymentListener.onPaymentText(this, text);
            }
        } else if (paymentType == ReaderPaymentType.ReaderPaymentTypeContactless) {
            if (listener != null) {
                listener.onMessage(this, text);
            }
        }
    }

    /**
     * Passes the built bytes to the overridable encodeFrame and splits whatever comes back. With
     * the base encodeFrame the reply is empty, so the packet keeps its defaults.
     */
    public final BytePacket buildEmvData(Number cls, Number ins, Number p1, Number p2, Number lc, Number le, byte[] data, Number mode) {
        byte[] command = buildCommand(cls, ins, p1, p2, lc, le, data, mode);
        byte[] response = encodeFrame(command);
        return parseEmvResponse(response);
    }

    public void notifyResult(Object data) {
        if (paymentListener != null) {
            paymentListener.onPaymentResult(this, data);
        }
    }

    public byte[] encodeFrame(byte[] b) {
        return new byte[0];
    }

    public void notifyFinished() {
        if (paymentListener != null) {
            paymentListener.onPaymentEnd(this);
        }

    }

    /**
     * Only contact payments deliver the application list. Lists for every other type are dropped.
     */
    public void notifyPaymentApps(List<ApplicationEntry> entries, ReaderPaymentType paymentType) {
        if (paymentType == ReaderPaymentType.ReaderPaymentTypeContact) {
            if (paymentListener != null) {
                paymentListener.onAppList(this, entries);
            }
        }
    }

    public void notifyCardData(Object data, ReaderPaymentType paymentType) {
        if (paymentType == ReaderPaymentType.ReaderPaymentTypeContact) {
            if (paymentListener != null) {
                paymentListener.onCardRead(this, data);
                // This runs only when paymentListener is set, and listener itself is not checked
                // here.
                listener.onCancel(this);
            }
        } else if (paymentType == ReaderPaymentType.ReaderPaymentTypeContactless) {
            // Contactless card data goes to the factory's kernel data instead of the payment
            // listener.
            BaseDeviceManager.getFactory().setKernelData(data);
            if (listener != null) {
                listener.onCancel(this);
            }
        }
    }

    public FrameParser getTerminalInfo() {
        return  null;
    }


    /**
     * Forwards for contact and contactless payments; other types are ignored.
     */
    public void notifyPayment(Object data, ReaderPaymentType paymentType) {
        if ((paymentType == ReaderPaymentType.ReaderPaymentTypeContact)
                || (paymentType == ReaderPaymentType.ReaderPaymentTypeContactless)) {
            if (paymentListener != null) {
                paymentListener.onPaymentData(this, data);
            }
        }
    }

    /**
     * Creates one ItemDetails on first use, and every later call returns that same instance.
     */
    public ItemDetails getEmvSettings() {
        if (emvData == null) {
            emvData = new ItemDetails();
        }
        return emvData;
    }

    public void notifySignature(Object data, byte[] signature) {
        if (paymentListener != null) {
            paymentListener.onSignature(this, data, signature);
        }
    }

    /**
     * Only contactless starts are reported.
     */
    public void notifyPaymentStarted(ReaderPaymentType paymentType) {
        if (paymentType == ReaderPaymentType.ReaderPaymentTypeContactless) {
            if (paymentListener != null) {
                paymentListener.onPaymentStart(this);
            }
        }
    }

    public void notifyStarted() {
        listener.onPowerOff(this);
    }

    public void notifyStopped() {
        listener.onStop(this);
    }

    public void notifyText(String text) {
        if (listener != null) {
            listener.onText(this, text);
        }
    }

    public void notifyIdle() {
        listener.onTimeout(this);
    }

    public boolean isCapable() {
        return false;
    }

    public boolean isAttached() {
        return false;
    }

    public boolean isWaiting() {
        return false;
    }

    public void abort() {
    }

    public void stopReader() {
    }

    public void shutdown() {
    }

    public void notifyComplete() {
        listener.onDetach(this);
    }

    public void cancelPayment() {
        listener.onStart(this);
    }

    public void notifyShutdown() {
        listener.onPinRequest(this);
    }

    /**
     * Clears cancelled, secure and busy through the overridable setters, drops serial and
     * firmware, and only then reports onConnect, so the listener sees the reset state. Ready,
     * model and the tamper flag are left unchanged.
     */
    public void resetAll() {
        setCancelled(false, this);
        setSecure(false, this);
        setBusy(false, this);
            clearSerial();
            clearFirmware();
            listener.onConnect(this);

    }

    /**
     * Marks the reader not ready and cancelled, then reports onRefresh. markReady sets ready back
     * without any callback.
     */
    public void resetState() {
        updateReaderState(false, this);
        setCancelled(true, this);
        listener.onRefresh(this);
    }

    public void markReady() {
        updateReaderState(true, this);
    }

    /**
     * Passes the given context, not this, to onTamperStatus.
     */
    public void notifyPinRequired(boolean required, CardReaderBase context) {
        listener.onTamperStatus(required, context);
    }

    public String getProductName() {
        return null;
    }

    public final boolean isTamperedState() {
        return tampered;
    }

    public String getLabel() {
        return null;
    }

    /**
     * The base version only hands the bytes to listener.onData.
     */
    public void sendBytes(byte[] request) {
        listener.onData(this, request);
    }

    public String getVersion() {
        return null;
    }

    public String getHardwareId() {
        return null;
    }

    public String getAddress() {
        return  null;
    }

    public int getStatus() {
        return 0;
    }

    public int getRetryCount() {
        return 0;
    }

   /**
    * Returns the firmware field, which clearFirmware and resetAll set to null.
    */
   public String getFirmwareVersion() {
    return firmware;
  }
}
