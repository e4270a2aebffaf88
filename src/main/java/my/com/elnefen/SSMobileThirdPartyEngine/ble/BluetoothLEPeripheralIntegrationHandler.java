/*
 * Runs an Android service that acts as a Bluetooth LE peripheral. On creation it builds one
 * primary GATT service with a writable characteristic and a readable, indicating one, registers it
 * with a blessed BluetoothPeripheralManager and starts advertising. Each value a central writes
 * goes to handleRequest, which checks the trailing checksum byte and either parses the TLV body
 * into a UDPThirdPartyVO that it broadcasts, or pushes a fixed reply back to the central. Replies
 * arrive as a UDPThirdPartyVO in a local broadcast; sendResponse encodes them as tagged fields
 * inside an outer TLV with a checksum and pushes them through notifyCharacteristicChanged on the
 * readable characteristic. The outgoing broadcast Intent is created in onStartCommand, and the
 * manager and receiver are released in onDestroy.
 */
package my.com.elnefen.SSMobileThirdPartyEngine.ble;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import lanvario.emv.config.NotificationFragment;
import lanvario.emv.config.Tlv;

import app.util.hex.HexUtils;

import app.logging.Logger;

import com.welie.blessed.AdvertiseError;
import com.welie.blessed.BluetoothCentral;
import com.welie.blessed.BluetoothPeripheralManager;
import com.welie.blessed.BluetoothPeripheralManagerCallback;
import com.welie.blessed.GattStatus;

import my.com.elnefen.SSMobileThirdPartyEngine.ThirdPartyIntegrationAPI;
import my.com.elnefen.SSMobileThirdPartyEngine.udp.model.UDPThirdPartyVO;

/**
 * Bluetooth LE Peripheral Integration Handler
 */

@TargetApi(Build.VERSION_CODES.N)
public class BluetoothLEPeripheralIntegrationHandler extends Service {
    private static final String TAG = BluetoothLEPeripheralIntegrationHandler.class.getName();
    private static final String THIRD_PARTY_BLE_DESCRIPTION = "This characteristic is used to enable and control the communication between consecutive device.";


    /**
     * The service UUID is used twice by setupPeripheral: as the GATT service identifier and as the
     * service UUID placed in the advertisement, so a central can filter its scan on it and then
     * find the same service after connecting.
     */
    public static final UUID UUID_SVC_CHAR = UUID.fromString("d839fc3c-84dd-4c36-9126-187b07255111");
    public static final UUID UUID_RX_CHAR = UUID.fromString("1f6b14c9-97fa-4f1e-aaa6-7e152fdd04f4");
    public static final UUID UUID_TX_CHAR = UUID.fromString("b378db85-4ec3-4daa-828e-1b99607bd6a0");
    public static final UUID UUID_CN_CHAR = UUID.fromString("f953144b-e33a-4079-b202-e3d7c1f3dbb0");
    public static final UUID UUID_PW_CHAR = UUID.fromString("22ffc547-1bef-48e2-aa87-b87e23ac0bbd");
    /**
     * This is the standard Bluetooth Client Characteristic Configuration descriptor UUID. A
     * central writes to it to turn indications on or off for the characteristic that carries it.
     */
    protected static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    /**
     * Used only by the write and notification callbacks; handleRequest and sendResponse fetch the
     * logger again through ThirdPartyIntegrationAPI.getLogger().
     */
    private final Logger logger = ThirdPartyIntegrationAPI.getLogger();
    private Context context;
    /**
     * The one primary service registered with the peripheral manager. It holds the write
     * characteristic and the read/indicate characteristic, in that order.
     */
    private BluetoothGattService mBluetoothGattService;

    private BluetoothPeripheralManagerCallback mBluetoothPeripheralManagerCallback;
    /**
     * Created in setupPeripheral and closed in onDestroy. handleRequest and sendResponse check it
     * for null before pushing a value, so a request handled before setup, or after setup failed,
     * sends nothing.
     */
    private BluetoothPeripheralManager mBluetoothPeripheralManager;

    /**
     * The write characteristic receives requests from a central. The read characteristic carries
     * the CCC descriptor and is the target of every notifyCharacteristicChanged call in this
     * class, so it is the only channel for replies.
     */
    private BluetoothGattCharacteristic m3rdPartyBleWriteCharacteristic, m3rdPartyBleReadCharacteristic;

    /**
     * Advertising configuration built once in setupPeripheral and handed to startAdvertising
     * together with the main packet and the scan response.
     */
    private AdvertiseSettings m3AdvSettings;
    private AdvertiseData m3AdvData, m3AdvScanResponse;

    private BluetoothManager mBluetoothManager;

    /**
     * Outgoing broadcast Intent, created in onStartCommand and reused for every broadcastStatus
     * call. Each call overwrites its "status" and "data" extras, so no values from an earlier
     * request remain on it.
     */
    private Intent intent;

    /**
     * Steps must run in this order. The characteristics and descriptor are built before the
     * service, the service before the manager adds it, and the manager exists before advertising
     * starts. The receiver is registered last, so any response broadcast it handles finds the
     * manager and characteristics already set.
     */
    public final void setupPeripheral() {

        mBluetoothManager = ((BluetoothManager) getApplicationContext()
                .getSystemService(Context.BLUETOOTH_SERVICE));

        // Write-only characteristic with UUID_TX_CHAR. A central can write to it but cannot read
        // it back, and every write reaches onCharacteristicWrite below.
        m3rdPartyBleWriteCharacteristic = new BluetoothGattCharacteristic(UUID_TX_CHAR,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);

        // Characteristic with UUID_RX_CHAR that can be read and can indicate. Indications are how
        // replies reach the central without polling, which is why this characteristic needs the
        // CCC descriptor added below.
        m3rdPartyBleReadCharacteristic = new BluetoothGattCharacteristic(UUID_RX_CHAR,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_READ);

        // The descriptor grants both read and write permission because the central must write the
        // CCC value to switch indications on, and may read it to check the current state.
        BluetoothGattDescriptor descriptor1 = new BluetoothGattDescriptor(CCC_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);

        // Starts with notifications and indications disabled, so nothing is pushed to a central
        // until it writes the CCC descriptor itself.
        descriptor1.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

        //add descriptor to the read characteristic, whose indications a central turns on through it
        m3rdPartyBleReadCharacteristic.addDescriptor(descriptor1);

        //add characteristics to the gatt service
        mBluetoothGattService = new BluetoothGattService(UUID_SVC_CHAR, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The write characteristic is added before the read characteristic, so they appear in that
        // order within the service.
        mBluetoothGattService.addCharacteristic(m3rdPartyBleWriteCharacteristic);
        mBluetoothGattService.addCharacteristic(m3rdPartyBleReadCharacteristic);

        // Balanced mode and medium transmit power trade discovery speed and range against battery
        // use. Connectable is required, because a central must connect to reach the GATT service.
        m3AdvSettings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .setConnectable(true)
                .build();

        // The main advertising packet carries the TX power level and the 128-bit service UUID. The
        // device name goes into the scan response instead, which leaves room in the 31-byte legacy
        // advertising payload, where a 128-bit UUID alone takes 18 bytes.
        m3AdvData = new AdvertiseData.Builder()
                .setIncludeTxPowerLevel(true)
                .addServiceUuid(new ParcelUuid(UUID_SVC_CHAR))
                .build();

        // The scan response holds only the device name, which a scanning central receives when it
        // sends a scan request.
        m3AdvScanResponse = new AdvertiseData.Builder()
                .setIncludeDeviceName(true)
                .build();

        // Most overrides only call super. The two that add behaviour are onCharacteristicWrite,
        // which routes written bytes into handleRequest, and onNotificationSent, which logs each
        // pushed value.
        mBluetoothPeripheralManagerCallback = new BluetoothPeripheralManagerCallback() {
            @Override
            public void onAdvertiseFailure(AdvertiseError advertiseError) {

                super.onAdvertiseFailure(advertiseError);
            }

            @Override
            public void onAdvertisingStarted(AdvertiseSettings settingsInEffect) {

                super.onAdvertisingStarted(settingsInEffect);
            }

            @Override
            public void onAdvertisingStopped() {

                super.onAdvertisingStopped();
            }

            @Override
            public void onCentralConnected(BluetoothCentral central) {

                super.onCentralConnected(central);
            }

            @Override
            public void onCentralDisconnected(BluetoothCentral central) {

                super.onCentralDisconnected(central);
            }

            @Override
            public void onCharacteristicRead(BluetoothCentral central, BluetoothGattCharacteristic characteristic) {

                super.onCharacteristicRead(central, characteristic);
            }

            @Override
            public GattStatus onCharacteristicWrite(BluetoothCentral central, BluetoothGattCharacteristic characteristic, byte[] value) {
                // The write is handled for any characteristic a central writes; the characteristic
                // argument is not checked. handleRequest runs on the callback's thread before the
                // GATT status is returned.
                try {
                    BluetoothLEPeripheralIntegrationHandler.this.handleRequest(value);
                } catch (RuntimeException e) {
                    // A RuntimeException from parsing is logged and swallowed, so the write still
                    // gets the status from super instead of breaking the callback. For example, an
                    // empty value makes request[-1] throw ArrayIndexOutOfBoundsException, which
                    // ends up here.
                    logger.error("BLE 3rd Party Request could not be handled <%s>", e.toString());
                }
                // The GATT status comes from the base class no matter whether handleRequest
                // succeeded, so the central cannot tell from the write response whether its
                // request was parsed.
                return super.onCharacteristicWrite(central, characteristic, value);
            }

            @Override
            public void onDescriptorRead(BluetoothCentral central, BluetoothGattDescriptor descriptor) {

                super.onDescriptorRead(central, descriptor);
            }

            @Override
            public GattStatus onDescriptorWrite(BluetoothCentral central, BluetoothGattDescriptor descriptor, byte[] value) {

                return super.onDescriptorWrite(central, descriptor, value);
            }

            @Override
            public void onNotificationSent(BluetoothCentral central, byte[] value,
                                             BluetoothGattCharacteristic characteristic, GattStatus status) {
                // Logged at error level with the pushed bytes as hex, the characteristic UUID and
                // the central's address. The GattStatus is not part of the message.
                logger.error("Notification Sent value <%s> for <%s> <%s>",HexUtils.bytesToHex(value),
                        characteristic.getUuid(), central.getAddress());
                super.onNotificationSent(central, value, characteristic, status);
            }

            @Override
            public void onNotifyingDisabled(BluetoothCentral central, BluetoothGattCharacteristic characteristic) {

                super.onNotifyingDisabled(central, characteristic);
            }

            @Override
            public void onNotifyingEnabled(BluetoothCentral central, BluetoothGattCharacteristic characteristic) {

                super.onNotifyingEnabled(central, characteristic);
            }

            @Override
            public void onServiceAdded(GattStatus status, BluetoothGattService service) {

                super.onServiceAdded(status, service);
            }
        };

        //Step 1 - Start the Peripheral Manager
        mBluetoothPeripheralManager = new BluetoothPeripheralManager(
                getApplicationContext(), mBluetoothManager, mBluetoothPeripheralManagerCallback);

        //Step 2 - Add Gatt Services
        mBluetoothPeripheralManager.add(mBluetoothGattService);

        //Step 3 - Start advertising
        mBluetoothPeripheralManager.startAdvertising(m3AdvSettings, m3AdvData, m3AdvScanResponse);

        // Replies enter this service through this local receiver. The action string matches the
        // one given to the outgoing Intent in onStartCommand, while broadcastStatus sends through
        // Context.sendBroadcast rather than LocalBroadcastManager. The matching unregister is in
        // onDestroy.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(bleSendResponseReceiver, new IntentFilter("my.com.elnefen.SSMobileThirdPartyEngine.udp.BLEStatusNotifierService"));
    }

    /**
     * Request layout: the last byte is a checksum over all bytes before it, and a TLV begins at
     * index 1. On a match, every known one-byte tag found in that TLV's value is copied into a new
     * UDPThirdPartyVO as a String, and the VO is broadcast. On a mismatch, a fixed response is
     * pushed to the central and nothing is broadcast.
     */
    public final void handleRequest(byte[] request) {
        // Converted to hex up front only for the verbose log below; parsing works on the raw
        // bytes.
        String dataReq = HexUtils.bytesToHex(request);
        if (ThirdPartyIntegrationAPI.getLogger().isVerboseEnabled()) {
            ThirdPartyIntegrationAPI.getLogger().info("BLE 3rd Party Request String : " + dataReq);
        }
        // The mask turns the signed byte into 0..255 before it is formatted. A trailing byte 0xFF
        // is -1 as a Java byte but 255 after masking, so it formats as "FF".
        String expectedChecksum = HexUtils.byteToHex(request[(request.length-1)] & 0xFF);
        // The checksum covers every byte except the last. For a 5-byte request that is indices 0
        // to 3, compared with the byte at index 4. equalsIgnoreCase lets "ff" match "FF" if the
        // two helpers use different letter case.
        String checksum = HexUtils.checksumHex(Arrays.copyOfRange(request,0, (request.length-1)));

        //check if checksum is ok
        if (expectedChecksum.equalsIgnoreCase(checksum)) {
            // The buffer's position starts at index 1, skipping the first byte, and its limit is
            // the array's end. The checksum byte therefore lies after the TLV that parse reads.
            ByteBuffer data = ByteBuffer.wrap(request, 1, request.length - 1);

            // Reads a single outer TLV; its value holds the nested field TLVs parsed on the next
            // lines.
            Tlv packet = Tlv.parse(data);

            //This comes from 3rd Party App
            UDPThirdPartyVO mVO = new UDPThirdPartyVO();

            // Every tag lookup below searches this one list of inner TLVs. A tag missing from the
            // request leaves the matching VO field unset rather than failing.
            List<Tlv> tlvList = Tlv.parseAll(packet.getValue());

            // Set before any field is copied, so every VO broadcast from this path carries the BLE
            // flag no matter which tags were present.
            mVO.setBLEIntegration(true);

            //Action Code
            Tlv actionCode = Tlv.find(tlvList, new NotificationFragment(HexUtils.hexToBytes("21")));
            // Each field follows the same pattern. The tag is a one-byte hex string such as "21"
            // or "1A", and the value bytes go to hex and then through hexToText, so the VO stores
            // text rather than raw bytes.
            if (actionCode != null) {
                mVO.setActionCode(HexUtils.hexToText(HexUtils.bytesToHex(actionCode.getValue())));
            }

            //Reference No
            Tlv referenceNo = Tlv.find(tlvList, new NotificationFragment(HexUtils.hexToBytes("01")));
            if (referenceNo != null) {
                mVO.setReferenceNo(HexUtils.hexToText(HexUtils.bytesToHex(referenceNo.getValue())));
            }

            //Developer ID
            Tlv developerID = Tlv.find(tlvList, new NotificationFragment(HexUtils.hexToBytes("02")));
            if (developerID != null) {
                mVO.setDeveloperID(HexUtils.hexToText(HexUtils.bytesToHex(developerID.getValue())));
            }

            //Amount
            Tlv amount = Tlv.find(tlvList, new NotificationFragment(HexUtils.hexToBytes("03")));
            if (amount != null) {
                mVO.setAmount(HexUtils.hexToText(HexUtils.bytesToHex(amount.getValue())));
            }

            //description
            Tlv description = Tlv.find(tlvList, new NotificationFragment(HexUtils.hexToBytes("04")));
            if (description != null) {
                mVO.setDescription(HexUtils.hexToText(HexUtils.bytesToHex(description.getValue())));
            }

            //Void Ref Id
            Tlv voidRefId = Tlv.find(tlvList, new NotificationFragment(HexUtils.hexToBytes("05")));
            if (voidRefId != null) {
                mVO.setVoidRefID(HexUtils.hexToText(HexUtils.bytesToHex(voidRefId.getValue())));
            }

            // Payment Type
            Tlv paymentType = Tlv.find(tlvList, new NotificationFragment(HexUtils.hexToBytes("23")));
            if (paymentType != null) {
                mVO.setPaymentType(HexUtils.hexToText(HexUtils.bytesToHex(paymentType.getValue())));
            }

            // Product Type
            Tlv productType = Tlv.find(tlvList, new NotificationFragment(HexUtils.hexToBytes("25")));
            if (productType != null) {
                mVO.setProductType(HexUtils.hexToText(HexUtils.bytesToHex(productType.getValue())));
            }

            // BIN List Selection
            Tlv binList = Tlv.find(tlvList, new NotificationFragment(HexUtils.hexToBytes("45")));
            if (binList != null) {
                mVO.setBinList(HexUtils.hexToText(HexUtils.bytesToHex(binList.getValue())));
            }

            //Coupon Code
            Tlv couponCode = Tlv.find(tlvList, new NotificationFragment(HexUtils.hexToBytes("1A")));
            if (couponCode != null) {
                mVO.setCouponCode(HexUtils.hexToText(HexUtils.bytesToHex(couponCode.getValue())));
            }

            //Network Selection
            Tlv networkSelection = Tlv.find(tlvList, new NotificationFragment(HexUtils.hexToBytes("37")));
            if (networkSelection != null) {
                mVO.setNetworkSelection(HexUtils.hexToText(HexUtils.bytesToHex(networkSelection.getValue())));
            }

            // Private Field
            Tlv privateField = Tlv.find(tlvList, new NotificationFragment(HexUtils.hexToBytes("31")));
            if (privateField != null) {
                mVO.setPrivateField(HexUtils.hexToText(HexUtils.bytesToHex(privateField.getValue())));
            }

            //Transaction ID (Original)
            Tlv originalTransactionID = Tlv.find(tlvList, new NotificationFragment(HexUtils.hexToBytes("49")));
            if (originalTransactionID != null) {
                mVO.setOriginalTransactionID(HexUtils.hexToText(HexUtils.bytesToHex(originalTransactionID.getValue())));
            }

            // VAT Amount
            Tlv vATAmount = Tlv.find(tlvList, new NotificationFragment(HexUtils.hexToBytes("50")));
            if (vATAmount != null) {
                mVO.setvATAmount(HexUtils.hexToText(HexUtils.bytesToHex(vATAmount.getValue())));
            }

            // Tax Allowance Amount
            Tlv taxAllowanceAmount = Tlv.find(tlvList, new NotificationFragment(HexUtils.hexToBytes("51")));
            if (taxAllowanceAmount != null) {
                mVO.setTaxAllowanceAmount(HexUtils.hexToText(HexUtils.bytesToHex(taxAllowanceAmount.getValue())));
            }

            // Merchant Unique Value
            Tlv merchantUniqueValue = Tlv.find(tlvList, new NotificationFragment(HexUtils.hexToBytes("52")));
            if (merchantUniqueValue != null) {
                mVO.setMerchantUniqueValue(HexUtils.hexToText(HexUtils.bytesToHex(merchantUniqueValue.getValue())));
            }

            // Campaign Type
            Tlv campaignType = Tlv.find(tlvList, new NotificationFragment(HexUtils.hexToBytes("53")));
            if (campaignType != null) {
                mVO.setCampaignType(HexUtils.hexToText(HexUtils.bytesToHex(campaignType.getValue())));
            }

            //Merchant Tax ID
            Tlv merchantTaxID = Tlv.find(tlvList, new NotificationFragment(HexUtils.hexToBytes("54")));
            if (merchantTaxID != null) {
                mVO.setMerchantTaxID(HexUtils.hexToText(HexUtils.bytesToHex(merchantTaxID.getValue())));
            }

            //QR Type
            Tlv qrType = Tlv.find(tlvList, new NotificationFragment(HexUtils.hexToBytes("0F")));
            if (qrType != null) {
                mVO.setQrType(HexUtils.hexToText(HexUtils.bytesToHex(qrType.getValue())));
            }

            //Transaction ID
            Tlv transactionID = Tlv.find(tlvList, new NotificationFragment(HexUtils.hexToBytes("3C")));
            if (transactionID != null) {
                mVO.setTransactionID(HexUtils.hexToText(HexUtils.bytesToHex(transactionID.getValue())));
            }

            //Phone Number
            Tlv phoneNumber = Tlv.find(tlvList, new NotificationFragment(HexUtils.hexToBytes("27")));
            if (phoneNumber != null) {
                mVO.setPhoneNumber(HexUtils.hexToText(HexUtils.bytesToHex(phoneNumber.getValue())));
            }

            //Email
            Tlv email = Tlv.find(tlvList, new NotificationFragment(HexUtils.hexToBytes("28")));
            if (email != null) {
                mVO.setEmail(HexUtils.hexToText(HexUtils.bytesToHex(email.getValue())));
            }

            //E-Receipt Request ID
            Tlv eReceiptRequestID = Tlv.find(tlvList, new NotificationFragment(HexUtils.hexToBytes("46")));
            if (eReceiptRequestID != null) {
                mVO.setEReceiptRequestID(HexUtils.hexToText(HexUtils.bytesToHex(eReceiptRequestID.getValue())));
            }

            //Approval Code - from 3rd Party App
            Tlv approvalCode = Tlv.find(tlvList, new NotificationFragment(HexUtils.hexToBytes("06")));
            if (approvalCode != null) {
                mVO.setApprovalCode(HexUtils.hexToText(HexUtils.bytesToHex(approvalCode.getValue())));
            }

            //R Ref No - from 3rd Party App
            Tlv rRefNo = Tlv.find(tlvList, new NotificationFragment(HexUtils.hexToBytes("17")));
            if (rRefNo != null) {
                mVO.setRRefNo(HexUtils.hexToText(HexUtils.bytesToHex(rRefNo.getValue())));
            }


            // Sends the filled VO under the status "UDPPacketReceived". This relies on
            // onStartCommand having created the Intent, because broadcastStatus writes into that
            // field.
            broadcastStatus("UDPPacketReceived", mVO);
        } else {

            // Checksum failure path: the reply is built from a constant and framed exactly as
            // sendResponse frames its output. The outer TLV uses tag 15957, and a checksum over
            // the encoded TLV is appended.
            ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();

            // A fixed payload is sent instead of anything taken from the rejected request, so
            // every checksum failure produces byte-for-byte the same reply.
            String MOCK_INVALID_REQUEST = "21024131220330303201064b4c5f303031";

            //Short Tag
            byte[] shortTagBytes = HexUtils.hexToBytes(MOCK_INVALID_REQUEST);
            // Uses the same outer tag as sendResponse, so the central reads both reply kinds with
            // one parser and tells them apart only by the inner fields.
            Tlv shortTag = Tlv.create(new NotificationFragment(15957), shortTagBytes);
            try {
                responseBuffer.write(shortTag.getEncoded());
                // The checksum is computed over the bytes already in the buffer, which is the
                // whole encoded TLV, and then appended. That matches the check handleRequest makes
                // on incoming data, where the last byte covers everything before it.
                responseBuffer.write(HexUtils.checksum(responseBuffer.toByteArray()));
            } catch (IOException ignore) {
            }
            if (ThirdPartyIntegrationAPI.getLogger().isVerboseEnabled()) {
                ThirdPartyIntegrationAPI.getLogger().info("BLE 3rd Party Response : " + HexUtils.bytesToHex(responseBuffer.toByteArray()));
            }

            byte[] response = responseBuffer.toByteArray();
            // The reply goes out on the read/indicate characteristic. A central receives it only
            // if it has enabled indications through the CCC descriptor.
            if (mBluetoothPeripheralManager != null) {
                mBluetoothPeripheralManager.notifyCharacteristicChanged(response, m3rdPartyBleReadCharacteristic);
            }
        }
    }

    /**
     * Builds a hex string by appending one tag-length-value fragment for each non-null VO field,
     * in the fixed order of the blocks below rather than in tag order. For example 0x21, 0x22,
     * 0x01 and 0x05 come first, so tags in the output are not ascending. The string is then
     * wrapped in the outer tag-15957 TLV with a trailing checksum, the same framing as the
     * invalid-request reply.
     */
    public final void sendResponse(UDPThirdPartyVO vo) {
        //action code
        //response code
        String dataResponse = "";
        // A null field is skipped completely, so the central sees only the tags the VO sets. Tag
        // 0x21 carries the action code, the same tag handleRequest reads it from.
        if (vo.getActionCode() != null) {
            int tagID = 0x21;
            int length = vo.getActionCode().length();
            // The Tlv object is used only to get the encoded length bytes and the value hex. The
            // tag hex is formatted separately and written before them. getBytes() uses the
            // platform default charset, UTF-8 on Android, so a non-ASCII character adds more than
            // one byte.
            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getActionCode().getBytes());
            // Fragment layout is tag hex, then length bytes as hex, then value hex. %02X zero-pads
            // to two uppercase digits, so tag 0x05 becomes "05" and 0x0A becomes "0A", giving one
            // whole byte each.
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }

        // Tag 0x22 carries the response code. It has no counterpart among the tags handleRequest
        // reads, so it appears only in replies.
        if (vo.getResponseCode() != null) {
            int tagID = 0x22;
            int length = vo.getResponseCode().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getResponseCode().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //ref no
        if (vo.getReferenceNo() != null) {
            int tagID = 0x01;
            int length = vo.getReferenceNo().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getReferenceNo().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }

        //void ref id
        if (vo.getVoidRefID() != null) {
            int tagID = 0x05;
            int length = vo.getVoidRefID().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getVoidRefID().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //transaction ID
        if (vo.getTransactionID() != null) {
            int tagID = 0x3C;
            int length = vo.getTransactionID().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getTransactionID().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }

        //E receipt request ID
        if (vo.getEReceiptRequestID() != null) {
            int tagID = 0x46;
            int length = vo.getEReceiptRequestID().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getEReceiptRequestID().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //approval code
        if (vo.getApprovalCode() != null) {
            // Approval code and RRN (0x06 and 0x17) are both read in handleRequest and written
            // here, so these values can go both ways.
            int tagID = 0x06;
            int length = vo.getApprovalCode().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getApprovalCode().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //card type
        if (vo.getCardType() != null) {
            int tagID = 0x07;
            int length = vo.getCardType().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getCardType().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //Application Label
        if (vo.getApplicationLabel() != null) {
            int tagID = 0x08;
            int length = vo.getApplicationLabel().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getApplicationLabel().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //Card No
        if (vo.getCardNo() != null) {
            int tagID = 0x09;
            int length = vo.getCardNo().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getCardNo().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //Card holder name
        if (vo.getCardHolderName() != null) {
            int tagID = 0x0A;
            int length = vo.getCardHolderName().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getCardHolderName().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //Trace No
        if (vo.getTraceNo() != null) {
            int tagID = 0x0B;
            int length = vo.getTraceNo().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getTraceNo().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //Transaction Cert
        if (vo.getTransactionCert() != null) {
            int tagID = 0x0C;
            int length = vo.getTransactionCert().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getTransactionCert().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //AID
        if (vo.getAid() != null) {
            int tagID = 0x0D;
            int length = vo.getAid().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getAid().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //CVM Type
        if (vo.getCvmType() != null) {
            int tagID = 0x0E;
            int length = vo.getCvmType().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getCvmType().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //Transaction Date
        if (vo.getTransactionDate() != null) {
            int tagID = 0x11;
            int length = vo.getTransactionDate().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getTransactionDate().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //Transaction Time
        if (vo.getTransactionTime() != null) {
            int tagID = 0x12;
            int length = vo.getTransactionTime().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getTransactionTime().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //TID
        if (vo.getTID() != null) {
            int tagID = 0x13;
            int length = vo.getTID().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getTID().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //MID
        if (vo.getMID() != null) {
            int tagID = 0x14;
            int length = vo.getMID().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getMID().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //Batch No
        if (vo.getBatchNo() != null) {
            int tagID = 0x15;
            int length = vo.getBatchNo().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getBatchNo().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //Invoice No
        if (vo.getInvoiceNo() != null) {
            int tagID = 0x16;
            int length = vo.getInvoiceNo().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getInvoiceNo().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //R Ref No
        if (vo.getRRefNo() != null) {
            int tagID = 0x17;
            int length = vo.getRRefNo().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getRRefNo().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //TSI
        if (vo.getTsi() != null) {
            int tagID = 0x18;
            int length = vo.getTsi().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getTsi().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //TVR
        if (vo.getTvr() != null) {
            int tagID = 0x19;
            int length = vo.getTvr().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getTvr().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //Ent Type
        if (vo.getEntType() != null) {
            int tagID = 0x20;
            int length = vo.getEntType().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getEntType().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //Amount Authorized
        if (vo.getAmountAuthorized() != null) {
            int tagID = 0x26;
            int length = vo.getAmountAuthorized().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getAmountAuthorized().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //Total Transaction Amount
        if (vo.getTotalTransactionAmount() != null) {
            int tagID = 0x2A;
            int length = vo.getTotalTransactionAmount().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getTotalTransactionAmount().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //Total Transaction Count
        if (vo.getTotalTransactionCount() != null) {
            int tagID = 0x2B;
            int length = vo.getTotalTransactionCount().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getTotalTransactionCount().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //Sales Transaction Count
        if (vo.getSalesTransactionCount() != null) {
            int tagID = 0x3D;
            int length = vo.getSalesTransactionCount().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getSalesTransactionCount().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //Sales Transaction Amount
        if (vo.getSalesTransactionAmount() != null) {
            int tagID = 0x3E;
            int length = vo.getSalesTransactionAmount().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getSalesTransactionAmount().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //Refund Transaction Count
        if (vo.getRefundTransactionCount() != null) {
            int tagID = 0x40;
            int length = vo.getRefundTransactionCount().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getRefundTransactionCount().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //Refund Transaction Amount
        if (vo.getRefundTransactionAmount() != null) {
            int tagID = 0x41;
            int length = vo.getRefundTransactionAmount().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getRefundTransactionAmount().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //Private Field
        if (vo.getPrivateField() != null) {
            int tagID = 0x31;
            int length = vo.getPrivateField().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getPrivateField().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //Card Entry Type
        if (vo.getCardEntryType() != null) {
            int tagID = 0x3B;
            int length = vo.getCardEntryType().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getCardEntryType().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //Transaction Status
        if (vo.getTransactionStatus() != null) {
            int tagID = 0x24;
            int length = vo.getTransactionStatus().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getTransactionStatus().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //QR Type
        if (vo.getQrType() != null) {
            // QR type uses tag 0x0F in both directions, matching the lookup in handleRequest.
            int tagID = 0x0F;
            int length = vo.getQrType().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getQrType().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //Encrypted PAN
        if (vo.getEncryptedPan() != null) {
            int tagID = 0x55;
            int length = vo.getEncryptedPan().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getEncryptedPan().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //Expiry Date
        if (vo.getExpiryDate() != null) {
            int tagID = 0x56;
            int length = vo.getExpiryDate().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getExpiryDate().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //Balance Amount
        if (vo.getBalanceAmount() != null) {
            int tagID = 0x57;
            int length = vo.getBalanceAmount().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getBalanceAmount().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //ECC CPU Device ID
        if (vo.getEccCpuDeviceID() != null) {
            int tagID = 0x58;
            int length = vo.getEccCpuDeviceID().length();


            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getEccCpuDeviceID().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //ECC Previous Card Balance
        if (vo.getEccPreviousCardBalance() != null) {
            int tagID = 0x59;
            int length = vo.getEccPreviousCardBalance().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getEccPreviousCardBalance().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //ECC Auto Reload Amount
        if (vo.getEccAutoReloadAmount() != null) {
            int tagID = 0x5A;
            int length = vo.getEccAutoReloadAmount().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getEccAutoReloadAmount().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //ECC Card Balance
        if (vo.getEccCardBalance() != null) {
            int tagID = 0x5B;
            int length = vo.getEccCardBalance().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getEccCardBalance().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //ECC Card Expr Date
        if (vo.getEccCardExpiryDate() != null) {
            int tagID = 0x5C;
            int length = vo.getEccCardExpiryDate().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getEccCardExpiryDate().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //Bank Code
        if (vo.getEccBankCode() != null) {
            int tagID = 0x5D;
            int length = vo.getEccBankCode().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getEccBankCode().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //Area Code
        if (vo.getEccAreaCode() != null) {
            int tagID = 0x5E;
            int length = vo.getEccAreaCode().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getEccAreaCode().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //Total Auto Reload Amount
        if (vo.getEccTotalAutoReloadAmount() != null) {
            int tagID = 0x60;
            int length = vo.getEccTotalAutoReloadAmount().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getEccTotalAutoReloadAmount().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //ECC Total Auto Reload Count
        if (vo.getEccTotalAutoReloadTrxCount() != null) {
            int tagID = 0x61;
            int length = vo.getEccTotalAutoReloadTrxCount().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getEccTotalAutoReloadTrxCount().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //ECC Settlement Status
        if (vo.getEccSettlementStatus() != null) {
            int tagID = 0x62;
            int length = vo.getEccSettlementStatus().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getEccSettlementStatus().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //ECC Total Net Amount
        if (vo.getEccTotalNetAmount() != null) {
            int tagID = 0x63;
            int length = vo.getEccTotalNetAmount().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getEccTotalNetAmount().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        //ECC Merchant Code
        if (vo.getEccMerchantCode() != null) {
            int tagID = 0x64;
            int length = vo.getEccMerchantCode().length();

            Tlv fragment = new Tlv(HexUtils.hexToBytes(String.format("%02X", tagID)),
                    vo.getEccMerchantCode().getBytes());
            dataResponse += String.format("%02X", tagID) + HexUtils.bytesToHex(fragment.getLengthBytes()) + fragment.getValueHex();
        }


        // Wrap the response in a TLV and append the checksum
        ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();

        // The concatenated hex of all fragments becomes the value of the outer TLV. Its total
        // length is the sum of the fragment lengths.
        byte[] responseByteArray = HexUtils.hexToBytes(dataResponse.trim());
        // Outer tag 15957 is shared with the invalid-request reply in handleRequest, so both reply
        // kinds have the same framing.
        Tlv shortTag = Tlv.create(new NotificationFragment(15957), responseByteArray);
        try {
            responseBuffer.write(shortTag.getEncoded());
            // Appends a checksum over the encoded outer TLV. The central can check it the way
            // handleRequest checks incoming data, using every byte except the last.
            responseBuffer.write(HexUtils.checksum(responseBuffer.toByteArray()));
        } catch (IOException ignore) {
        }
        if (ThirdPartyIntegrationAPI.getLogger().isVerboseEnabled()) {
            ThirdPartyIntegrationAPI.getLogger().info("BLE 3rd Party Response : " + HexUtils.bytesToHex(responseBuffer.toByteArray()));
        }

        byte[] response = responseBuffer.toByteArray();
        if (mBluetoothPeripheralManager != null) {
            // Pushes the framed reply on the read/indicate characteristic. It is skipped if
            // setupPeripheral has not created the manager.
            mBluetoothPeripheralManager.notifyCharacteristicChanged(response, m3rdPartyBleReadCharacteristic);
        }

    }

    /**
     * Reuses the single Intent created in onStartCommand, so this must not be called before that
     * method has run. Extras from an earlier call are overwritten, not merged.
     */
    public final void broadcastStatus(String status, Serializable data) {
        intent.putExtra("status", status);
        intent.putExtra("data", data);
        // Sent as a normal context broadcast, not through LocalBroadcastManager. The Intent's
        // package restriction limits delivery to receivers in this app's package.
        sendBroadcast(intent);
    }

    /**
     * Returning null means clients cannot bind to this service; it runs only as a started service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // onCreate runs before the first onStartCommand. The GATT service and advertising are
        // therefore live before the outgoing Intent exists, and a write arriving in that gap
        // reaches broadcastStatus with no Intent.
        super.onCreate();

        //set up the GATT service and start advertising
        setupPeripheral();
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered first, so no response broadcast can call sendResponse while
        // the manager is being closed.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(bleSendResponseReceiver);
        if (mBluetoothPeripheralManager != null) {
            mBluetoothPeripheralManager.close();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action string matches the filter of the local receiver registered in
        // setupPeripheral. Creating the Intent again on each start command replaces any extras
        // left from earlier broadcasts.
        this.intent = new Intent("my.com.elnefen.SSMobileThirdPartyEngine.udp.BLEStatusNotifierService");
        // setPackage restricts delivery of this broadcast to components in the app's own package.
        this.intent.setPackage(getPackageName());
        // START_STICKY asks the system to recreate the service after it is killed. Recreation runs
        // onCreate again, and with it setupPeripheral.
        return START_STICKY;
    }

    /**
     * Set the context for BLE
     *
     * @param context
     */
    public void setContext(Context context) {
        this.context = context;
    }


    /**
     * Entry point for replies. Another component in the app sends a local broadcast whose "data"
     * extra is a UDPThirdPartyVO, and this receiver passes it to sendResponse, which frames it and
     * pushes it to the connected central.
     */
    private BroadcastReceiver bleSendResponseReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The extra is cast directly to UDPThirdPartyVO, so a sender must put a serializable
            // VO under "data" using the action registered in setupPeripheral.
            UDPThirdPartyVO mVO = (UDPThirdPartyVO) intent.getSerializableExtra("data");


            sendResponse(mVO);
        }
    };
}
