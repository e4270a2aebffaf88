/*
 * Manages a set of card readers, one per configured ReaderHandlerType, and routes device-manager
 * calls and reader events through whichever one is active. initReaderCapabilities builds each
 * reader with createReader and stores it in the static readersByKey map under its type label, and
 * selectActiveReader then picks activeReader. Most overrides forward to activeReader and return a
 * default when it is null. Reader callbacks reach the callback or listener only when they come
 * from activeReader, apart from a few multi-reader cases. The USB and Bluetooth connect loops make
 * each candidate reader active while it is tried, and after a success with several types they
 * switch back to the NFC reader, or to null.
 */
package app.reader;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Pair;

import model.EncodeRequest;
import model.BytePacket;
import model.ItemDetails;
import model.ListItem;
import model.ServerEndpoint;

import app.session.RequestConfig;

import bluetooth.reader.BluetoothReader;
import bluetooth.reader.GattProfile;
import bluetooth.reader.SettingsStore;
import bluetooth.reader.UsbHandlerManager;

import cardreader.BaseDeviceManager;
import cardreader.PairProvider;

import app.application.ApplicationEntry;


import util.MainThreadRunner;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import payment.ConfigurationMode;
import payment.ReaderHandlerType;
import payment.ReaderIOType;
import payment.ReaderSupportFeatureType;
import payment.ReaderWorkFlowState;

/**
 * The engine registers itself as listener on every reader it creates, on the Bluetooth reader and
 * on the USB handler manager, so events from all transports arrive here and are filtered against
 * activeReader.
 */
public class MobileReaderEngine extends BaseDeviceManager implements CardReaderBase.CardReaderListener, CardReaderBase.CardReaderPaymentListener, BluetoothReader.ReaderListener, UsbHandlerManager.UsbHandlerListener {
	/**
	 * Receives the card-read and payment relays; the status events go instead to the inherited
	 * callback field reached through listenerOf.
	 */
	public BaseDeviceManager.DeviceCallback listener = null;
	/**
	 * Keyed by ReaderHandlerType label and rebuilt by initReaderCapabilities; lookups use
	 * readerTypes[i].getLabel(), so both rely on the same readerTypes array.
	 */
	public static HashMap<Object, CardReaderBase> readersByKey = new HashMap<>();
	/**
	 * Filled by registerReaderTypes from PairProviders; createReader reads it for every type other
	 * than Lighthouse and Lanvario.
	 */
	public static HashMap<ReaderHandlerType, CardReaderBase> readersByType = new HashMap<>();
	/**
	 * Static, so constructing another engine replaces the array every instance reads.
	 */
	public static ReaderHandlerType[] readerTypes; // List of readers supported by the handler
	/**
	 * isPrinting ANDs its result with this flag; nothing in this class sets it to false.
	 */
	public boolean batteryIndicator = true;
	/**
	 * Written by onRefresh through setLastIoType with the IO type of the reader that became
	 * active.
	 */
	public ReaderIOType lastIoType = ReaderIOType.ReaderIOTypeAudioJack;
	/**
	 * connectPending is cleared when a connect attempt starts and is set by onPaymentDone; if it
	 * is true when a handshake succeeds, the connected reader stays active and the device name is
	 * not saved. firstAttempt is set by connectAnyReader around each candidate it tries.
	 */
	public boolean connectPending = false, firstAttempt = true;
	public CardReaderBase activeReader;
	public ArrayList<byte[]> pendingData = null;
	/**
	 * Set only by initReaderCapabilities; isReady, isBluetoothEnabled and isSupported return these
	 * flags unchanged.
	 */
	public boolean audioJackSupported, bluetoothSupported, usbSupported;
	/**
	 * Position in readerTypes of the NFC reader, or -1 when no type is NFC; used by
	 * selectActiveReader, getNfcReader and open.
	 */
	public int nfcIndex = -1;
	/**
	 * When false, getNfcReader returns null, so every multi-reader switch back to NFC leaves
	 * activeReader null.
	 */
	public boolean reconnectEnabled = false;

    /**
     * Set by the connect loops and cleared when they finish; onPaymentDone and onAmount also store
     * the reporting reader here, and onRefresh clears it.
     */
    public CardReaderBase tempReader = null; // Reader that is currently being connected


    /**
     * Readers are built straight away, so every configured type must resolve in createReader or
     * the constructor throws AssertionError.
     */
    public MobileReaderEngine(RequestConfig config){
        readerTypes = config.getChannels();
        initReaders();
    }

    @Override
    public void setCallback(BaseDeviceManager.DeviceCallback listener) {
        this.listener = listener;
    }

	/**
	 * Factory types are added first and provided pairs after. The LinkedHashSet keeps first-seen
	 * order and drops duplicates: factory [A, B] plus providers giving B and C yields [A, B, C]. A
	 * provider's reader replaces any earlier readersByType entry for the same type, and with no
	 * providers the readers are still rebuilt from the factory types.
	 */
	public void registerReaderTypes(PairProvider... pairProvider) {
		AbstractCollection<ReaderHandlerType> constants = new LinkedHashSet<>();
		if (BaseDeviceManager.getFactory().getReaderTypes() != null && BaseDeviceManager.getFactory().getReaderTypes().length > 0) {
			constants.addAll(Arrays.asList(BaseDeviceManager.getFactory().getReaderTypes()));
		}
		if (pairProvider != null && pairProvider.length > 0) {
			for (PairProvider registrar : pairProvider) {
				Pair<ReaderHandlerType, CardReaderBase> state = registrar.provide();
				readersByType.put(state.first, state.second);
				constants.add(state.first);
			}
		}
		// The merged order becomes readerTypes, which sets nfcIndex positions and the order in
		// which the connect loops try readers.
		readerTypes = constants.toArray(new ReaderHandlerType[constants.size()]);
		// Sync the factory with the types of devices
		BaseDeviceManager.getFactory().setReaderTypes(readerTypes);
		// Rebuild the readers for the registered types
		initReaders();
	}

	// Create the readers and select the active one
	public final void initReaders() {
		// Must come first, because selectActiveReader reads the readersByKey and nfcIndex that
		// this call produces.
		initReaderCapabilities();
		selectActiveReader();
	}

	// Creates the reader for the given type and registers this engine as its listener
	public final CardReaderBase createReader(ReaderHandlerType type) {
		CardReaderBase reader = null;
		// Lighthouse and Lanvario come from their controllers' factory methods; any other type
		// needs a reader registered through registerReaderTypes.
		switch (type) {
		case ReaderHandlerTypeLighthouse:
			reader = EmvReaderController.createInstance();
			break;
		case ReaderHandlerTypeLanvario:
			reader = CardReaderController.getInstance();
			break;
		default:
			reader = readersByType.get(type);
			break;
		}
		// An AssertionError is thrown even when Java assertions are disabled, so one unknown type
		// aborts initReaders and the constructor.
		if (reader == null) {
			throw new AssertionError("Reader Not found for type : " + type.name());
		}
		// Makes this engine the target of the reader's status and payment events, and records the
		// type so getReaderInfo later returns it.
		reader.setListener(this);
		reader.setPaymentListener(this);
		reader.setReaderInfo(type);
		return reader;
	}

	public final boolean hasMultipleReaders() {
		// Counts configured types, not map entries; two types sharing one label count as two here
		// but leave a single readersByKey entry.
		return readerTypes.length > 1;
	}

	/**
	 * Capability flags are recomputed on each call and stay true once any reader has that IO type.
	 * nfcIndex is reset to -1 and then reassigned here. If several types are NFC, the last one's
	 * index wins.
	 */
	public final void initReaderCapabilities() {
		// Clearing the flags, nfcIndex and map first means a rebuild with fewer types drops
		// support the old set had.
		bluetoothSupported = false;
		audioJackSupported = false;
		usbSupported = false;
		nfcIndex = -1;
		readersByKey.clear();
		int i = 0;
		for (ReaderHandlerType type : readerTypes) {
			CardReaderBase reader = createReader(type);
			// The label is the key, so a later type with the same label replaces the earlier
			// reader.
			readersByKey.put(type.getLabel(), reader);
			if (reader.getIoType() == ReaderIOType.ReaderIOTypeNFC) {
				nfcIndex = i;
			}
			if (!bluetoothSupported) { // Initially FALSE
				bluetoothSupported = (reader.getIoType() == ReaderIOType.ReaderIOTypeBluetooth);
			}
			if (!audioJackSupported) {
				audioJackSupported = (reader.getIoType() == ReaderIOType.ReaderIOTypeAudioJack);
			}
			if (!usbSupported) {
				usbSupported = (reader.getIoType() == ReaderIOType.ReaderIOTypeUsb);
			}
			i++;
		}

		// Logging runs only when a factory exists and its logger has debug enabled.
		if (BaseDeviceManager.getFactory() != null && BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
			BaseDeviceManager.getFactory().getLogger().info("supportBluetoothReader = %s", bluetoothSupported);
			BaseDeviceManager.getFactory().getLogger().info("supportAudioJackReader = %s", audioJackSupported);
			BaseDeviceManager.getFactory().getLogger().info("supportUSBReader = %s", usbSupported);
		}
	}

	/**
	 * With types [AudioJack, NFC] the map has two entries and nfcIndex is 1, so the NFC reader
	 * becomes active; with [AudioJack, Usb] nfcIndex is -1 and activeReader is null; with no types
	 * the else branch also yields null.
	 */
	public final void selectActiveReader() {
		if (readersByKey.size() == 1) { // only one supported reader then make the reader as an active reader
			activeReader = readersByKey.get(readerTypes[0].getLabel());
		} else { // More than one supported reader then by default make the NFC as an active reader
			if (nfcIndex != -1) {
				activeReader = readersByKey.get(readerTypes[nfcIndex].getLabel());
			} else {
				activeReader = null;
			}
		}
	}

	@Override
	public void startReader() {
		// Like most forwarding overrides below, this does nothing without an active reader.
		if (activeReader == null)
			return;

		activeReader.onDetach();
	}

	@Override
	public void reset() {
		// A session is ended only when the active reader reports cancelled, which is the same
		// check isPaused returns.
		if (activeReader != null && activeReader.isCancelled()) {
			activeReader.onSessionEnd();
		}
	}

	@Override
	public int getStatus() {
		// Returns 0 without an active reader, otherwise the reader's retry count.
		if (activeReader == null)
			return 0;

		return activeReader.getRetryCount();
	}

	@Override
	public boolean isEnabled() {
		if (activeReader == null)
			return false;

		return activeReader.isReady();
	}

	@Override
	public void pause() {
		// The reader is put to sleep only when a Bluetooth or USB type is configured; with only
		// audio-jack or NFC types this never calls onSleep.
		if (activeReader != null && (isBluetoothEnabled() || isSupported())) {
			activeReader.onSleep();
		}
	}

	@Override
	public void resume() {
		if (activeReader == null)
			return;

		activeReader.onWake();
	}

	/**
	 * The no-argument release calls onInitialized on the reader, while release(Context) instead
	 * starts a Bluetooth connect.
	 */
	public void release() {
		if (activeReader == null)
			return;

		activeReader.onInitialized();
	}

	// Falls back to the reader that is currently being connected when there is no active reader
	@Override
	public void abort() {
		if (activeReader == null) {
			if (tempReader == null)
				return;

			tempReader.abort();
		} else {
			activeReader.abort();
		}
	}

	@Override
	public void initialize(Context context) {
		// With several readers, the active one gets the context first and every other created
		// reader after it; null entries and the active reader are skipped in the loop, so none
		// gets onContextReady twice.
		if (hasMultipleReaders()) {
			if (activeReader != null) {
				activeReader.onContextReady(context);
			}
			for (int i = 0; i < readerTypes.length; i++) {
				CardReaderBase reader = readersByKey.get(readerTypes[i].getLabel());
				if (reader != null && reader != activeReader) {
					reader.onContextReady(context);
				}
			}
		} else {
			if (activeReader == null)
				return;

			activeReader.onContextReady(context);
		}
	}

	@Override
	public void release(Context context) {
		// The context is ignored; this only runs connect, which acts only when Bluetooth support
		// is configured.
		connect();
	}

	@Override
	public void setOptions(ConfigurationMode mode) {
		if (activeReader == null)
			return;

		activeReader.setConfigurationMode(mode);
	}

	@Override
	public void startScan() {
		if (activeReader == null)
			return;

		// Both flags are cleared on the active reader, which is also passed as the reader
		// argument.
		activeReader.setSecure(false, activeReader);
		activeReader.setBusy(false, activeReader);
	}

	@Override
	public void stopScan() {
		if (activeReader == null)
			return;

		activeReader.stopPayment();
	}

	@Override
	public void setAutoConnect(boolean enable) {
		if (activeReader == null)
			return;

		activeReader.setTampered(enable);
	}

	@Override
	public void setAddress(String deviceId) {
		if (activeReader == null)
			return;

		activeReader.onDisplayText(deviceId);
	}

	@Override
	public void setName(String deviceName) {
		if (activeReader == null)
			return;

		activeReader.onMessageText(deviceName);
	}

	@Override
	public void setConfig(ReaderWorkFlowState workFlowState) {
		if (activeReader == null)
			return;

		activeReader.onKeyRequest(workFlowState);
	}

	@Override
	public void sendCommand(EncodeRequest command, boolean countryCodeSelected, BaseDeviceManager.DataListener dataListener) {
		if (activeReader == null)
			return;

		activeReader.onTransactionResult2(command, countryCodeSelected, dataListener);
	}

	@Override
	public void setListener(BaseDeviceManager.DataListener listener) {
		if (activeReader == null)
			return;

		activeReader.onStatusUpdate(listener);
	}

	@Override
	public void setEnabled(boolean enable) {
		reconnectEnabled = enable;
	}

    @Override
    public final boolean hasFeatures(EnumSet<ReaderSupportFeatureType> feature) {
        // containsAll is true for an empty set, so an empty request returns true whenever a reader
        // is active.
        if (activeReader == null) return false;
        return activeReader.getSupportedFeatures().containsAll(feature);
    }

	@Override
	public boolean isReady() {
        // Reports configured audio-jack support and does not depend on activeReader.
        return audioJackSupported;
	}

	@Override
	public boolean isPrinting() {
		// Without an active reader, a reader is created for each type in order, stopping at the
		// first that lists the battery-indicator feature; with types [A, B] where only B has it, A
		// and B are built and the result is true if batteryIndicator is set.
		if (activeReader == null) {
			ReaderHandlerType[] types = readerTypes;
			boolean isPrinterSupported = false;
			for (ReaderHandlerType type : types) {
				// createReader runs setListener, setPaymentListener and setReaderInfo on each
				// instance it returns, and Lighthouse instances built here are not stored in
				// readersByKey.
				CardReaderBase reader = createReader(type);
				EnumSet<ReaderSupportFeatureType> featureTypeMap = reader.getSupportedFeatures();
				isPrinterSupported = featureTypeMap.contains(ReaderSupportFeatureType.ReaderSupportFeatureTypeDisplayBatteryIndicator);
				if (isPrinterSupported) {
					break;
				}
			}
			return isPrinterSupported && batteryIndicator;
		} else {
			return hasFeatures(EnumSet.of(ReaderSupportFeatureType.ReaderSupportFeatureTypeDisplayBatteryIndicator)) && batteryIndicator;
		}
	}

	@Override
	public boolean isScanning() {
		if (activeReader == null)
			return false;

		return activeReader.isBusy();
	}

	@Override
	public boolean isPaused() {
		// updateConnectionState compares this value with the reported state to ignore repeated
		// reports.
		if (activeReader == null)
			return false;

		return activeReader.isCancelled();
	}

	@Override
	public boolean isConnectedState() {
		if (activeReader == null)
			return false;

		return activeReader.isTamperedState();
	}

	@Override
	public boolean isAttached() {
		if (activeReader == null)
			return false;

		return activeReader.isAttached();
	}

	@Override
	public boolean isCharging() {
		if (activeReader == null)
			return false;

		return activeReader.isWaiting();
	}

	public void stopReaderIfActive(CardReaderBase creader) {
		// In multi-reader mode only the active reader is stopped, and only when it is the one
		// passed; in single-reader mode the argument is ignored. The inner null check covers a
		// null argument matching a null activeReader. resumeReader and pauseReader follow the same
		// pattern.
		if (hasMultipleReaders()) {
			if (activeReader == creader) {
				if (activeReader == null)
					return;

				activeReader.stopReader();
			}
		} else {
			if (activeReader == null)
				return;

			activeReader.stopReader();
		}
	}

	public void resumeReader(CardReaderBase creader) {
		if (hasMultipleReaders()) {
			if (activeReader == creader) {
				if (activeReader == null)
					return;

				activeReader.onPeerAttached(creader);
			}
		} else {
			if (activeReader == null)
				return;

			activeReader.onPeerAttached(creader);
		}
	}

	public void pauseReader(CardReaderBase creader) {
		if (hasMultipleReaders()) {
			if (activeReader == creader) {
				if (activeReader == null)
					return;

				activeReader.clearFirmware();
			}
		} else {
			if (activeReader == null)
				return;

			activeReader.clearFirmware();
		}
	}

	// A changed state notifies the listener about the connected reader or resets the engine
	public void updateConnectionState(boolean state, CardReaderBase creader) {
		if (hasMultipleReaders()) {
			// If the active reader reports cancelled (isPaused true) and state is false, onConnect
			// is run; if isPaused is false and state is true, onRefresh is run; equal values do
			// nothing.
			if (activeReader == creader && isPaused() != state) {
				activeReader.updateReaderState(state, creader);
				if (state) {
					// onRefresh posts to the main thread, records the IO type and clears
					// tempReader; onConnect posts a reset and reports a disconnect.
					onRefresh(activeReader);
				} else {
					onConnect(activeReader);
				}
			}
		} else {
			if (activeReader == null)
				return;

			if (isPaused() != state) {
				activeReader.updateReaderState(state, creader);
				if (state) {
					onRefresh(activeReader);
				} else {
					onConnect(activeReader);
				}
			}
		}
	}

	/**
	 * Passing activeReader to the helpers means the multi-reader identity check in them always
	 * matches.
	 */
	public final void resetState() {
		if (activeReader == null)
			return;

		activeReader.setSecure(false, activeReader);
		activeReader.setBusy(false, activeReader);
		activeReader.updateReaderState(false, activeReader);
		stopReaderIfActive(activeReader);
		pauseReader(activeReader);
	}

	/**
	 * Resets the reader, shuts it down when USB is configured, calls disconnect when Bluetooth is
	 * configured, then in multi-reader mode falls back to the NFC reader or null; no new
	 * connection is started here.
	 */
	public void resetAndReconnect() {
		resetState();
		if (isSupported()) {
			releaseActiveReader();
		}
		if (isBluetoothEnabled()) {
			disconnect();
		}
		if (hasMultipleReaders()) {
			activeReader = getNfcReader();
		}
	}

	public void releaseActiveReader() {
		if (activeReader == null)
			return;

		activeReader.shutdown();
	}

	/**
	 * Returns the NFC reader when reader reconnection is enabled, otherwise null.
	 */
	public final CardReaderBase getNfcReader() {
		// Both conditions are needed: with reconnection disabled, or no NFC type configured, the
		// result is null.
		if (reconnectEnabled && nfcIndex != -1) {
			return readersByKey.get(readerTypes[nfcIndex].getLabel());
		} else {
			return null;
		}
	}

	public void registerUsbDevice(UsbDevice usbACR38Device) {
        // Registering this engine as callback before connect routes the handler's ready, data and
        // error events here; nothing happens when no USB type is configured.
        if (isSupported()) {
			UsbHandlerManager handlerManager = UsbHandlerManager.getInstance();
			handlerManager.setCallback(this);
			handlerManager.connect(usbACR38Device);
		}
	}

	@Override
	public void openUsbDevice(UsbDevice device) {
		if (isSupported()) {
			UsbHandlerManager.getInstance().requestPermissionFor(device);
		}
	}

	@Override
	public boolean checkPermission(Context context) {
		if (activeReader == null)
			return false;

		return activeReader.canConnect(context);
	}

	@Override
	public boolean requestPermission(Context context) {
		// Contactless-capable readers answer through canDisconnect and all others through
		// canConnect.
		if (activeReader == null) {
			return false;
		}

		if (hasFeatures(EnumSet.of(ReaderSupportFeatureType.ReaderSupportFeatureTypeContactless))) {
			return activeReader.canDisconnect(context);
		}
		return activeReader.canConnect(context);
	}

	@Override
	public boolean isOpen() {
		if (activeReader == null)
			return false;

		return activeReader.supportsContactless();
	}

	@Override
	public boolean onDataCheck(UsbHandlerManager usbManager, byte[] buffer, boolean flag) {
		if (activeReader != null) {
			return activeReader.isValidFrame(buffer, flag);
		}
		return false;
	}

	@Override
	public void onDisconnected(UsbHandlerManager usbManager) {
		// Only a USB active reader is reset, so a disconnect while another reader is active is
		// ignored.
		if (activeReader != null && activeReader.getIoType() == ReaderIOType.ReaderIOTypeUsb) {
			activeReader.resetAll();
		}
	}

	/**
	 * Tries the USB readers in readerTypes order, making each one active before calling
	 * getLastError, so callbacks it raises during the handshake pass the activeReader filters.
	 * Returns 0 on success and -1 otherwise.
	 */
	public int connectUsbDevice(UsbHandlerManager usbManager) {
        // Stays -1 when no USB reader is tried; otherwise it holds the last reader's code, where 0
        // means success.
        int onConnectedResult = -1;
        connectPending = false;
		UsbDevice usbDevice = usbManager.getUsbDevice();
		boolean isConnected = false;
		for (int i = 0; i < readersByKey.size(); i++) {
			tempReader = readersByKey.get(readerTypes[i].getLabel());
            if (tempReader == null) continue;
			if (tempReader.getIoType() == ReaderIOType.ReaderIOTypeUsb) {
				activeReader = tempReader;
				usbManager.setDataCallback(activeReader.getTerminalInfo());
				onConnectedResult = tempReader.getLastError(usbManager);
				if (onConnectedResult == 0) {
					activeReader = tempReader;
					// With connectPending still false and types [NFC, UsbX], a 0 result makes the
					// NFC reader active (or null when reconnection is disabled), saves the device
					// name and resets the reader state. If onPaymentDone set connectPending during
					// the handshake, UsbX stays active.
					if (!connectPending) {
						if (hasMultipleReaders()) {
							activeReader = getNfcReader();
						}
                        if (usbDevice != null) {
                            BaseDeviceManager.getFactory().setLastDeviceName(usbDevice.getDeviceName());
                            tempReader.resetState();
                        }
					}
					isConnected = true;
					break;
				} else {
					// On a non-zero code the loop goes on to the next USB reader, keeping that
					// code in case none succeeds.
					if (hasMultipleReaders()) {
						activeReader = getNfcReader();
					}
				}
			}
		}
		// Cleared so abort no longer falls back to a reader that has finished its attempt.
		tempReader = null;
		if (!isConnected) {
			if (hasMultipleReaders()) {
				activeReader = getNfcReader();
			}
			UsbHandlerManager.getInstance().close();
			// A positive code such as 5 is sent as "5"; -1 or any other non-positive code is sent
			// as null.
			listenerOf(this).onStatusMessage(true, (onConnectedResult > 0 ? String.valueOf(onConnectedResult) : null));
		}
		return isConnected ? 0 : -1;
	}

	@Override
	public void onConnected(BluetoothReader reader, BluetoothDevice readerDevice) {
		// The callback is suspended before reader matching starts.
		listenerOf(this).onSuspend();
		connectBluetoothDevice(reader);
	}

	@Override
	public boolean onPacket(BluetoothReader reader, byte[] inter, boolean flag) {
		if (activeReader != null) {
			return activeReader.isValidFrame(inter, flag);
		}
		return false;
	}

	@Override
	public void onDisconnect(BluetoothReader reader) {
		if (activeReader != null && activeReader.getIoType() == ReaderIOType.ReaderIOTypeBluetooth) {
			activeReader.resetAll();
		}
	}

	/**
	 * Unlike the USB loop, the first pass stops at the first Bluetooth reader whose canProcess
	 * accepts the device, whatever its result code. Example: types [BT1, BT2] where only BT2 can
	 * process and returns -3; the second pass then tries BT1 without setting a protocol, and a 0
	 * from BT1 counts as connected.
	 */
	public int connectBluetoothDevice(BluetoothReader reader) {
		connectPending = false;
		int onDisconnectEvent = -1;
		BluetoothDevice device = reader.getDevice();
        CardReaderBase currentReader = null;
        boolean isConnected = false;
		for (int i = 0; i < readersByKey.size(); i++) {
			tempReader = readersByKey.get(readerTypes[i].getLabel());
			if (tempReader.getIoType() == ReaderIOType.ReaderIOTypeBluetooth && tempReader.canProcess(reader)) {
				currentReader = tempReader;
				activeReader = currentReader;
				reader.setProtocol(currentReader.getTerminalInfo()); // Set the protocol of the matching reader before connecting to it

				onDisconnectEvent = currentReader.getResultCode(reader);
				if (onDisconnectEvent == 0) {
					activeReader = tempReader;
					if (!connectPending) {
						if (hasMultipleReaders()) {
							activeReader = getNfcReader();
						}
                        if (device != null) {
                            BaseDeviceManager.getFactory().setLastDeviceName(device.getName());
                            tempReader.resetState();
                        }
					}
					isConnected = true;
					break;
				} else {
					if (hasMultipleReaders()) {
						activeReader = getNfcReader();
					}
					break;
				}
			}
		}

		// The fallback runs only when nothing connected and the code is still negative, so a
		// positive code from the matched reader skips it and is reported.
		if (!isConnected && onDisconnectEvent < 0) {
			for (int i = 0; i < readersByKey.size(); i++) {
				tempReader = readersByKey.get(readerTypes[i].getLabel());
				// Every other Bluetooth reader is tried here without the canProcess check.
				if (tempReader.getIoType() == ReaderIOType.ReaderIOTypeBluetooth && tempReader != currentReader) {
					activeReader = tempReader;
					onDisconnectEvent = tempReader.getResultCode(reader);
					if (onDisconnectEvent == 0) {
						activeReader = tempReader;
						if (!connectPending) {
							if (hasMultipleReaders()) {
								activeReader = getNfcReader();
							}
                            if (device != null) {
                                BaseDeviceManager.getFactory().setLastDeviceName(device.getName());
                                tempReader.resetState();
                            }
						}
						isConnected = true;
						break;
					} else {
						if (hasMultipleReaders()) {
							activeReader = getNfcReader();
						}

					}
				}
			}
		}
		tempReader = null;
		if (!isConnected) {
			if (hasMultipleReaders()) {
				activeReader = getNfcReader();
			}
			// The failure disconnect goes through BluetoothReader.getInstance(), not through the
			// reader passed in.
			BluetoothReader.getInstance().disconnect2();
			listenerOf(this).onStatusMessage(true, (onDisconnectEvent > 0 ? String.valueOf(onDisconnectEvent) : null));
		}
		return isConnected ? 0 : -1;
	}

	@Override
	public void onDeviceReady(UsbHandlerManager usbManager, UsbDevice usbDevice) {
		// The USB handler's ready event starts the connect loop; its 0 or -1 result is not used
		// here.
		connectUsbDevice(usbManager);
	}

	@Override
	public void onError(UsbHandlerManager usbManager, String msg) {
		// USB errors are reported with false, while Bluetooth errors in the other onError overload
		// use true.
		listenerOf(this).onStatusMessage(false, msg);
	}

	@Override
	public boolean isBluetoothEnabled() {
		// Returns configured Bluetooth support from initReaderCapabilities, not the adapter state.
		return bluetoothSupported;
	}

	@Override
	public boolean isSupported() {
		return  usbSupported;
	}

	@Override
	public void onEvent(ListItem event) {
		if (activeReader == null)
			return;

		activeReader.onCardEvent(event);
	}

	@Override
	public void writeBytes(byte[] data) {
		if (activeReader == null)
			return;

		activeReader.onRawResponse(data);
	}

	@Override
	public void onText(CardReaderBase reader, String data) {
		// Text from the active reader is reported with a flag that is true only for a Bluetooth
		// reader.
		if (activeReader == reader) {
			listenerOf(this).onStatusMessage(reader.getIoType() == ReaderIOType.ReaderIOTypeBluetooth, data);
		}
	}

	@Override
	public void onError(BluetoothReader reader, String error) {
		listenerOf(this).onStatusMessage(true, error);
	}

	@Override
	public void connect() {
		if (isBluetoothEnabled()) {
			// Without a paired reader the callback gets onReset, provided a callback is set.
			BluetoothDevice readerDevice = BluetoothReader.getInstance().findPairedReader();
			if (readerDevice != null) {
				connectDevice(readerDevice);
			} else {
				if (listenerOf(this) != null) {
					listenerOf(this).onReset();
				}
			}
		}
	}

	@Override
	public void disconnect() {
		if (isBluetoothEnabled() && activeReader != null) {
			activeReader.onDataReady();
		}
	}

	@Override
	public void connectDevice(BluetoothDevice device) {
		// Needs Bluetooth support and a callback. Registering this engine as listener makes
		// onConnected run connectBluetoothDevice once the link is up, and an
		// IllegalArgumentException from connect is logged and reported with a null message.
		if (isBluetoothEnabled() && listenerOf(this) != null) {
			try {
				listenerOf(this).onSuspend();
				BluetoothReader.getInstance().setListener(this);
				BluetoothReader.getInstance().setContext(BaseDeviceManager.getFactory().getContext());
				// Pass the Bluetooth profiles of the supported readers
				BluetoothReader.getInstance().connect(device, getAllReaderDevices());
			} catch (IllegalArgumentException e) {
				if (BaseDeviceManager.getFactory().getLogger().isErrorEnabled()) {
					BaseDeviceManager.getFactory().getLogger().error("SSMobileReaderEngine", e.getMessage(), e);
				}
				if (listenerOf(this) != null) {
					listenerOf(this).onStatusMessage(true,null);
				}
			}
		}
	}

	@Override
	public String getDeviceId() {
		// Returns null without an active reader. Several getters map to differently named reader
		// methods, for example getDeviceId to getVersion and getSerialNumber to getVendorName, and
		// getModel and getVersion both return getFirmwareVersion.
		if (activeReader == null) return null;
		return activeReader.getVersion();
	}

	@Override
	public String getModel() {
		if (activeReader == null) return null;
		return activeReader.getFirmwareVersion();
	}

	@Override
	public String getVersion() {
		if (activeReader == null) return null;
		return activeReader.getFirmwareVersion();
	}

	@Override
	public int getBatteryLevel() {
		// Returns 0 without an active reader, otherwise the reader's getStatus value.
		if (activeReader == null) return 0;
		return activeReader.getStatus();
	}

	@Override
	public String getSerialNumber() {
		if (activeReader == null) return null;
		return activeReader.getVendorName();
	}

	@Override
	public String getDeviceName() {
		if (activeReader == null) return null;
		return activeReader.getLabel();
	}

	@Override
	public String getFirmware() {
		if (activeReader == null) return null;
		return activeReader.getHardwareId();
	}

	@Override
	public String getSdkVersion() {
		if (activeReader == null) return null;
		return activeReader.getModel();
	}

	@Override
	public String getSystemVersion() {
		if (activeReader == null) return null;
		return activeReader.getSerial();
	}

	@Override
	public String getAddress() {
		if (activeReader == null) return null;
		return activeReader.getAddress();
	}

	@Override
	public ReaderIOType getDeviceInfo() {
		if (activeReader == null) return ReaderIOType.ReaderIOTypeNone;
		return activeReader.getIoType();
	}

    public CardReaderBase getActiveReader() {
        return activeReader;
    }

	@Override
	public void open() {
		// Wakes the NFC reader whether or not it is the active one.
		if (nfcIndex != -1) {
			CardReaderBase reader = readersByKey.get(readerTypes[nfcIndex].getLabel());
			reader.onWake();
		}
	}

	public byte[] processData(byte[] data) {
		if (activeReader == null)
			return null;

		// Returns null without an active reader; readData likewise encodes the given country code
		// string through encodeString.
		return activeReader.encodeFrame(data);
	}

	@Override
	public byte[] readData(String countryCode) {
		if (activeReader == null)
			return null;

		return activeReader.encodeString(countryCode);
	}


	@Override
	public void onStart(CardReaderBase reader) {
		// From here on, most reader events reach the callback only when they come from the active
		// reader, so a reader that is not active stays silent.
		if (activeReader == reader) {
			listenerOf(this).onIdle();
		}
	}

	@Override
	public void onEnd(CardReaderBase reader) {
		if (activeReader == reader) {
			listenerOf(this).onOpen();
		}
	}

	@Override
	public void onConnect(CardReaderBase reader) {
        // The active reader is checked when the runnable runs on the main thread, not when the
        // event arrives, so a reader that is no longer active by then causes nothing.
        MainThreadRunner.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (activeReader == reader) {
                    resetAndReconnect();
                    listenerForCallback(MobileReaderEngine.this).onDisconnect();
                }
            }
        });
	}

	@Override
	public void onCancel(CardReaderBase reader) {
		if (activeReader == reader) {
			listenerOf(this).onRetry();
		}
	}

	@Override
	public void onDetach(CardReaderBase reader) {
		if (activeReader == reader) {
			listenerOf(this).onCancel();
		}
	}

	@Override
	public void onReadyChanged(CardReaderBase reader, boolean flag) {
        // Clearing connectPending here lets the next successful connect switch back to the NFC
        // reader. In multi-reader mode card presence from any reader is forwarded and activeReader
        // returns to the NFC reader or null.
        connectPending = false;
		if (hasMultipleReaders()) {
			activeReader = getNfcReader();
			listenerOf(this).onCardPresence(flag);
		} else {
			if (activeReader == reader) {
				listenerOf(this).onCardPresence(flag);
			}
		}
	}

	@Override
	public void onCardRead(CardReaderBase reader, Object object) {
		// Goes to the listener field, and only for the active reader.
		if(listener != null){
			if(activeReader == reader) {
                listener.onCardRead(object);
			}
		}
	}

	@Override
	public void onTamperStatus(boolean state, CardReaderBase reader) {
		if (activeReader == reader) {
			listenerOf(this).onEnabled(state);
		}
	}

	@Override
	public void onMessage(CardReaderBase reader, String msg) {
		if (activeReader == reader) {
			listenerOf(this).onInfo(msg);
		}
	}

	@Override
	public void onTimeout(CardReaderBase reader) {
		if (activeReader == reader) {
			listenerOf(this).onTimeout();
		}
	}

	@Override
	public void onPaymentDone(CardReaderBase reader) {
        // Setting connectPending keeps the reader being connected active when its connect loop
        // succeeds. In multi-reader mode the reader is stored in tempReader and its features are
        // reported even if it is not active.
        connectPending = true;
		if (hasMultipleReaders()) {
            tempReader = reader;
			listenerOf(this).onFeatures(reader.getSupportedFeatures());
		} else {
			if (activeReader == reader) {
				listenerOf(this).onFeatures(reader.getSupportedFeatures());
			}
		}
	}

	@Override
	public void onData(CardReaderBase reader, byte[] buffer) {
		if (activeReader == reader) {
			listenerOf(this).onRawData(buffer);
		}
	}

	@Override
	public void onAmount(CardReaderBase reader, double amount) {
		// Same routing as onPaymentDone, but connectPending is left unchanged.
		if (hasMultipleReaders()) {
			tempReader = reader;
			listenerOf(this).onFeatureAmount(reader.getSupportedFeatures(), amount);
		} else {
			if (activeReader == reader) {
				listenerOf(this).onFeatureAmount(reader.getSupportedFeatures(), amount);
			}
		}
	}

	@Override
	public void onReaderBusy(CardReaderBase reader) {
		if (activeReader == reader) {
			listenerOf(this).onConnected();
		}
	}

	@Override
	public void onRefresh(CardReaderBase reader) {
		MainThreadRunner.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// In multi-reader mode the reporting reader takes over only when the active reader
				// is the NFC fallback. With reconnection disabled both sides are null, so a null
				// activeReader also lets the reader take over.
				if (isMultiReaderOf(MobileReaderEngine.this)) {
					if (activeReader == getNfcReaderOf(MobileReaderEngine.this)) {
						activeReader = reader;
						listenerOf(MobileReaderEngine.this).onTextData(activeReader.getSerial());
					}
				} else {
					listenerForRunnable(MobileReaderEngine.this).onTextData(activeReader.getSerial());
				}

				if (activeReader != null) {
					setLastIoType(MobileReaderEngine.this,activeReader.getIoType());
					// Only logs, when the stored status (the value connectAnyReader reads as the
					// last connected type) differs from this audio-jack reader's effective code.
					if (activeReader.getIoType() == ReaderIOType.ReaderIOTypeAudioJack && SettingsStore.getInstance().getStatus() != activeReader.getReaderInfo().getEffectiveCode()) {
						if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
							BaseDeviceManager.getFactory().getLogger().info("SSMobileReaderEngine", "setLastConnectedAudioJackReaderType - " + activeReader.getReaderInfo().getLabel());
						}
					}
					if (activeReader.getIoType() != ReaderIOType.ReaderIOTypeBluetooth) {
						// The connect paths store a device name; an empty name is stored here
						// whenever a non-Bluetooth reader becomes active.
						BaseDeviceManager.getFactory().setLastDeviceName("");
					}
				}
				// Runs after the active reader is chosen, so abort no longer falls back to the
				// reader being connected.
				setTempReader(MobileReaderEngine.this,null);
			}
		});
	}

	@Override
	public void onPaymentStart(CardReaderBase reader) {
		// The payment relays below use the listener field and do nothing when it is unset or the
		// reader is not active.
		if (listener != null && activeReader == reader) {
			listener.onPaymentStart();
		}
	}

	@Override
	public void onPaymentEnd(CardReaderBase reader) {
		if (listener != null && activeReader == reader) {
			listener.onPaymentEnd();
		}
	}

	@Override
	public void onPaymentData(CardReaderBase reader, Object item) {
		if (listener != null && activeReader == reader) {
			listener.onPaymentData(item);
		}
	}

	@Override
	public void onPaymentText(CardReaderBase reader, String paymentText) {
		if (listener != null && activeReader == reader) {
			listener.onPaymentText(paymentText);
		}
	}

	@Override
	public void onPaymentResult(CardReaderBase reader, Object item) {
		if (listener != null && activeReader == reader) {
			listener.onPaymentResult(item);
		}
	}

	@Override
	public void onSignature(CardReaderBase reader, Object item, byte[] buffer) {
		if (listener != null && activeReader == reader) {
			listener.onSignature(item, buffer);
		}
	}

	@Override
	public void onPowerOff(CardReaderBase reader) {
		if (activeReader == reader) {
			listenerOf(this).onFinish3();
		}
	}

	@Override
	public void onStop(CardReaderBase reader) {
		if (activeReader == reader) {
			listenerOf(this).onDisconnect();
		}
	}

	@Override
	public void onPinRequest(CardReaderBase reader) {
		// In multi-reader mode the suspend is sent only while no reader is active, whichever
		// reader asks; in single-reader mode only the active reader's request counts.
		if ((hasMultipleReaders() && activeReader == null) || (!hasMultipleReaders() && activeReader == reader)) {
			listenerOf(this).onSuspend();
		}
	}

	@Override
	public void onAppList(CardReaderBase reader, List<ApplicationEntry> appList) {
		if (listener != null && activeReader == reader) {
			listener.onAppList(appList);
		}
	}

	@Override
	public BytePacket buildEmvData(Number format, Number name, Number product, Number version, Number data, Number flag, byte[] buffer, Number content) {
		if (activeReader == null)
			return null;

		return activeReader.buildEmvData(format, name, product, version, data, flag, buffer, content);
	}

	@Override
	public ReaderHandlerType getPrinterInfo() {
		// Without an active reader, the first configured type is returned, or Unknown when there
		// are no types.
		if (activeReader != null) {
			return activeReader.getReaderInfo();
		} else {
			return readerTypes.length > 0 ? readerTypes[0] : ReaderHandlerType.ReaderHandlerTypeUnknown;
		}
	}

	@Override
	public ItemDetails getReader() {
		if (activeReader == null)
			return null;

		return activeReader.getEmvSettings();
	}

	@Override
	public boolean startService(Context context, String query) {
		if (activeReader == null)
			return false;

		return activeReader.canSelectApp(context, query);
	}

	@Override
	public boolean stopService(Context context, String query) {
		if (activeReader == null)
			return false;

		return activeReader.canStartTransaction(context, query);
	}

	@Override
	public boolean checkService(Context context, String query) {
		if (activeReader == null)
			return false;

		return activeReader.canStartSession(context, query);
	}

	@Override
	public boolean bind(Context context, ServerEndpoint query) {
		if (activeReader == null)
			return false;

		return activeReader.canHandleCard(context, query);
	}

	public static final MobileReaderEngine getInstance3() {
		// The cast throws ClassCastException if the base singleton is some other manager type.
		return (MobileReaderEngine) BaseDeviceManager.getInstance();
	}

	public final List<GattProfile> getAllReaderDevices() {
		List<GattProfile> deviceList = new ArrayList<>();
		// With more than one reader, profiles come from every reader in HashMap iteration order,
		// which has no set order; otherwise only the active reader's profile is used. With
		// [AudioJack, BT] where only BT has a profile, the list holds one entry.
		if (hasMultipleReaders() && readersByKey.size() > 1) {
			for (CardReaderBase reader : readersByKey.values()) {
				if (reader != null) {
					GattProfile gattProfile = reader.getConfig();
					if (gattProfile != null) { // Can be null
						deviceList.add(gattProfile);
					}
				}
			}
		} else {
			GattProfile gattProfile = getActiveDevice();
			if (gattProfile != null) { // Can be null
				deviceList.add(gattProfile);
			}
		}
		return deviceList;
	}

	public GattProfile getActiveDevice() {
		if (activeReader != null) {
			return activeReader.getConfig();
		}
		return null;
	}

	public boolean connectAnyReader(Context context){
		firstAttempt = true;
		// In multi-reader mode, a scan runs only while no reader is active; otherwise false is
		// returned at once.
		if (hasMultipleReaders()) {
			if (activeReader != null) {
				return false;
			} else {
				CardReaderBase lastConnectedReader = null;
				int lastConnectedReaderType = -1;
				boolean isConnected = false;
				ArrayList<String> tempReaderList = new ArrayList<>();
				lastConnectedReaderType = SettingsStore.getInstance().getStatus();
				for (int i = 0; i < readersByKey.size(); i++) {
					CardReaderBase reader = readersByKey.get(readerTypes[i].getLabel());
					if (reader.getIoType() == ReaderIOType.ReaderIOTypeAudioJack) {
						// A negative stored status matches no reader, so every audio-jack reader
						// goes to the list of other candidates.
						if (lastConnectedReaderType >= 0 && lastConnectedReaderType == reader.getReaderInfo().getEffectiveCode()) {
							if (getFactory().getLogger().isDebugEnabled()) {
								getFactory().getLogger().info("SSMobileReaderEngine", "FOUND lastConnectedReaderType - " + readerTypes[i].getLabel());
							}
							lastConnectedReader = reader;
						} else {
							tempReaderList.add(readerTypes[i].getLabel());
							if (getFactory().getLogger().isDebugEnabled()) {
								getFactory().getLogger().info("SSMobileReaderEngine", "Add other supported audiojack reader into temp list - " + readerTypes[i].getLabel());
							}
						}
					}
				}
				// First tries to connect with last connected audiojack reader if not connected then tries connect from reader list
				if (lastConnectedReader != null) {
					if (getFactory().getLogger().isDebugEnabled()) {
						getFactory().getLogger().info("SSMobileReaderEngine", "TRY connect lastConnectedReaderType ::: " + lastConnectedReader.getReaderInfo().getLabel());
					}
					// firstAttempt is true only for the last candidate tried: with last-connected
					// L and others [A, B], L and A are tried with false and B with true.
					firstAttempt = tempReaderList.isEmpty();
					isConnected = lastConnectedReader.supportsContext(context);
				}
				if (!isConnected && !tempReaderList.isEmpty()) {
					int index = 0;
					for (String readerLabel: tempReaderList) {
						firstAttempt = index == tempReaderList.size() - 1;
						CardReaderBase reader = readersByKey.get(readerLabel);
						if (getFactory().getLogger().isDebugEnabled()) {
							getFactory().getLogger().info("SSMobileReaderEngine", "TRY connect other audiojack reader ::: " + reader.getReaderInfo().getLabel());
						}
						isConnected = (reader != null) && reader.supportsContext(context);
						if (isConnected) {
							break;
						}
						index++;
					}
				}
				// Every USB reader is tried after the audio-jack readers, even when one of those
				// has connected, and a USB attempt's result replaces isConnected.
				for (int i = 0; i < readersByKey.size(); i++) {
					CardReaderBase reader = readersByKey.get(readerTypes[i].getLabel());
					if (reader.getIoType() == ReaderIOType.ReaderIOTypeUsb) {
						if (getFactory().getLogger().isDebugEnabled()) {
							getFactory().getLogger().info("SSMobileReaderEngine", "TRY connect usb reader ::: " + reader.getReaderInfo().getLabel());
						}
						// Registering this engine before the USB attempt routes the handler's
						// events here.
						UsbHandlerManager.getInstance().setCallback(this);
						isConnected = reader.supportsContext(context);
						if (isConnected) {
							break;
						}
					}
				}
				// Restored so a later single attempt sees true.
				firstAttempt = true;
				return isConnected;
			}
		} else {
			if (activeReader == null) {
				return false;
			}
			// For a USB active reader the handler callback is set before the attempt, so its
			// events reach this engine.
			if (activeReader.getIoType() == ReaderIOType.ReaderIOTypeUsb) {
				UsbHandlerManager.getInstance().setCallback(this);
			}
			return activeReader.supportsContext(context);
		}
	}

	/**
	 * These static helpers are used from the anonymous runnables in onRefresh and onConnect;
	 * listenerOf, listenerForRunnable and listenerForCallback all return the same callback field.
	 */
	public static CardReaderBase getNfcReaderOf(MobileReaderEngine inst) {
		return inst.getNfcReader();
	}

	public static boolean isMultiReaderOf(MobileReaderEngine mobileReaderEngine) {
		return mobileReaderEngine.hasMultipleReaders();
	}
	public static app.reader.callback.DeviceCallback listenerOf(MobileReaderEngine mobileReaderEngine) {
		return mobileReaderEngine.callback;
	}
	public static app.reader.callback.DeviceCallback listenerForRunnable(MobileReaderEngine T) {
		return T.callback;
	}
	public static app.reader.callback.DeviceCallback listenerForCallback(MobileReaderEngine T) {
		return T.callback;
	}
	public static void setLastIoType(MobileReaderEngine inst, ReaderIOType type) {
		inst.lastIoType = type;
	}
	public static void setTempReader(MobileReaderEngine inst, CardReaderBase cr) {
		inst.tempReader = cr;
	}

	/**
	 * Returns the active reader's PIN length or 0; getFirmwareLevelOrZero below returns the same
	 * value.
	 */
	public int getFirmwareLevel() {
		if (activeReader == null) return 0;
		return activeReader.getPinLength();
	}

	public int getFirmwareLevelOrZero() {
		if (activeReader == null) return 0;
		return activeReader.getPinLength();
	}
}
