/*
 * Runs as an Android service that receives UDP datagrams on a fixed port, checks each one's
 * trailing one-byte checksum, unpacks its TLV fields into a UDPThirdPartyVO and broadcasts that
 * object in an Intent. onStartCommand prepares the Intent and starts a background thread that
 * calls listenForBroadcast again and again; each call opens the socket if needed, waits for one
 * datagram, handles it and closes the socket. stopListening clears the loop flag and closes the
 * socket, which makes a blocked receive throw so the thread can wind down. The static
 * responseUDPThirdPartyIntegration goes the other way: it encodes a UDPThirdPartyVO into TLV,
 * appends a checksum and sends it to the sender address and port carried in that object.
 */
package my.com.elnefen.SSMobileThirdPartyEngine.udp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.util.hex.HexUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import lanvario.emv.config.Tlv;
import lanvario.emv.config.NotificationFragment;

import my.com.elnefen.SSMobileThirdPartyEngine.ThirdPartyIntegrationAPI;
import my.com.elnefen.SSMobileThirdPartyEngine.udp.model.UDPThirdPartyVO;

public class UDPThirdPartyIntegrationHandler extends Service {
    /**
     * Shared between the listener thread and whichever thread calls stopListening; volatile so
     * that a close from another thread is seen by the listener before it reuses the reference.
     */
    volatile DatagramSocket socket;
    /**
     * Loop condition for the listener thread, read on every pass; volatile so a false written by
     * stopListening reaches that thread. It is reset to true on each start so the service can
     * listen again after a stop.
     */
    private volatile Boolean shouldRestartSocketListen = true;
    /**
     * Kept so startListening can tell whether a listener is still running and avoid starting a
     * second one on the same port.
     */
    private Thread listenerThread;
    /**
     * Local port each new receive socket binds to; the socket is rebound on most passes, so this
     * value is used repeatedly.
     */
    private int port = 5555;
    /**
     * Created in onStartCommand before the listener starts, and reused for every broadcast, so
     * fireBroadcastMessage depends on onStartCommand having run first.
     */
    private Intent intent;
    /**
     * Static, so the last valid sender is shared by every instance; overwritten each time a
     * datagram passes the checksum and copied into the value object for the reply.
     */
    private static String senderIP;
    private static int senderPort;

    /**
     * Produces a hex string of tag, then the hex of the length bytes Tlv computes for the value's
     * bytes, then the value hex. The value is turned into bytes with the platform default charset,
     * so the length written comes from that byte count and not from the length argument. For tag
     * "01" the result starts with "01" followed by the length and value hex, ready to be
     * concatenated with other fields.
     */
    public static String encodeField(final String tagAsString, final int length, final String value) {
        final Tlv tag = new Tlv(HexUtils.hexToBytes(tagAsString), value.getBytes());
        return tagAsString + HexUtils.bytesToHex(tag.getLengthBytes()) + tag.getValueHex();
    }

    /**
     * Used as the alternative in the reply builder's conditional expressions, so a null field adds
     * nothing to the message.
     */
    public static String emptyString(){
        return "";
    }

    /**
     * Returning null means clients cannot bind; the service is only started, and it reports
     * results through broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Stops the loop and closes the socket so the listener thread does not keep the port bound
     * after the service is gone.
     */
    @Override
    public void onDestroy() {
        stopListening();
    }

    /**
     * Each start gives a fresh Intent and turns the loop flag back on. START_STICKY asks the
     * system to recreate the service after it is killed, which leads to this method being called
     * again and the listener restarting.
     */
    @Override
    public int onStartCommand(Intent intent, int sssss, int i) {
        // Broadcasts go out under this action, so receivers must register for exactly this string
        // to get the parsed packets.
        this.intent = new Intent("my.com.elnefen.SSMobileThirdPartyEngine.udp.UDPStatusNotifierService");
        shouldRestartSocketListen = true;
        startListening();
        return START_STICKY;
    }

    public final void startListening() {
        /**
         * This function starts the task in the background to listen to UDP broadcast messages
         */
        if (listenerThread != null && listenerThread.isAlive()) {
            return;
        }
        // Reached only when no listener thread is alive, so repeated start commands do not create
        // competing readers on the same port.
        Thread startListeningThread = new Thread(new Runnable() {

            public void run() {
                // Each pass handles at most one datagram, because listenForBroadcast returns after
                // one receive.
                while (shouldRestartSocketListen) {
                    try {
                        listenForBroadcast();
                    } catch (Exception e) {
                        // Any failure, including a port that cannot be bound or a socket closed by
                        // stopListening, is logged and followed by a one-second pause so a
                        // persistent error does not spin the CPU.
                        ThirdPartyIntegrationAPI.getLogger().debug(new StringBuilder().append("error while listening for UDP broadcasts ").append(e.getMessage()).toString());
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ie) {
                            // An interrupt during the pause ends the thread instead of retrying.
                            return;
                        }
                    }
                }
            }

        });
        // Stored before start so a start command arriving right after this sees a live thread and
        // returns.
        listenerThread = startListeningThread;
        startListeningThread.start();
    }

    /**
     * The flag is cleared before the socket is closed: the close makes a pending receive throw,
     * and after its one-second pause the loop reads false and exits.
     */
    public final void stopListening() {
        shouldRestartSocketListen = false;
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * A valid frame has a leading byte that is not parsed, a TLV starting at index 1, and a final
     * byte that must equal the checksum of every byte before it. Frames failing the checksum are
     * logged and dropped, and no reply is sent for them.
     */
    public final void listenForBroadcast() throws IOException {
        /**
         * This function listens for the broadcast message, once it is received, it calls fireBroadcastMessage
         */
        byte[] buffer = new byte[2048];
        // The socket is closed after each handled datagram, so a new one is bound here on most
        // passes; broadcast is enabled so the socket can work with broadcast traffic.
        if (socket == null || socket.isClosed()) {
            socket = new DatagramSocket(port);
            socket.setBroadcast(true);
        }
        // Datagrams longer than the 2048-byte buffer are cut to that size by DatagramSocket, and
        // the rest is discarded.
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

        if (ThirdPartyIntegrationAPI.getLogger().isDebugEnabled()) {
            ThirdPartyIntegrationAPI.getLogger().debug("Waiting for UDP broadcast");
        }

        // Blocks until a datagram arrives or the socket is closed, in which case a SocketException
        // goes up to the loop in startListening.
        socket.receive(packet);

        // Trims the copy to the bytes actually received so that later indexing by length points at
        // the real last byte.
        buffer = Arrays.copyOf(packet.getData(), packet.getLength());
        // An empty datagram has no checksum byte to read; returning here leaves the socket open
        // for the next pass.
        if (buffer.length == 0) {
            return;
        }

        String broadcastResponse = HexUtils.bytesToHex(buffer);

        if (ThirdPartyIntegrationAPI.getLogger().isDebugEnabled()) {
            ThirdPartyIntegrationAPI.getLogger().debug("UDP 3rd Party Request String : " + broadcastResponse);
        }

        // The 0xFF mask turns the signed byte into 0..255 before formatting; a last byte of -1 is
        // formatted as 255, not as a negative number.
        String responseLRC = HexUtils.byteToHex(buffer[buffer.length - 1] & 0xFF);
        // For a 6-byte datagram, bytes 0 to 4 are checksummed and compared with byte 5; the
        // comparison ignores case because the two hex strings may differ only in letter case.
        String lrc = HexUtils.checksumHex(Arrays.copyOfRange(buffer, 0, buffer.length - 1));

        if (responseLRC.equalsIgnoreCase(lrc)) {

            // Update sender ip and port
            senderIP = packet.getAddress().getHostAddress();
            // Recorded only for frames that passed the checksum, so a corrupt datagram does not
            // change where replies go.
            senderPort = packet.getPort();

            // Wraps from index 1 so byte 0 is skipped; this single outer TLV carries the field
            // list in its value.
            Tlv bundle = Tlv.parse(ByteBuffer.wrap(buffer, 1, buffer.length - 1));
            UDPThirdPartyVO UDPThirdPartyVO = new UDPThirdPartyVO();
            UDPThirdPartyVO.setSenderIP(senderIP);
            UDPThirdPartyVO.setSenderPort(senderPort);

            // Inner TLVs are the individual fields; every lookup below searches this list by a
            // one-byte tag.
            List<Tlv> tlvs = Tlv.parseAll(bundle.getValue());
            Tlv tagAsTlv;

            // Each field follows the same pattern: find by tag, and if present turn its value
            // bytes into hex and then into text. Absent tags leave that field of the value object
            // unset, so receivers must allow nulls.
            tagAsTlv = Tlv.find(tlvs, new NotificationFragment(HexUtils.hexToBytes("21")));
            if (tagAsTlv != null) {
                UDPThirdPartyVO.setActionCode(HexUtils.hexToText(HexUtils.bytesToHex(tagAsTlv.getValue())));
            }

            tagAsTlv = Tlv.find(tlvs, new NotificationFragment(HexUtils.hexToBytes("01")));
            if (tagAsTlv != null) {
                UDPThirdPartyVO.setReferenceNo(HexUtils.hexToText(HexUtils.bytesToHex(tagAsTlv.getValue())));
            }

            tagAsTlv = Tlv.find(tlvs, new NotificationFragment(HexUtils.hexToBytes("02")));
            if (tagAsTlv != null) {
                UDPThirdPartyVO.setDeveloperID(HexUtils.hexToText(HexUtils.bytesToHex(tagAsTlv.getValue())));
            }

            tagAsTlv = Tlv.find(tlvs, new NotificationFragment(HexUtils.hexToBytes("03")));
            if (tagAsTlv != null) {
                UDPThirdPartyVO.setAmount(HexUtils.hexToText(HexUtils.bytesToHex(tagAsTlv.getValue())));
            }

            tagAsTlv = Tlv.find(tlvs, new NotificationFragment(HexUtils.hexToBytes("04")));
            if (tagAsTlv != null) {
                UDPThirdPartyVO.setDescription(HexUtils.hexToText(HexUtils.bytesToHex(tagAsTlv.getValue())));
            }

            tagAsTlv = Tlv.find(tlvs, new NotificationFragment(HexUtils.hexToBytes("05")));
            if (tagAsTlv != null) {
                UDPThirdPartyVO.setVoidRefID(HexUtils.hexToText(HexUtils.bytesToHex(tagAsTlv.getValue())));
            }

            tagAsTlv = Tlv.find(tlvs, new NotificationFragment(HexUtils.hexToBytes("23")));
            if (tagAsTlv != null) {
                UDPThirdPartyVO.setPaymentType(HexUtils.hexToText(HexUtils.bytesToHex(tagAsTlv.getValue())));
            }

            tagAsTlv = Tlv.find(tlvs, new NotificationFragment(HexUtils.hexToBytes("25")));
            if (tagAsTlv != null) {
                UDPThirdPartyVO.setProductType(HexUtils.hexToText(HexUtils.bytesToHex(tagAsTlv.getValue())));
            }

            tagAsTlv = Tlv.find(tlvs, new NotificationFragment(HexUtils.hexToBytes("45")));
            if (tagAsTlv != null) {
                UDPThirdPartyVO.setBinList(HexUtils.hexToText(HexUtils.bytesToHex(tagAsTlv.getValue())));
            }

            tagAsTlv = Tlv.find(tlvs, new NotificationFragment(HexUtils.hexToBytes("1A")));
            if (tagAsTlv != null) {
                UDPThirdPartyVO.setCouponCode(HexUtils.hexToText(HexUtils.bytesToHex(tagAsTlv.getValue())));
            }

            tagAsTlv = Tlv.find(tlvs, new NotificationFragment(HexUtils.hexToBytes("37")));
            if (tagAsTlv != null) {
                UDPThirdPartyVO.setNetworkSelection(HexUtils.hexToText(HexUtils.bytesToHex(tagAsTlv.getValue())));
            }

            tagAsTlv = Tlv.find(tlvs, new NotificationFragment(HexUtils.hexToBytes("31")));
            if (tagAsTlv != null) {
                UDPThirdPartyVO.setPrivateField(HexUtils.hexToText(HexUtils.bytesToHex(tagAsTlv.getValue())));
            }

            tagAsTlv = Tlv.find(tlvs, new NotificationFragment(HexUtils.hexToBytes("49")));
            if (tagAsTlv != null) {
                UDPThirdPartyVO.setOriginalTransactionID(HexUtils.hexToText(HexUtils.bytesToHex(tagAsTlv.getValue())));
            }

            tagAsTlv = Tlv.find(tlvs, new NotificationFragment(HexUtils.hexToBytes("50")));
            if (tagAsTlv != null) {
                UDPThirdPartyVO.setvATAmount(HexUtils.hexToText(HexUtils.bytesToHex(tagAsTlv.getValue())));
            }

            tagAsTlv = Tlv.find(tlvs, new NotificationFragment(HexUtils.hexToBytes("51")));
            if (tagAsTlv != null) {
                UDPThirdPartyVO.setTaxAllowanceAmount(HexUtils.hexToText(HexUtils.bytesToHex(tagAsTlv.getValue())));
            }

            tagAsTlv = Tlv.find(tlvs, new NotificationFragment(HexUtils.hexToBytes("52")));
            if (tagAsTlv != null) {
                UDPThirdPartyVO.setMerchantUniqueValue(HexUtils.hexToText(HexUtils.bytesToHex(tagAsTlv.getValue())));
            }

            tagAsTlv = Tlv.find(tlvs, new NotificationFragment(HexUtils.hexToBytes("53")));
            if (tagAsTlv != null) {
                UDPThirdPartyVO.setCampaignType(HexUtils.hexToText(HexUtils.bytesToHex(tagAsTlv.getValue())));
            }

            tagAsTlv = Tlv.find(tlvs, new NotificationFragment(HexUtils.hexToBytes("54")));
            if (tagAsTlv != null) {
                UDPThirdPartyVO.setMerchantTaxID(HexUtils.hexToText(HexUtils.bytesToHex(tagAsTlv.getValue())));
            }

            tagAsTlv = Tlv.find(tlvs, new NotificationFragment(HexUtils.hexToBytes("0F")));
            if (tagAsTlv != null) {
                UDPThirdPartyVO.setQrType(HexUtils.hexToText(HexUtils.bytesToHex(tagAsTlv.getValue())));
            }

            tagAsTlv = Tlv.find(tlvs, new NotificationFragment(HexUtils.hexToBytes("3C")));
            if (tagAsTlv != null) {
                UDPThirdPartyVO.setTransactionID(HexUtils.hexToText(HexUtils.bytesToHex(tagAsTlv.getValue())));
            }

            tagAsTlv = Tlv.find(tlvs, new NotificationFragment(HexUtils.hexToBytes("27")));
            if (tagAsTlv != null) {
                UDPThirdPartyVO.setPhoneNumber(HexUtils.hexToText(HexUtils.bytesToHex(tagAsTlv.getValue())));
            }

            tagAsTlv = Tlv.find(tlvs, new NotificationFragment(HexUtils.hexToBytes("28")));
            if (tagAsTlv != null) {
                UDPThirdPartyVO.setEmail(HexUtils.hexToText(HexUtils.bytesToHex(tagAsTlv.getValue())));
            }

            tagAsTlv = Tlv.find(tlvs, new NotificationFragment(HexUtils.hexToBytes("46")));
            if (tagAsTlv != null) {
                UDPThirdPartyVO.setEReceiptRequestID(HexUtils.hexToText(HexUtils.bytesToHex(tagAsTlv.getValue())));
            }

            tagAsTlv = Tlv.find(tlvs, new NotificationFragment(HexUtils.hexToBytes("06")));
            if (tagAsTlv != null) {
                UDPThirdPartyVO.setApprovalCode(HexUtils.hexToText(HexUtils.bytesToHex(tagAsTlv.getValue())));
            }
            // Tag 17 also appears in the reply builder, so a value received here can be carried
            // back under the same tag.
            tagAsTlv = Tlv.find(tlvs, new NotificationFragment(HexUtils.hexToBytes("17")));
            if (tagAsTlv != null) {
                UDPThirdPartyVO.setRRefNo(HexUtils.hexToText(HexUtils.bytesToHex(tagAsTlv.getValue())));
            }

            tagAsTlv = Tlv.find(tlvs, new NotificationFragment(HexUtils.hexToBytes("55")));
            if (tagAsTlv != null) {
                UDPThirdPartyVO.setEncryptedPan(HexUtils.hexToText(HexUtils.bytesToHex(tagAsTlv.getValue())));
            }

            tagAsTlv = Tlv.find(tlvs, new NotificationFragment(HexUtils.hexToBytes("56")));
            if (tagAsTlv != null) {
                UDPThirdPartyVO.setExpiryDate(HexUtils.hexToText(HexUtils.bytesToHex(tagAsTlv.getValue())));
            }

            tagAsTlv = Tlv.find(tlvs, new NotificationFragment(HexUtils.hexToBytes("57")));
            if (tagAsTlv != null) {
                UDPThirdPartyVO.setBalanceAmount(HexUtils.hexToText(HexUtils.bytesToHex(tagAsTlv.getValue())));
            }

            tagAsTlv = Tlv.find(tlvs, new NotificationFragment(HexUtils.hexToBytes("2A")));
            if (tagAsTlv != null) {
                UDPThirdPartyVO.setTotalTransactionAmount(HexUtils.hexToText(HexUtils.bytesToHex(tagAsTlv.getValue())));
            }

            tagAsTlv = Tlv.find(tlvs, new NotificationFragment(HexUtils.hexToBytes("2B")));
            if (tagAsTlv != null) {
                UDPThirdPartyVO.setTotalTransactionCount(HexUtils.hexToText(HexUtils.bytesToHex(tagAsTlv.getValue())));
            }

            // Sent from the listener thread with a fixed status string; the value object travels
            // as the Serializable extra.
            fireBroadcastMessage("UDPPacketReceived", UDPThirdPartyVO);
        } else {
            if (ThirdPartyIntegrationAPI.getLogger().isDebugEnabled()) {
                ThirdPartyIntegrationAPI.getLogger().debug("UDP 3rd Party Request String : Wrong CRC!!!");
            }
        }
        // Closing here means the next loop pass binds a fresh socket on the same port.
        socket.close();
    }

    /**
     * Builds the reply as one hex string by appending each non-null field under its tag in the
     * fixed order below, converts it to bytes, wraps it in an outer TLV, appends a checksum and
     * sends it. Only creating the socket can throw out of this method; failures in address lookup
     * or send are caught.
     */
    public static void responseUDPThirdPartyIntegration(UDPThirdPartyVO UDPThirdPartyVO) throws SocketException {
        String message = "";

        // Plain assignment starts the message; every later field appends. The wire order of fields
        // is the order of these lines, and tags shared with the request, such as 21, 01 and 05,
        // reuse the request's codes.
        message = (UDPThirdPartyVO.getActionCode() != null) ? encodeField("21", UDPThirdPartyVO.getActionCode().length(), UDPThirdPartyVO.getActionCode()) : emptyString();
        message += (UDPThirdPartyVO.getResponseCode() != null) ? encodeField("22", UDPThirdPartyVO.getResponseCode().length(), UDPThirdPartyVO.getResponseCode()) : emptyString();

        message += (UDPThirdPartyVO.getReferenceNo() != null) ? encodeField("01", UDPThirdPartyVO.getReferenceNo().length(), UDPThirdPartyVO.getReferenceNo()) : emptyString();
        message += (UDPThirdPartyVO.getVoidRefID() != null) ? encodeField("05", UDPThirdPartyVO.getVoidRefID().length(), UDPThirdPartyVO.getVoidRefID()) : emptyString();
        message += (UDPThirdPartyVO.getTransactionID() != null) ? encodeField("3C", UDPThirdPartyVO.getTransactionID().length(), UDPThirdPartyVO.getTransactionID()) : emptyString();
        message += (UDPThirdPartyVO.getEReceiptRequestID() != null) ? encodeField("46", UDPThirdPartyVO.getEReceiptRequestID().length(), UDPThirdPartyVO.getEReceiptRequestID()) : emptyString();
        message += (UDPThirdPartyVO.getApprovalCode() != null) ? encodeField("06", UDPThirdPartyVO.getApprovalCode().length(), UDPThirdPartyVO.getApprovalCode()) : emptyString();
        message += (UDPThirdPartyVO.getCardType() != null) ? encodeField("07", UDPThirdPartyVO.getCardType().length(), UDPThirdPartyVO.getCardType()) : emptyString();
        message += (UDPThirdPartyVO.getApplicationLabel() != null) ? encodeField("08", UDPThirdPartyVO.getApplicationLabel().length(), UDPThirdPartyVO.getApplicationLabel()) : emptyString();
        message += (UDPThirdPartyVO.getCardNo() != null) ? encodeField("09", UDPThirdPartyVO.getCardNo().length(), UDPThirdPartyVO.getCardNo()) : emptyString();
        message += (UDPThirdPartyVO.getCardHolderName() != null) ? encodeField("0A", UDPThirdPartyVO.getCardHolderName().length(), UDPThirdPartyVO.getCardHolderName()) : emptyString();
        message += (UDPThirdPartyVO.getTraceNo() != null) ? encodeField("0B", UDPThirdPartyVO.getTraceNo().length(), UDPThirdPartyVO.getTraceNo()) : emptyString();
        message += (UDPThirdPartyVO.getTransactionCert() != null) ? encodeField("0C", UDPThirdPartyVO.getTransactionCert().length(), UDPThirdPartyVO.getTransactionCert()) : emptyString();
        message += (UDPThirdPartyVO.getAid() != null) ? encodeField("0D", UDPThirdPartyVO.getAid().length(), UDPThirdPartyVO.getAid()) : emptyString();
        message += (UDPThirdPartyVO.getCvmType() != null) ? encodeField("0E", UDPThirdPartyVO.getCvmType().length(), UDPThirdPartyVO.getCvmType()) : emptyString();
        message += (UDPThirdPartyVO.getTransactionDate() != null) ? encodeField("11", UDPThirdPartyVO.getTransactionDate().length(), UDPThirdPartyVO.getTransactionDate()) : emptyString();
        message += (UDPThirdPartyVO.getTransactionTime() != null) ? encodeField("12", UDPThirdPartyVO.getTransactionTime().length(), UDPThirdPartyVO.getTransactionTime()) : emptyString();
        message += (UDPThirdPartyVO.getTID() != null) ? encodeField("13", UDPThirdPartyVO.getTID().length(), UDPThirdPartyVO.getTID()) : emptyString();
        message += (UDPThirdPartyVO.getMID() != null) ? encodeField("14", UDPThirdPartyVO.getMID().length(), UDPThirdPartyVO.getMID()) : emptyString();
        message += (UDPThirdPartyVO.getBatchNo() != null) ? encodeField("15", UDPThirdPartyVO.getBatchNo().length(), UDPThirdPartyVO.getBatchNo()) : emptyString();
        message += (UDPThirdPartyVO.getInvoiceNo() != null) ? encodeField("16", UDPThirdPartyVO.getInvoiceNo().length(), UDPThirdPartyVO.getInvoiceNo()) : emptyString();
        message += (UDPThirdPartyVO.getRRefNo() != null) ? encodeField("17", UDPThirdPartyVO.getRRefNo().length(), UDPThirdPartyVO.getRRefNo()) : emptyString();
        message += (UDPThirdPartyVO.getTsi() != null) ? encodeField("18", UDPThirdPartyVO.getTsi().length(), UDPThirdPartyVO.getTsi()) : emptyString();
        message += (UDPThirdPartyVO.getTvr() != null) ? encodeField("19", UDPThirdPartyVO.getTvr().length(), UDPThirdPartyVO.getTvr()) : emptyString();
        message += (UDPThirdPartyVO.getEntType() != null) ? encodeField("20", UDPThirdPartyVO.getEntType().length(), UDPThirdPartyVO.getEntType()) : emptyString();
        message += (UDPThirdPartyVO.getAmountAuthorized() != null) ? encodeField("26", UDPThirdPartyVO.getAmountAuthorized().length(), UDPThirdPartyVO.getAmountAuthorized()) : emptyString();
        message += (UDPThirdPartyVO.getTotalTransactionAmount() != null) ? encodeField("2A", UDPThirdPartyVO.getTotalTransactionAmount().length(), UDPThirdPartyVO.getTotalTransactionAmount()) : emptyString();
        message += (UDPThirdPartyVO.getTotalTransactionCount() != null) ? encodeField("2B", UDPThirdPartyVO.getTotalTransactionCount().length(), UDPThirdPartyVO.getTotalTransactionCount()) : emptyString();
        message += (UDPThirdPartyVO.getSalesTransactionCount() != null) ? encodeField("3D", UDPThirdPartyVO.getSalesTransactionCount().length(), UDPThirdPartyVO.getSalesTransactionCount()) : emptyString();
        message += (UDPThirdPartyVO.getSalesTransactionAmount() != null) ? encodeField("3E", UDPThirdPartyVO.getSalesTransactionAmount().length(), UDPThirdPartyVO.getSalesTransactionAmount()) : emptyString();
        message += (UDPThirdPartyVO.getRefundTransactionCount() != null) ? encodeField("40", UDPThirdPartyVO.getRefundTransactionCount().length(), UDPThirdPartyVO.getRefundTransactionCount()) : emptyString();
        message += (UDPThirdPartyVO.getRefundTransactionAmount() != null) ? encodeField("41", UDPThirdPartyVO.getRefundTransactionAmount().length(), UDPThirdPartyVO.getRefundTransactionAmount()) : emptyString();

        // Private field, card entry type, transaction status and QR type follow the totals; like
        // every other field, each one is skipped when null.
        message += (UDPThirdPartyVO.getPrivateField() != null) ? encodeField("31", UDPThirdPartyVO.getPrivateField().length(), UDPThirdPartyVO.getPrivateField()) : emptyString();
        message += (UDPThirdPartyVO.getCardEntryType() != null) ? encodeField("3B", UDPThirdPartyVO.getCardEntryType().length(), UDPThirdPartyVO.getCardEntryType()) : emptyString();
        message += (UDPThirdPartyVO.getTransactionStatus() != null) ? encodeField("24", UDPThirdPartyVO.getTransactionStatus().length(), UDPThirdPartyVO.getTransactionStatus()) : emptyString();
        message += (UDPThirdPartyVO.getQrType() != null) ? encodeField("0F", UDPThirdPartyVO.getQrType().length(), UDPThirdPartyVO.getQrType()) : emptyString();

        // Encrypted PAN, expiry and balance reuse tags 55 to 57, the same ones the receive side
        // reads.
        message += (UDPThirdPartyVO.getEncryptedPan() != null) ? encodeField("55", UDPThirdPartyVO.getEncryptedPan().length(), UDPThirdPartyVO.getEncryptedPan()) : emptyString();
        message += (UDPThirdPartyVO.getExpiryDate() != null) ? encodeField("56", UDPThirdPartyVO.getExpiryDate().length(), UDPThirdPartyVO.getExpiryDate()) : emptyString();
        message += (UDPThirdPartyVO.getBalanceAmount() != null) ? encodeField("57", UDPThirdPartyVO.getBalanceAmount().length(), UDPThirdPartyVO.getBalanceAmount()) : emptyString();

        // The group of fields from tag 58 to 64 is appended last, in rising tag order.
        message += (UDPThirdPartyVO.getEccCpuDeviceID() != null) ? encodeField("58", UDPThirdPartyVO.getEccCpuDeviceID().length(), UDPThirdPartyVO.getEccCpuDeviceID()) : emptyString();
        message += (UDPThirdPartyVO.getEccPreviousCardBalance() != null) ? encodeField("59", UDPThirdPartyVO.getEccPreviousCardBalance().length(), UDPThirdPartyVO.getEccPreviousCardBalance()) : emptyString();
        message += (UDPThirdPartyVO.getEccAutoReloadAmount() != null) ? encodeField("5A", UDPThirdPartyVO.getEccAutoReloadAmount().length(), UDPThirdPartyVO.getEccAutoReloadAmount()) : emptyString();
        message += (UDPThirdPartyVO.getEccCardBalance() != null) ? encodeField("5B", UDPThirdPartyVO.getEccCardBalance().length(), UDPThirdPartyVO.getEccCardBalance()) : emptyString();
        message += (UDPThirdPartyVO.getEccCardExpiryDate() != null) ? encodeField("5C", UDPThirdPartyVO.getEccCardExpiryDate().length(), UDPThirdPartyVO.getEccCardExpiryDate()) : emptyString();

        message += (UDPThirdPartyVO.getEccBankCode() != null) ? encodeField("5D", UDPThirdPartyVO.getEccBankCode().length(), UDPThirdPartyVO.getEccBankCode()) : emptyString();
        message += (UDPThirdPartyVO.getEccAreaCode() != null) ? encodeField("5E", UDPThirdPartyVO.getEccAreaCode().length(), UDPThirdPartyVO.getEccAreaCode()) : emptyString();
        message += (UDPThirdPartyVO.getEccTotalAutoReloadAmount() != null) ? encodeField("60", UDPThirdPartyVO.getEccTotalAutoReloadAmount().length(), UDPThirdPartyVO.getEccTotalAutoReloadAmount()) : emptyString();
        message += (UDPThirdPartyVO.getEccTotalAutoReloadTrxCount() != null) ? encodeField("61", UDPThirdPartyVO.getEccTotalAutoReloadTrxCount().length(), UDPThirdPartyVO.getEccTotalAutoReloadTrxCount()) : emptyString();
        message += (UDPThirdPartyVO.getEccSettlementStatus() != null) ? encodeField("62", UDPThirdPartyVO.getEccSettlementStatus().length(), UDPThirdPartyVO.getEccSettlementStatus()) : emptyString();
        message += (UDPThirdPartyVO.getEccTotalNetAmount() != null) ? encodeField("63", UDPThirdPartyVO.getEccTotalNetAmount().length(), UDPThirdPartyVO.getEccTotalNetAmount()) : emptyString();
        message += (UDPThirdPartyVO.getEccMerchantCode() != null) ? encodeField("64", UDPThirdPartyVO.getEccMerchantCode().length(), UDPThirdPartyVO.getEccMerchantCode()) : emptyString();

        ByteArrayOutputStream bitmap = new ByteArrayOutputStream();
        // The concatenated hex string becomes the inner value bytes; each field already carries
        // its own tag and length.
        byte[] data = HexUtils.hexToBytes(message.trim());
        // The whole field list sits in a single outer TLV with the two-byte tag 0x3E55. Unlike the
        // request, no leading byte comes before it.
        final Tlv toSend = Tlv.create(new NotificationFragment(0x3E55), data);
        // OutputStream.write(byte[]) declares IOException, which is why this block needs a catch.
        try {
            bitmap.write(toSend.getEncoded());
            // The checksum covers only what has been written so far, the encoded outer TLV. If
            // that TLV is N bytes, the datagram is N+1 bytes with the checksum last, the layout
            // the receive side checks.
            final byte[] lrc = {HexUtils.checksum(bitmap.toByteArray())};
            bitmap.write(lrc);
        } catch (IOException e) {
        }

        if (ThirdPartyIntegrationAPI.getLogger().isDebugEnabled()) {
            ThirdPartyIntegrationAPI.getLogger().debug("UDP 3rd Party Response : " + HexUtils.bytesToHex(bitmap.toByteArray()));
        }

        // The same bytes that were logged are sent, so the debug line shows exactly what goes on
        // the wire.
        byte[] buf = bitmap.toByteArray();
        // An unbound socket gets an ephemeral local port, so replies do not come from the
        // listening port.
        DatagramSocket udpSocket = new DatagramSocket();
        InetAddress IPAddress;
        try {
            // Destination is taken from the value object rather than the static fields, so the
            // caller must carry the sender IP and port over from the received object.
            IPAddress = InetAddress.getByName(UDPThirdPartyVO.getSenderIP());
            DatagramPacket packet = new DatagramPacket(buf, buf.length, IPAddress, UDPThirdPartyVO.getSenderPort());
            udpSocket.send(packet);

        } catch (IOException e) {

        } finally {
            // Closed in finally so the socket is released whether or not the send succeeded.
            udpSocket.close();
        }
    }


    /**
     * The single Intent is reused, so each call replaces the previous status and data extras under
     * the same keys before the broadcast is sent.
     */
    public final void fireBroadcastMessage(String status, Serializable data) {
        intent.putExtra("status", status);
        intent.putExtra("data", data);
        sendBroadcast(intent);
    }

    /**
     * Scans from the end for the last nonzero byte and keeps everything up to it. For {1, 2, 0, 0}
     * the scan stops at index 1 and returns {1, 2}; an all-zero or empty array leaves the index at
     * -1, giving an empty array.
     */
    public final byte[] trimTrailingZeros(byte[] buffer) {
        int trailingIndex = -1;
        for (int i = buffer.length - 1; i >= 0; i--) {
            if (buffer[i] != 0) {
                trailingIndex = i;
                break;
            }
        }
        byte[] newArray = Arrays.copyOf(buffer, trailingIndex + 1);
        return newArray;
    }
}
