/*
 * Builds the byte frames sent to the card reader. A command is set up through chained setters,
 * then toBytes lays out a '>' marker, the command byte, a compressed flag, a two-byte big-endian
 * data length, the data and an XOR checksum over every byte before it. create picks the
 * BP5000Command subclass when the engine reports the BP5000 handler type. That frame adds an
 * encryption flag after the marker and, in flight mode, passes every data byte after the first
 * through CryptoHelper.
 */
package bluetooth.reader;

import app.crypto.CryptoHelper;
import app.reader.MobileReaderEngine;
import cardreader.BaseDeviceManager;
import payment.ConfigurationMode;
import payment.ReaderHandlerType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class ReaderCommand {
    public byte[] data;
    public byte command = 0;
    public boolean compressed = false;
    public long timeout = 3000;
    public byte typeCode = 0;

    public byte[] response;
    public byte[] extra = null;

    public CommandType type = null;

    /**
     * XORs len bytes starting at offs and keeps the low eight bits; an empty range gives 0.
     */
    public static byte checksum(byte[] buff, int offs, int len) {
        int cs = 0;
        for (int i = offs; i < len + offs; ++i) {
            cs ^= buff[i] & 0xFF;
        }
        return (byte) cs;
    }

    /**
     * The subclass is fixed at creation from the engine's current handler type, so a later change
     * of that type does not affect commands already built.
     */
    public static ReaderCommand create(byte commandCode) {
        ReaderCommand command = MobileReaderEngine.getInstance3().getPrinterInfo() == ReaderHandlerType.ReaderHandlerTypeBP5000 ? new BP5000Command()
                : new ReaderCommand();

        return command.setCommand(commandCode);
    }

    public static ReaderCommand createFromInt(int c) {
        // Only the low eight bits are kept, e.g. 0x1A5 becomes command 0xA5.
        return create((byte) (c & 0xFF));
    }

    public byte[] toBytes() {
        int len = data == null ? 0 : data.length;
        byte[] bytes = new byte[5 + len + 1]; // 5 header bytes + data + 1 checksum byte

        int i = 0;
        bytes[0] = '>'; // MAGIC character
        bytes[1] = command;
        bytes[2] = (byte) (compressed ? 0x01 : 0x00);
        // The length is big-endian in two bytes: 300 data bytes give 0x01 0x2C.
        bytes[3] = (byte) (len >> 8);
        bytes[4] = (byte) len;
        i = 5;
        if (data != null && len > 0) {
            System.arraycopy(data, 0, bytes, 5, len);
            i += len;
        }
        for (int j = 0; j < i; j++) {
            byte b = bytes[j];
        }
        // Here i equals the header plus data length, so the checksum covers every byte before it;
        // command 0x10 with no data and no compression gives the frame 3E 10 00 00 00 2E.
        bytes[i++] = checksum(bytes, 0, i);
        return bytes;
    }

    public byte getCommand() {
        return command;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getResponse() {
        return response;
    }

    public byte[] getExtra() {
        return extra;
    }

    public CommandType getType() {
        return type;
    }

    public byte getTypeCode() {
        return typeCode;
    }

    public long getTimeout() {
        return timeout;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public ReaderCommand setCompressed(boolean compressed) {
        this.compressed = compressed;
        return this;
    }

    public ReaderCommand setCommand(byte command) {
        this.command = command;
        return this;
    }

    public ReaderCommand setSingleData(byte singleData) {
        data = new byte[]{singleData};
        return this;
    }

    public ReaderCommand setData(byte[] data) {
        this.data = data;

        return this;
    }

    public ReaderCommand setDataRange(byte[] data, int start, int length) {
        // A zero or negative length leaves no data, so toBytes then writes a zero length field.
        if (length > 0) {
            byte[] newArray = new byte[length];
            System.arraycopy(data, start, newArray, 0, length);
            this.data = newArray;
        } else {
            this.data = null;
        }
        return this;
    }

    public void setResponse(byte[] response) {
        this.response = response;
    }

    public ReaderCommand setExtra(byte[] extra) {
        this.extra = extra;

        return this;
    }

    public ReaderCommand setTypeCode(byte typeCode) {
        this.typeCode = typeCode;
        // 0 clears the type; other values are read unsigned, so (byte) 0xF0 gives
        // CommandType(240).
        if (typeCode == 0) {
            this.type = null;
        } else {
            this.type = new CommandType(typeCode & 0xFF);
        }
        return this;
    }

    public ReaderCommand setTimeout(long timeout) {
        this.timeout = timeout;

        return this;
    }

    public static class BP5000Command extends ReaderCommand {
        public String tag = BP5000Command.class.getSimpleName();
        public boolean flightMode;

        public BP5000Command() {
            // Flight mode is read once, when the command is created, from the factory's
            // configuration mode.
            flightMode = BaseDeviceManager.getFactory().getConfigurationMode() == ConfigurationMode.ConfigurationFlightMode;
        }

        @Override
        public byte[] toBytes() {
            byte[] data = super.getData();
            byte command = super.getCommand();
            super.isCompressed();
            int len = data == null ? 0 : data.length;

            byte[] encryptData = null;
            boolean separateFirstByte = false;

            try {
                // Only flight-mode data of at least two bytes is encrypted; the first byte stays
                // plain, and the length field counts it plus the encrypted bytes. If processBytes
                // returns null, len keeps the plain length and the data is written unencrypted.
                if (data != null && len > 0 && isFlightMode() && len > 1) {
                    encryptData = CryptoHelper.processBytes(Arrays.copyOfRange(data, 1, data.length));
                    separateFirstByte = true;
                    if (encryptData != null) {
                        len = encryptData.length + 1;
                    }
                }
                // header + data + 1 checksum byte
                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                stream.write('>'); // MAGIC character
                // Unlike the base frame, this flag sits between the marker and the command byte,
                // so the header is six bytes long.
                stream.write(isFlightMode() && encryptData != null && encryptData.length > 0 ? 1 : 0);  // 1 if the data is encrypted

                stream.write(command);
                stream.write(isCompressed() ? 0x01 : 0x00);
                stream.write((byte) (len >> 8));
                stream.write((byte) len);

                if (separateFirstByte && encryptData != null && encryptData.length > 0) {
                    stream.write(data[0]);
                    stream.write(encryptData);
                } else if (data != null) {
                    stream.write(data);
                }

                byte[] bytes = stream.toByteArray();

                // XOR checksum over all bytes written so far
                int xor = 0;
                // Same XOR as checksum(), taken over the whole frame including the encryption
                // flag.
                for (byte b : bytes) {
                    xor ^= (b & 0xFF);
                }

                stream.write(xor);
                return stream.toByteArray();
            } catch (IOException e) {
                if (BaseDeviceManager.getFactory().getLogger().isErrorEnabled()) {
                    BaseDeviceManager.getFactory().getLogger().error(tag, e.getMessage());
                }
            }
            // Reached only when writing to the stream throws.
            return null;
        }

        public boolean isFlightMode() {
            return flightMode;
        }
    }
}
