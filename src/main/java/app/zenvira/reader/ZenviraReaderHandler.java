/*
 * Builds framed commands for a card reader, sends them over Bluetooth or USB, and parses the
 * framed replies, keeping one shared session per process through a lazily created singleton. Most
 * senders write a sub-command byte and its parameters into a payload, wrap it with
 * ReaderCommand.create and pass it to send. send signs the command with an HMAC, then dispatch
 * transmits it, picks out the first reply frame, checks it, and stores the type code, response and
 * payload on the same command object. Signing needs a session: a caller first gets the ephemeral
 * P-256 public key, supplies a 32-byte signature for it through setKeypairSignature, then calls
 * performEccExchange, which runs ECDH and HKDF to set both HMAC keys and the ready flag. Only
 * performEccExchange and readDeviceConfig skip signing, so they are the two calls that work before
 * a session exists.
 */
package app.zenvira.reader;

import cardreader.BaseDeviceManager;
import cardreader.ReaderConfig;

import app.reader.CardReaderBase;
import app.reader.MobileReaderEngine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.interfaces.ECPrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.codec.ByteArrays;

import lanvario.emv.config.NotificationFragment;
import lanvario.emv.config.Tlv;

import bluetooth.reader.BluetoothReader;
import bluetooth.reader.DeviceInfo;
import bluetooth.reader.EcCrypto;
import bluetooth.reader.ReaderCommand;
import bluetooth.reader.TlvUtil;
import bluetooth.reader.UsbHandlerManager;

import app.util.hex.HexUtils;

import model.EncodeRequest;

import payment.ConfigurationMode;
import payment.PinKeyType;
import payment.ReaderIOType;

import elnozo.SCRPAdapter;

/**
 * The ready flag that signCommand, verifyHmac and performEccExchange read and write is not
 * declared here and comes from CardReaderBase.
 */
public class ZenviraReaderHandler extends CardReaderBase implements SCRPAdapter {
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    public static volatile ZenviraReaderHandler instance;

    /**
     * Set true by dispatch whenever a reply frame carries type code 0x20. It is cleared only at
     * the start of performEccExchange, so once set it stays set across later commands until the
     * next exchange.
     */
    public boolean errorFlag = false;


    /**
     * Checks once without the lock for the common case, then again inside the class lock, so two
     * threads racing on first use still create only one handler.
     */
    public static ZenviraReaderHandler getInstance() {
        if (instance == null) {
            synchronized (ZenviraReaderHandler.class) {
                if (instance == null) {
                    instance = new ZenviraReaderHandler();
                }
            }
        }
        return instance;
    }

    /**
     * The current key pair's public point as 64 bytes, X followed by Y, kept so
     * getEphemeralPublicKey returns the same bytes until a signature is supplied.
     */
    public byte[] ephemeralPublicKey = null;
    /**
     * Always exactly 32 bytes when set, because setKeypairSignature enforces it; sent after the
     * public point in the exchange payload.
     */
    public byte[] keypairSignature = null;


    ////// ECC related
    public byte[] hostHmacKey = null;
    /**
     * hostHmacKey above verifies replies in verifyHmac, while selfHmacKey signs outgoing commands
     * in signCommand; both are 32 bytes derived in performEccExchange and stay null until then.
     */
    public byte[] selfHmacKey = null;

    /**
     * The payload is sub-command 2 followed by the index. ByteArrayOutputStream.write keeps only
     * the low eight bits, so an index of 300 goes out as 0x2C.
     */
    public ReaderCommand sendIndexCommand(int i) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(2);
        os.write(i);
        ReaderCommand cmd = ReaderCommand.create((byte) 51).setData(os.toByteArray());
        send(cmd);
        return cmd;
    }

    /**
     * Two-byte payload under class 33: 04, then 01 for true or 00 for false.
     */
    public ReaderCommand sendBooleanCommand(boolean value) {
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.put((byte) 4);
        bb.put((byte) (value ? 1 : 0));
        ReaderCommand cmd = ReaderCommand.create((byte) 33).setData(bb.array());
        send(cmd);
        return cmd;
    }

    /**
     * Sends the one-byte payload 03 under class 34. sendCommandTwo and sendCommandFour differ only
     * in that byte, and sendRawData uses 01 followed by the caller's bytes.
     */
    public ReaderCommand sendCommandThree() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(3);
        ReaderCommand cmd = ReaderCommand.create((byte) 34).setData(os.toByteArray());
        send(cmd);
        return cmd;
    }

    public ReaderCommand sendCommandTwo() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(2);
        ReaderCommand cmd = ReaderCommand.create((byte) 34).setData(os.toByteArray());
        send(cmd);
        return cmd;
    }

    /**
     * The catch handles only IOException, so a null array throws NullPointerException from the
     * stream instead of being logged.
     */
    public ReaderCommand sendRawData(byte[] os) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(1);
        try {
            bos.write(os);
        } catch (IOException e) {
            BaseDeviceManager.getFactory().getLogger().error("%s: %s", "ZenviraReaderHandler", e.getMessage(), e);
        }
        ReaderCommand cmd = ReaderCommand.create((byte) 34).setData(bos.toByteArray());
        send(cmd);
        return cmd;
    }

    public ReaderCommand sendCommandFour() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(4);
        ReaderCommand cmd = ReaderCommand.create((byte) 34).setData(os.toByteArray());
        send(cmd);
        return cmd;
    }

    /**
     * Encodes the values as TLVs tagged 22 to 26 in the order p, rn_1, rn, sp, sp_1, puts
     * sub-command 5 in front, and sends with a 10000 timeout. Any exception from encoding, or from
     * signing inside send, is logged and becomes a null return, so callers must check for null
     * before reading the reply.
     */
    public ReaderCommand sendSecureSetup(boolean paymentInitiator,
                                         byte[] sp,
                                         byte[] sp_1,
                                         byte[] p,
                                         byte[] rn_1,
                                         byte[] rn) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            List<Tlv> datas = new ArrayList<>();
            datas.add(
                    Tlv.create(new NotificationFragment(22), p)
            );
            datas.add(
                    Tlv.create(new NotificationFragment(23), rn_1)
            );
            datas.add(
                    Tlv.create(new NotificationFragment(24), rn)
            );
            datas.add(
                    Tlv.create(new NotificationFragment(25), sp)
            );
            datas.add(
                    Tlv.create(new NotificationFragment(26), sp_1)
            );
            os.write(5);
            os.write(Tlv.encodeList(datas));
            ReaderCommand cmd = ReaderCommand
                    .create((byte) 33)
                    .setData(os.toByteArray())
                    .setTimeout(10000);
            send(cmd);
            return cmd;
        } catch (Exception e) {
            BaseDeviceManager.getFactory().getLogger().error("%s: %s", "ZenviraReaderHandler", e.getMessage(), e);
        }
        return null;
    }

    /**
     * Uses the same framing as sendSecureSetup, with sub-command 19 and three TLVs. key_1 is
     * tagged 23 and key_2 is tagged 22, so the tags appear on the wire in the order 23, 22, 24.
     */
    public ReaderCommand sendKeyExchange(byte[] key_1, byte[] key_2, byte[] key_3) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            List<Tlv> datas = new ArrayList<>();
            datas.add(
                    Tlv.create(new NotificationFragment(23), key_1)
            );
            datas.add(
                    Tlv.create(new NotificationFragment(22), key_2)
            );
            datas.add(
                    Tlv.create(new NotificationFragment(24), key_3)
            );
            os.write(19);
            os.write(Tlv.encodeList(datas));
            ReaderCommand cmd = ReaderCommand
                    .create((byte) 33)
                    .setData(os.toByteArray())
                    .setTimeout(10000);
            send(cmd);
            return cmd;
        } catch (Exception e) {
            BaseDeviceManager.getFactory().getLogger().error("%s: %s", "ZenviraReaderHandler", e.getMessage(), e);
        }
        return null;
    }

    /**
     * Sends sub-command 20 followed by the raw bytes. The empty catch turns an IOException into a
     * null return instead of a sent command.
     */
    public ReaderCommand sendData(byte[] data) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            os.write(20);
            os.write(data);
            ReaderCommand cmd = ReaderCommand.create((byte) 33).setData(os.toByteArray());
            send(cmd);
            return cmd;
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Sends the single byte 18 under class 33; sendCommandOne does the same with byte 1.
     */
    public ReaderCommand sendCommandEighteen() {
        ReaderCommand cmd = ReaderCommand
                .create((byte) 33)
                .setSingleData((byte) 18);
        send(cmd);
        return cmd;
    }

    /**
     * Wraps value in one TLV tagged 17, after sub-command 2. If TLV encoding throws, the error is
     * logged and the command still goes out carrying only the sub-command byte.
     * sendEncryptedDataThree is identical apart from sub-command 3.
     */
    public ReaderCommand sendEncryptedDataTwo(byte[] value) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(2);
        try {
            os.write(Tlv.create(new NotificationFragment(17), value).getEncoded());
        } catch (Exception e) {
            BaseDeviceManager.getFactory().getLogger().error("%s: %s", "ZenviraReaderHandler", e.getMessage(), e);
        }
        ReaderCommand cmd = ReaderCommand.create((byte) 33).setData(os.toByteArray());
        send(cmd);
        return cmd;
    }

    public ReaderCommand sendEncryptedDataThree(byte[] value) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(3);
        try {
            os.write(Tlv.create(new NotificationFragment(17), value).getEncoded());
        } catch (Exception e) {
            BaseDeviceManager.getFactory().getLogger().error("%s: %s", "ZenviraReaderHandler", e.getMessage(), e);
        }
        ReaderCommand cmd = ReaderCommand.create((byte) 33).setData(os.toByteArray());
        send(cmd);
        return cmd;
    }

    /**
     * Uses a fixed eight-byte layout: 17, the flag, three zero bytes, minPin, a zero byte, maxPin.
     * For showMMsi true, minPin 4 and maxPin 12 the payload is 11 01 00 00 00 04 00 0C in hex.
     * Each PIN length keeps only its low byte.
     */
    public ReaderCommand sendConfiguration(boolean showMMsi, int minPin, int maxPin) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(17);
        os.write(showMMsi ? 1 : 0);
        os.write(0);
        os.write(0);
        os.write(0);
        os.write(minPin);
        os.write(0);
        os.write(maxPin);
        ReaderCommand cmd = ReaderCommand.create((byte) 33).setData(os.toByteArray());
        send(cmd);
        return cmd;
    }

    public ReaderCommand sendCommandOne() {
        ReaderCommand cmd = ReaderCommand
                .create((byte) 33)
                .setSingleData((byte) 1);
        send(cmd);
        return cmd;
    }

    /**
     * Requires an established session and throws IllegalStateException otherwise. Grows the
     * payload by 32 zero bytes, serializes the command, and computes HMAC-SHA256 with selfHmacKey
     * over everything except the last 33 bytes of that serialization, which are the placeholder
     * bytes and the trailer after them. The MAC is then put into the last 32 bytes of the buffer
     * whose backing array was passed to setData.
     */
    public final ReaderCommand signCommand(ReaderCommand cmd) {
        if (!ready) {
            throw new IllegalStateException("sign command when not ready. 7058");
        }

        ByteBuffer bb = ByteBuffer.allocate(cmd.getData().length + 32);
        bb.put(cmd.getData());
        // The 32 trailing bytes are still zero at this point, so toBytes serializes placeholders;
        // that is why the MAC range below leaves them out.
        cmd.setData(bb.array());
        byte[] cmdb = cmd.toBytes();

        // The logged hex drops the same 33 bytes, so it shows exactly what the MAC covers.
        if (BaseDeviceManager.getFactory().getLogger().isVerboseEnabled()) {
            BaseDeviceManager.getFactory().getLogger().verbose("%s: %s", "ZenviraReaderHandler",
                    String.format("[sign] command : %s", HexUtils.bytesToHex(Arrays.copyOf(cmdb, cmdb.length-1-32))));
        }

        // the HMAC over the command (without trailer) fills the 32 bytes reserved above
        byte[] hmac = EcCrypto.hmacSha256Range(selfHmacKey,
                cmdb, 0, cmdb.length - 1 - 32);
        // The buffer position was left right after the original payload by the first put, so the
        // MAC lands in the 32 reserved bytes of the array handed to setData.
        bb.put(hmac);

        return cmd;
    }

    public KeyPair keyPair = null;

    /**
     * Rejects null and any length other than 32, so performEccExchange can copy the signature into
     * its fixed 97-byte buffer without overflowing it.
     */
    public void setKeypairSignature(byte[] signature) {
        if (signature == null || signature.length != 32) {
            throw new IllegalArgumentException("invalid keypair Signature");
        }
        this.keypairSignature = signature;
    }

    /**
     * Sub-command 7, then c in little-endian order: c = 0x01020304 is sent as 07 04 03 02 01.
     */
    public ReaderCommand sendCounter(int c) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(7);
        os.write(c & 0xFF);
        os.write((c >> 8) & 0xFF);
        os.write((c >> 16) & 0xFF);
        os.write((c >> 24) & 0xFF);

        ReaderCommand cmd = ReaderCommand.create((byte) 54).setData(os.toByteArray());
        send(cmd);
        return cmd;
    }

    ////// ECC related
    public boolean performEccExchange() {
        // Needs a key pair and a 32-byte signature. Without them the IllegalStateException is
        // caught below and the method returns the current value of ready. The exchange command
        // goes through dispatch unsigned, because signing needs the keys this exchange produces.
        try {
            errorFlag = false;
            if (keyPair == null || keypairSignature == null || keypairSignature.length != 32) {
                throw new IllegalStateException("not yet generate ecc key pair");
            }

            //generate data
            EcCrypto.EcPoint point = EcCrypto.EcPoint.fromPublicKey(keyPair.getPublic());
            // Holds 97 bytes: sub-command 0x6A, the 32-byte X and 32-byte Y coordinates matching
            // the P-256 point from generateEphemeralKey, and the 32-byte signature.
            ByteBuffer bb = ByteBuffer.allocate(97);
            bb.put((byte) 0x6A);
            bb.put(point.x);
            bb.put(point.y);
            // for we have checked keypairSignature's length above, this copy will succeed
            bb.put(keypairSignature);

            //build command
            ReaderCommand cmd = ReaderCommand.create((byte) 54).setData(bb.array()).setTimeout(10000);

            //send command
            byte[] tmp = cmd.toBytes();
            if (BaseDeviceManager.getFactory().getLogger().isDebugEnabled()) {
                BaseDeviceManager.getFactory().getLogger().debug("%s: %s", "ZenviraReaderHandler",
                        String.format("[sysExchangeEcc] tmp[%d]: %s", tmp.length, HexUtils.bytesToHex(tmp)));
            }
            // Unsigned dispatch checks only the frame checksum. Any non-zero type code ends the
            // exchange with false, including the -1 that dispatch sets on a transport or checksum
            // failure.
            dispatch(cmd, false);
            if (cmd.getTypeCode() != 0) {
                BaseDeviceManager.getFactory().getLogger().error("%s: %s", "ZenviraReaderHandler",
                        String.format("status == %d", cmd.getTypeCode()));
                return false;
            }

            //read result data
            ByteBuffer rb = ByteBuffer.wrap(cmd.getExtra());
            byte[] salt = new byte[16];
            byte[] pX = new byte[32];
            byte[] pY = new byte[32];
            ECPrivateKey priv = (ECPrivateKey) keyPair.getPrivate();
            rb.get(salt);
            rb.get(pX);
            rb.get(pY);

            //ecdh
            byte[] secret = EcCrypto.ecdhSecret(priv, EcCrypto.EcPoint.toPublicKey(pX, pY, priv.getParams()));

            // ready must be true before verifyResponse, because verifyHmac throws while it is
            // false. It is reset to false if verification fails.
            ready = true;

            //hkdf
            hostHmacKey = EcCrypto.deriveKeyMaterial(32, secret, salt, null);
            selfHmacKey = EcCrypto.deriveKeyMaterial(32, secret, "COTS".getBytes(), null);
            // The exchange reply itself must carry a valid MAC under the new host key, which
            // checks that the reader computed the same key.
            if (verifyResponse(cmd)) {
                BaseDeviceManager.getFactory().getLogger().info("%s: %s", "ZenviraReaderHandler", "sysExchangeEcc ready");
            } else {
                ready = false;
                BaseDeviceManager.getFactory().getLogger().info("%s: %s", "ZenviraReaderHandler", "sysExchangeEcc fail");
                return false;
            }
        } catch (Exception e) {
            BaseDeviceManager.getFactory().getLogger().error("%s: %s", "ZenviraReaderHandler", "sysExchangeEcc fail.", e);
        }

        return ready;
    }

    /**
     * Sends sub-command 20 with the low byte of c and returns the reply payload. dispatch stores a
     * payload only for a reply that passed its check and still has data after any MAC is removed;
     * otherwise the method returns whatever getExtra gives when no payload was stored.
     */
    public byte[] queryStatusByte(int c) {
        byte[] data = new byte[2];
        data[0] = 20;
        data[1] = (byte) (c & 0xFF);
        ReaderCommand cmd = ReaderCommand.create((byte) 54).setData(data);
        send(cmd);
        return cmd.getExtra();
    }

    /**
     * Sends the single byte 10 under class 54.
     */
    public ReaderCommand sendCommandTen() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(10);
        ReaderCommand cmd = ReaderCommand.create((byte) 54).setData(os.toByteArray());
        send(cmd);
        return cmd;
    }

    /**
     * The payload is sub-command 108, the OTA info bytes, the target version as four big-endian
     * bytes, then 01 or 00 for cross-client permission. For 0x00010203 the version bytes are 00 01
     * 02 03, the reverse of the byte order sendCounter uses.
     */
    public ReaderCommand sendOtaUpdate(byte[] otaInfo, int targetOTAVersionPaddedInt, boolean isAllowCrossClientUpdate) {
        byte[] versionByte = new byte[4];
        versionByte[0] = (byte) (targetOTAVersionPaddedInt >> 24 & 0xFF);
        versionByte[1] = (byte) (targetOTAVersionPaddedInt >> 16 & 0xFF);
        versionByte[2] = (byte) (targetOTAVersionPaddedInt >> 8 & 0xFF);
        versionByte[3] = (byte) (targetOTAVersionPaddedInt & 0xFF);

        BaseDeviceManager.getFactory().getLogger().info("%s: %s", "ZenviraReaderHandler",
                "targetOTAVersionPaddedInt = " + targetOTAVersionPaddedInt
                        + "  versionByte : " + HexUtils.bytesToHex(versionByte) +
                "\nisAllowCrossClientUpdate : " + (isAllowCrossClientUpdate ? "YES" : "NO"));

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(108);
        try {
            os.write(otaInfo);
            os.write(versionByte); // 4
            os.write(isAllowCrossClientUpdate ? (byte) 0x01 : (byte) 0x00);
        } catch (IOException e) {
            // ignore
        }

        ReaderCommand cmd = ReaderCommand.create((byte) 54).setData(os.toByteArray()).setTimeout(10000);
        send(cmd);
        return cmd;
    }


    /**
     * Marked compressed, so dispatch passes a timeout of 0 to the transport and the 500 set here
     * is not used.
     */
    public ReaderCommand sendDisconnect() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(12);
        ReaderCommand cmd = ReaderCommand.create((byte) 54).setData(os.toByteArray()).setCompressed(true).setTimeout(500);
        send(cmd);
        return cmd;
    }

    /**
     * Sends seven bytes: sub-command 2, the year minus 2000, the month plus one because Calendar
     * months start at zero, then the day, the 24-hour hour, the minute and the second, one byte
     * each.
     */
    public ReaderCommand sendDateTime(Calendar now) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(2);
        os.write((byte) (now.get(Calendar.YEAR) - 2000));
        os.write((byte) (now.get(Calendar.MONTH) + 1));
        os.write((byte) (now.get(Calendar.DAY_OF_MONTH)));
        os.write((byte) (now.get(Calendar.HOUR_OF_DAY)));
        os.write((byte) (now.get(Calendar.MINUTE)));
        os.write((byte) (now.get(Calendar.SECOND)));


        ReaderCommand cmd = ReaderCommand.create((byte) 54).setData(os.toByteArray());
        send(cmd);
        return cmd;
    }

    /**
     * Sub-command 16 with c in little-endian order, the same layout sendCounter uses.
     */
    public ReaderCommand sendParameterSixteen(int c) {
        byte[] data = new byte[5];
        data[0] = (byte) 16;
        data[1] = (byte) (c & 0xFF);
        data[2] = (byte) ((c >> 8) & 0xFF);
        data[3] = (byte) ((c >> 16) & 0xFF);
        data[4] = (byte) ((c >> 24) & 0xFF);
        ReaderCommand cmd = ReaderCommand.create((byte) 54).setData(data);
        send(cmd);
        return cmd;
    }

    /**
     * Sends the enum's ordinal, so reordering the ConfigurationMode constants changes the value
     * the reader receives.
     */
    public ReaderCommand sendEnumSetting(ConfigurationMode enabled) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            os.write(18);
            os.write(TlvUtil.encodeInt(enabled.ordinal()));
        } catch (IOException e) {
        }
        ReaderCommand cmd = ReaderCommand.create((byte) 54).setData(os.toByteArray());
        send(cmd);
        return cmd;
    }

    /**
     * A zero argument is replaced by 30 before encoding; any other value is sent as given.
     */
    public ReaderCommand sendSettingWithDefault(int defaultVal) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            os.write(19);
            os.write(TlvUtil.encodeInt(defaultVal == 0 ? 30 : defaultVal));
        } catch (IOException e) {
        }
        ReaderCommand cmd = ReaderCommand.create((byte) 54).setData(os.toByteArray());
        send(cmd);
        return cmd;
    }

    /**
     * Sends the single byte 37 under class 53.
     */
    public ReaderCommand sendResetCommand() {
        ReaderCommand cmd = ReaderCommand.create((byte) 53).setSingleData((byte) 37);
        send(cmd);
        return cmd;
    }

    /**
     * The layout is sub-command 8, startIndex as four little-endian bytes, one zero byte, then
     * length bytes of content starting at offset. For startIndex 256 the index bytes are 00 01 00
     * 00. A range outside content throws IndexOutOfBoundsException from the stream.
     */
    public ReaderCommand sendChunk(int startIndex, byte[] content, int offset, int length) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(8);
        os.write(startIndex & 0xFF);
        os.write((startIndex >> 8) & 0xFF);
        os.write((startIndex >> 16) & 0xFF);
        os.write((startIndex >> 24) & 0xFF);
        os.write(0);
        os.write(content, offset, length);
        ReaderCommand cmd = ReaderCommand.create((byte) 54).setData(os.toByteArray());
        send(cmd);
        return cmd;
    }

    /**
     * fileName is hex text, decoded to bytes. The layout is sub-command 45, a two-byte big-endian
     * name length, the name, the extra block (a two-byte length and the bytes) only when extra is
     * non-empty, and finally the low byte of command. With a null or empty extra there is no
     * length field, so command follows the name directly. sendNamedCommandThirtySix and
     * sendNamedCommandFiftySeven use the same layout with sub-commands 36 and 57.
     */
    public ReaderCommand sendFileCommand(String fileName, boolean isTLS12, byte[] extra, int command) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] fileBytes = HexUtils.hexToBytes(fileName);
        try {
            os.write(45);
            os.write((fileBytes.length >> 8) & 0xFF);
            os.write(fileBytes.length & 0xFF);
            os.write(fileBytes);

            if (extra != null && extra.length > 0) {
                os.write((extra.length >> 8) & 0xFF);
                os.write(extra.length & 0xFF);
                os.write(extra);
            }

            os.write(command & 0xFF);
        } catch (IOException e) {
        }

        ReaderCommand cmd = ReaderCommand.create((byte) 53).setData(os.toByteArray());
        send(cmd);
        return cmd;
    }

    /**
     * Checks the MAC on the whole stored reply frame, which dispatch sets to run from the 0x3E
     * byte through the checksum byte.
     */
    public final boolean verifyResponse(ReaderCommand cmd) {
        return verifyHmac(cmd.getResponse());
    }

    public ReaderCommand sendNamedCommandThirtySix(String fileName, byte[] extra, int command) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] fileBytes = HexUtils.hexToBytes(fileName);
        try {
            os.write(36);

            os.write((fileBytes.length >> 8) & 0xFF);
            os.write(fileBytes.length & 0xFF);
            os.write(fileBytes);
            if (extra != null && extra.length > 0) {
                os.write((extra.length >> 8) & 0xFF);
                os.write(extra.length & 0xFF);
                os.write(extra);
            }

            os.write(command & 0xFF);
        } catch (IOException e) {
        }

        ReaderCommand cmd = ReaderCommand.create((byte) 53).setData(os.toByteArray());
        send(cmd);
        return cmd;
    }

    /**
     * Throws when no session exists. The frame must be at least 38 bytes: 5 header bytes, a
     * 32-byte MAC and the final checksum byte. The MAC under hostHmacKey over bytes 0 to len-34 is
     * compared with the 32 bytes before the last byte. For a 40-byte frame, bytes 0 to 6 are
     * hashed and compared against bytes 7 to 38.
     */
    public boolean verifyHmac(byte[] source) {
        if (!ready) {
            throw new IllegalStateException("verify command when not ready. 7058");
        }

        int len = source.length;

        if (BaseDeviceManager.getFactory().getLogger().isVerboseEnabled()) {
            BaseDeviceManager.getFactory().getLogger().verbose("%s: %s", "ZenviraReaderHandler",
                    String.format("[verify] response: %s", HexUtils.bytesToHex(source)));
        }

        if (source.length < 38) {
            return false;
        }

        byte[] hmac = EcCrypto.hmacSha256Range(hostHmacKey,
                source, 0, len - 1 - 32);
        byte[] hmacRemaining = Arrays.copyOfRange(source, len - 1 - 32, len - 1);
        if (BaseDeviceManager.getFactory().getLogger().isVerboseEnabled()) {
            BaseDeviceManager.getFactory().getLogger().verbose("%s: %s", "ZenviraReaderHandler", String.format("[verify] hmacCalculated: %s", HexUtils.bytesToHex(hmac)));
            BaseDeviceManager.getFactory().getLogger().verbose("%s: %s", "ZenviraReaderHandler", String.format("[verify] hmacReceived: %s", HexUtils.bytesToHex(hmacRemaining)));
        }
        return Arrays.equals(hmac, hmacRemaining);
    }

    public ReaderCommand sendNamedCommandFiftySeven(String fileName, byte[] extra, int command) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] fileBytes = HexUtils.hexToBytes(fileName);
        try {
            os.write(57);

            os.write((fileBytes.length >> 8) & 0xFF);
            os.write(fileBytes.length & 0xFF);
            os.write(fileBytes);
            if (extra != null && extra.length > 0) {
                os.write((extra.length >> 8) & 0xFF);
                os.write(extra.length & 0xFF);
                os.write(extra);
            }

            os.write(command & 0xFF);
        } catch (IOException e) {
            //do nothing
        }

        ReaderCommand cmd = ReaderCommand.create((byte) 53).setData(os.toByteArray());
        send(cmd);
        return cmd;
    }

    /**
     * Every send goes through signing and MAC verification. It is synchronized together with
     * dispatch, so on this instance one command and its reply complete before the next starts.
     */
    public synchronized void send(ReaderCommand cmd) {
        dispatch(cmd, true);
    }

    /**
     * Picks the transport from the active reader's IO type; for any other type no data arrives and
     * the command gets type code -1. A compressed command is sent with timeout 0, and any other
     * command with its own timeout narrowed to int.
     */
    public synchronized void dispatch(ReaderCommand cmd, boolean signAndVerify) {
        if (signAndVerify)
            cmd = signCommand(cmd);

        byte[] data = null;
        if (MobileReaderEngine.getInstance3().getActiveReader().getIoType() == ReaderIOType.ReaderIOTypeBluetooth) {
            if (cmd.isCompressed()) {
                data = BluetoothReader.getInstance().sendAndReceive(cmd.toBytes(), 0);
            } else {
                data = BluetoothReader.getInstance().sendAndReceive(cmd.toBytes(), Long.valueOf(cmd.getTimeout()).intValue());
            }
        } else if (MobileReaderEngine.getInstance3().getActiveReader().getIoType() == ReaderIOType.ReaderIOTypeUsb) {
            if (cmd.isCompressed()) {
                data = UsbHandlerManager.getInstance().sendAndReceive(cmd.toBytes(), 0);
            } else {
                data = UsbHandlerManager.getInstance().sendAndReceive(cmd.toBytes(), Long.valueOf(cmd.getTimeout()).intValue());
            }
        }

        // -1 is the failure marker that callers test through getTypeCode or getType.
        if (data == null) {
            cmd.setTypeCode((byte) -1);
            return;
        }

        int length = data.length;
        boolean isCheck = false;
        int i = 0;
        // frames start with 0x3E; frames whose second byte is non-zero are skipped in 6-byte steps
        while (i < length && data[i] == (byte) 0x3E) {
            // At least six bytes must remain for a header and checksum. A shorter tail stops the
            // scan with isCheck still false, which gives -1.
            if (length < i + 6) {
                break;
            }
            if (data[i + 1] != 0) {
                i += 6;
                continue;
            }
            // A frame is 0x3E, a flag byte, the type code, the payload length big-endian in bytes
            // 3 and 4, the payload, then one checksum byte, so it spans dataLen + 6 bytes. For 3E
            // 00 00 00 02 AA BB CS, dataLen is 2, the checksum covers the first 7 bytes and the
            // payload is AA BB.
            int dataLen = (int) (data[i + 3] & 0xFF) << 8;
            dataLen |= (int) (data[i + 4] & 0xFF);
            // A declared length that runs past the received bytes rejects the frame with -1.
            if (length >= i + dataLen + 6) {
                cmd.setResponse(Arrays.copyOfRange(data, i, i + dataLen + 6));
                byte checksum = ReaderCommand.checksum(data, i, dataLen + 5);
                boolean checkSumOk = (int) (data[i + 5 + dataLen] & 0xFF) == ((int) checksum & 0xFF);
                cmd.setTypeCode(data[i + 2]);
                if (cmd.getType() != null && cmd.getType().getCode() == (byte) 0x20) {
                    errorFlag = true;
                }
                // For signed commands the MAC check replaces the checksum result, and dataLen
                // drops by 32 so the stored payload leaves out the trailing MAC. A signed reply
                // with 34 payload bytes yields 2 bytes of extra.
                if (signAndVerify) {
                    checkSumOk = verifyResponse(cmd);
                    dataLen -= 32;
                    if (!checkSumOk) {
                        cmd.setTypeCode((byte) -1);
                    }
                } else if (!checkSumOk) {
                    cmd.setTypeCode((byte) -1);
                }
                // Logged whenever the type is non-null, which callers such as readDeviceInfo treat
                // as failure.
                if (cmd.getType() != null && BaseDeviceManager.getFactory().getLogger().isInfoEnabled()) {
                    BaseDeviceManager.getFactory().getLogger().info("%s: %s", "ZenviraReaderHandler", String.format("An error occured : %s [%d]", cmd.getType().getMessage(), cmd.getType().getCode()));
                }

                // extra is set only when the check passed and data remains; after a failure or an
                // empty payload it keeps its previous value.
                if (checkSumOk) {
                    if (dataLen > 0) {
                        byte[] extra = new byte[dataLen];
                        System.arraycopy(data, i + 5, extra, 0, dataLen);
                        cmd.setExtra(extra);
                    }
                }
            } else {
                cmd.setTypeCode((byte) -1);
            }
            // Only the first frame whose flag byte is zero is used, and anything after it in the
            // buffer is ignored.
            isCheck = true;
            break;
        }
        if (!isCheck) {
            cmd.setTypeCode((byte) -1);
        }
    }

    /**
     * Creates a fresh P-256 key pair, replacing any earlier one, and caches the public point as X
     * then Y. Failures are logged and rethrown as RuntimeException.
     */
    public byte[] generateEphemeralKey() {
        try {
            keyPair = EcCrypto.generateP256KeyPair();
            EcCrypto.EcPoint point = EcCrypto.EcPoint.fromPublicKey(keyPair.getPublic());
            ByteBuffer bb = ByteBuffer.allocate(64);
            bb.put(point.x);
            bb.put(point.y);
            ephemeralPublicKey = bb.array();
            return ephemeralPublicKey;
        } catch (Exception e) {
            BaseDeviceManager.getFactory().getLogger().error("%s: %s", "ZenviraReaderHandler", "fail to generate ec key pair", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Generates a key on the first call, returns the cached point while no signature is set, and
     * returns null once a signature exists. A caller therefore gets the key to sign only before
     * setKeypairSignature is called.
     */
    public byte[] getEphemeralPublicKey() {
        if (keyPair == null) {
            return generateEphemeralKey();
        } else if (keypairSignature == null) {
            return ephemeralPublicKey;
        }
        return null;
    }

    /**
     * A signed read of the single byte 9 under class 54. A non-null type means failure and yields
     * null; otherwise the payload is parsed with parseFull.
     */
    public DeviceInfo readDeviceInfo() {
        ReaderCommand cmd = ReaderCommand.create((byte) 54).setSingleData((byte) 9);
        send(cmd);
        if (cmd.getType() != null) {
            return null;
        }
        BaseDeviceManager.getFactory().getLogger().info("ZenviraReaderHandler","DeviceInfo data "+HexUtils.bytesToAscii(cmd.getExtra(), true));
        return DeviceInfo.parseFull(cmd.getExtra());
    }

    /**
     * Sent without signing through dispatch, so it works before performEccExchange; the payload is
     * parsed with parseCompact.
     */
    public DeviceInfo readDeviceConfig() {
        ReaderCommand cmd = ReaderCommand.createFromInt(1);
        dispatch(cmd, false);
        if (cmd.getType() != null) {
            return null;
        }
        return DeviceInfo.parseCompact(cmd.getExtra());
    }

    /**
     * Marked compressed, so dispatch passes a zero timeout.
     */
    public ReaderCommand sendCommandFiftyEight(int idx) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(58);
        os.write(idx);

        ReaderCommand cmd = ReaderCommand.create((byte) 53).setData(os.toByteArray());
        cmd.setCompressed(true);
        send(cmd);

        return cmd;
    }

    /**
     * In bypass mode this sends sendCommandThirtyFive(true) instead. Otherwise it builds 0x0C, the
     * width, procType, the PIN-block format code (ISO0 gives 4, ISO1 gives 5, anything else 0x0D),
     * 16 zero bytes, the master key index, a two-byte big-endian user-data length, then the user
     * data. The fixed part is 23 bytes.
     */
    public ReaderCommand buildApduCommand(EncodeRequest input, ReaderConfig readerConfig) {
        if (BaseDeviceManager.getFactory().isBypassMode()) {
            return sendCommandThirtyFive(true);
        }
        byte[] userData = HexUtils.hexToBytes(input.getCharset());
        int sizUserData = (userData != null) ? userData.length : 0;

        byte masterIdx = 0;
        byte procType = 0x02;
        // With a fixed key type and a found index, masterIdx becomes the index plus 20 and
        // procType becomes 4, so index 3 gives masterIdx 23 (0x17). Otherwise they stay 0 and
        // 0x02.
        if (BaseDeviceManager.getFactory().getPinKeyType() == PinKeyType.FIXKey) {
            int n = readerConfig.findMidIndex();
            if (n >= 0) {
                masterIdx = (byte) ((n + 20) & 0xFF);
                procType = 0x04;
            }
        }

        byte[] tmpData = new byte[1000];
        int datIdx = 0;
        tmpData[datIdx++] = 0x0C;
        tmpData[datIdx++] = (byte) (input.getWidth() & 0xFF);          // Width
        tmpData[datIdx++] = (byte) (procType & 0xFF);
        switch (BaseDeviceManager.getFactory().getPinBlockFormat()) {
            case ISO0:
                tmpData[datIdx++] = (byte) (0x04 & 0xFF);
                break;
            case ISO1:
                tmpData[datIdx++] = (byte) (0x05 & 0xFF);
                break;
            default:
                tmpData[datIdx++] = (byte) (0x0D & 0xFF);
                break;
        }
        byte[] pinSet = new byte[16];
        Arrays.fill(pinSet, (byte) 0);
        System.arraycopy(pinSet, 0, tmpData, datIdx, pinSet.length);
        datIdx += pinSet.length;
        tmpData[datIdx++] = (byte) (masterIdx & 0xFF);
        tmpData[datIdx++] = (byte) ((sizUserData >> 8) & 0xFF);
        tmpData[datIdx++] = (byte) (sizUserData & 0xFF);
        if (sizUserData > 0) {
            System.arraycopy(userData, 0, tmpData, datIdx, sizUserData);
            datIdx += sizUserData;
        } else {
            // With no user data the payload is zero-padded from offset 23 to 36, adding 13 bytes.
            Arrays.fill(tmpData, datIdx, 36, (byte) 0);
            datIdx = 36;
        }
        // Only the first datIdx bytes of the 1000-byte work buffer are sent.
        ReaderCommand cmd = ReaderCommand.create((byte) 53).setDataRange(tmpData, 0, datIdx).setTimeout(10000);
        send(cmd);
        return cmd;
    }

    /**
     * Sub-command 44, then 01 to unlink or 00 otherwise, then the target bytes as given.
     */
    public ReaderCommand sendCommandFortyFour(boolean isUnlink, byte[] targetMacByte) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            os.write(44);
            if (isUnlink)
                os.write(0x01);
            else
                os.write(0x00);

            os.write(targetMacByte);
        } catch (IOException e) {
            // ignore
        }
        ReaderCommand cmd = ReaderCommand.create((byte) 53).setData(os.toByteArray());
        send(cmd);
        return cmd;
    }

    /**
     * Marked compressed when no response is needed, which makes dispatch use a zero timeout.
     */
    public ReaderCommand sendCommandThirtyFive(boolean isNeedResponse) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(35);
        ReaderCommand cmd = ReaderCommand.create((byte) 53).setData(os.toByteArray());
        cmd.setCompressed(!isNeedResponse);
        send(cmd);
        return cmd;
    }

    /**
     * Sends the single byte 41 under class 53, compressed and so with a zero transport timeout.
     * sendCommandFortyThree, sendCommandForty and sendCommandFortyTwo differ only in that byte.
     */
    public ReaderCommand sendCommandFortyOne() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(41);
        ReaderCommand cmd = ReaderCommand.create((byte) 53).setData(os.toByteArray());
        cmd.setCompressed(true);
        send(cmd);
        return cmd;
    }

    public ReaderCommand sendCommandFortyThree() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(43);
        ReaderCommand cmd = ReaderCommand.create((byte) 53).setData(os.toByteArray());
        cmd.setCompressed(true);
        send(cmd);
        return cmd;
    }

    public ReaderCommand sendCommandForty() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(40);
        ReaderCommand cmd = ReaderCommand.create((byte) 53).setData(os.toByteArray());
        cmd.setCompressed(true);
        send(cmd);
        return cmd;
    }

    public ReaderCommand sendCommandFortyTwo() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(42);
        ReaderCommand cmd = ReaderCommand.create((byte) 53).setData(os.toByteArray());
        cmd.setCompressed(true);
        send(cmd);
        return cmd;
    }

    /**
     * Reports whether dispatch has seen a 0x20 type code since the last performEccExchange.
     */
    public boolean getErrorFlag() {
        return errorFlag;
    }

    /**
     * Sends a fixed seven-byte payload under class 52 with a 15000 timeout.
     */
    public ReaderCommand sendAuthCommand() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        //command id,
        os.write(0x10);
        os.write(0x87);
        os.write(0xFF);
        os.write(0xAA);
        os.write(0xBB);
        os.write(0xCC);
        os.write(0xDD);
        ReaderCommand cmd = ReaderCommand.create((byte) 52).setData(os.toByteArray()).setTimeout(15000);
        send(cmd);
        return cmd;
    }

    /**
     * Sends the single byte 4 under class 52.
     */
    public ReaderCommand sendResetCommandFour() {
        ReaderCommand cmd = ReaderCommand.create((byte) 52).setSingleData((byte) 4);
        send(cmd);
        return cmd;
    }

    /**
     * Sub-command 5, then 01 or 00 for the encrypted flag, the low byte of keyIdx, then keyData.
     */
    public ReaderCommand sendCommandFive(boolean keyEncrypted, int keyIdx, byte[] keyData) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(0x05);
        os.write(keyEncrypted?0x01:0x00);
        os.write(keyIdx);
        try {
            os.write(keyData);
        } catch (IOException e) {
            // ignore
        }
        ReaderCommand cmd = ReaderCommand.create((byte) 51).setData(os.toByteArray());
        send(cmd);
        return cmd;
    }

    /**
     * Sends 04 and the low byte of keyIdx under class 51; sendCommandThreeWithValue uses 03
     * instead.
     */
    public ReaderCommand sendCommandFourWithValue(int keyIdx) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(0x04);
        os.write(keyIdx);
        ReaderCommand cmd = ReaderCommand.create((byte) 51).setData(os.toByteArray());
        send(cmd);
        return cmd;
    }

    /**
     * Sends 01 followed by the low bytes of keyCnt, startIdx and startIdx1, in that order.
     */
    public ReaderCommand sendCommandOneWithValues(int keyCnt, int startIdx, int startIdx1) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(0x01);
        os.write(keyCnt);
        os.write(startIdx);
        os.write(startIdx1);
        ReaderCommand cmd = ReaderCommand.create((byte) 51).setData(os.toByteArray());
        send(cmd);
        return cmd;
    }

    public ReaderCommand sendCommandThreeWithValue(int keyIdx) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(0x03);
        os.write(keyIdx);
        ReaderCommand cmd = ReaderCommand.create((byte) 51).setData(os.toByteArray());
        send(cmd);
        return cmd;
    }
}
