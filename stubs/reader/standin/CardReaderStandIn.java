/*
 * Stand-in for the Bluetooth/USB card reader (the PIN pad that bluetooth.reader and app.reader talk
 * to). It sits on the two streams of a connection (an RFCOMM socket, a USB serial line), reads the
 * command frames that ReaderCommand builds and answers each one in the reply frame format that the
 * controllers parse, from the answers a test or a run gives it. It can also send event frames
 * (card inserted, PIN entered...) on its own.
 *
 * Command frame: '>' [flag, BP5000 only] command compressed lengthHi lengthLo data... xor
 * Reply frame:   '>' type(0 = reply, else event) status lengthHi lengthLo data... xor
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CardReaderStandIn {

    public static final int MAGIC = '>';
    /** Command and first data byte of the device info query, and of the handshake. */
    public static final int DEVICE_COMMAND = 0x36;
    public static final int DEVICE_INFO = 0x09;
    public static final int HANDSHAKE = 0x6C;
    /** Status of a reply to a command that the stand-in has no answer for, or a bad checksum. */
    public static final int STATUS_UNKNOWN_COMMAND = 0x01;
    public static final int STATUS_BAD_CHECKSUM = 0x02;

    /** A command as the reader received it. */
    public static class Command {
        public final int command;
        public final boolean compressed;
        public final byte[] data;

        public Command(int command, boolean compressed, byte[] data) {
            this.command = command;
            this.compressed = compressed;
            this.data = data;
        }

        public int subcommand() {
            return data.length > 0 ? data[0] & 0xFF : -1;
        }
    }

    /** Works out the reply to a command: status and payload, or null to stay silent. */
    public interface Answer {
        Reply reply(Command command);
    }

    public static class Reply {
        public final int status;
        public final byte[] payload;

        public Reply(int status, byte[] payload) {
            this.status = status;
            this.payload = payload == null ? new byte[0] : payload;
        }
    }

    public final InputStream fromApp;
    public final OutputStream toApp;
    /** BP5000 readers get a flag byte after the magic character. */
    public final boolean flagByte;
    public final Map<Integer, Answer> answers = new LinkedHashMap<>();
    public final List<Command> received = Collections.synchronizedList(new ArrayList<Command>());
    /** How long the reader takes to answer, in milliseconds, as a real one does over the air. */
    public long replyDelayMs = 20;
    public volatile boolean running;
    public Thread thread;

    public CardReaderStandIn(InputStream fromApp, OutputStream toApp, boolean flagByte) {
        this.fromApp = fromApp;
        this.toApp = toApp;
        this.flagByte = flagByte;
    }

    /** Answers command (with first data byte subcommand, or -1 for any) with the given reply. */
    public CardReaderStandIn answer(int command, int subcommand, int status, byte[] payload) {
        final Reply reply = new Reply(status, payload);
        return answer(command, subcommand, c -> reply);
    }

    public CardReaderStandIn answer(int command, int subcommand, Answer answer) {
        answers.put(key(command, subcommand), answer);
        return this;
    }

    /**
     * The device info reply, laid out as the reader writes it: names as 16-byte ASCII fields,
     * versions "a.b.c.d" as four bytes d c b a, the device serial number as 4 little-endian bytes.
     */
    public CardReaderStandIn deviceInfo(String cpuSerialHex, String loaderName, String firmwareName, String appName,
                                        String firmwareVersion, String appVersion, long serialNumber) {
        byte[] info = new byte[132];
        for (int i = 0; i < 16 && 2 * i + 1 < cpuSerialHex.length(); i++) {
            info[i] = (byte) Integer.parseInt(cpuSerialHex.substring(2 * i, 2 * i + 2), 16);
        }
        ascii(info, 16, loaderName);
        ascii(info, 32, firmwareName);
        ascii(info, 48, appName);
        version(info, 84, firmwareVersion);
        version(info, 88, appVersion);
        for (int i = 0; i < 4; i++) {
            info[92 + i] = (byte) (serialNumber >> (8 * i));
        }
        return answer(DEVICE_COMMAND, DEVICE_INFO, 0, info);
    }

    /**
     * Answers the handshake challenge (the 32 bytes after the subcommand) with
     * SHA-256(challenge, salt) where every 8th byte from index 3 is inverted, as the reader does.
     */
    public CardReaderStandIn handshake(final byte[] salt) {
        return answer(DEVICE_COMMAND, HANDSHAKE, c -> {
            if (c.data.length < 33) {
                return new Reply(STATUS_UNKNOWN_COMMAND, null);
            }
            byte[] buffer = new byte[64];
            System.arraycopy(c.data, 1, buffer, 0, 32);
            System.arraycopy(salt, 0, buffer, 32, 32);
            for (int i = 3; i < 64; i += 8) {
                buffer[i] ^= (byte) 0xFF;
            }
            try {
                return new Reply(0, MessageDigest.getInstance("SHA-256").digest(buffer));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Card data as the reader lists it (start transaction, card read, PIN and online replies): each
     * entry a 2-byte tag, a 2-byte length (3 bytes for the 00A0/00B0 containers) and the value.
     * Entries alternate tag (hex text) and value.
     */
    public static byte[] tlv(Object... tagsAndValues) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < tagsAndValues.length; i += 2) {
            String tag = (String) tagsAndValues[i];
            byte[] value = (byte[]) tagsAndValues[i + 1];
            out.write(Integer.parseInt(tag.substring(0, 2), 16));
            out.write(Integer.parseInt(tag.substring(2, 4), 16));
            if (tag.equalsIgnoreCase("00A0") || tag.equalsIgnoreCase("00B0")) {
                out.write(value.length >> 16);
            }
            out.write(value.length >> 8);
            out.write(value.length);
            out.write(value, 0, value.length);
        }
        return out.toByteArray();
    }

    public synchronized void start() {
        running = true;
        thread = new Thread(this::serve, "CardReaderStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /** Sends an event frame (type other than 0) that no command asked for. */
    public void sendEvent(int type, int status, byte[] payload) throws IOException {
        write(frame(type, status, payload));
    }

    public static byte[] frame(int type, int status, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(MAGIC);
        out.write(type);
        out.write(status);
        out.write(payload.length >> 8);
        out.write(payload.length);
        out.write(payload, 0, payload.length);
        byte[] bytes = out.toByteArray();
        int xor = 0;
        for (byte b : bytes) {
            xor ^= b & 0xFF;
        }
        out.write(xor);
        return out.toByteArray();
    }

    public final void serve() {
        try {
            while (running) {
                int first;
                try {
                    first = fromApp.read();
                } catch (IOException e) {
                    // an in-memory pipe reads as broken while the thread that last wrote to it has
                    // ended (the app's connect thread): the next command comes from another thread
                    Thread.sleep(10);
                    continue;
                }
                if (first < 0) {
                    return;
                }
                if (first != MAGIC) {
                    continue;
                }
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                frame.write(first);
                byte[] head = readFully(flagByte ? 5 : 4);
                frame.write(head, 0, head.length);
                int h = flagByte ? 1 : 0;
                int length = (head[h + 2] & 0xFF) << 8 | (head[h + 3] & 0xFF);
                byte[] data = readFully(length);
                frame.write(data, 0, data.length);
                int checksum = fromApp.read();
                int xor = 0;
                for (byte b : frame.toByteArray()) {
                    xor ^= b & 0xFF;
                }
                if (checksum != xor) {
                    write(frame(0, STATUS_BAD_CHECKSUM, new byte[0]));
                    continue;
                }
                Command command = new Command(head[h] & 0xFF, head[h + 1] != 0, data);
                received.add(command);
                Answer answer = answers.get(key(command.command, command.subcommand()));
                if (answer == null) {
                    answer = answers.get(key(command.command, -1));
                }
                Reply reply = answer == null ? new Reply(STATUS_UNKNOWN_COMMAND, null) : answer.reply(command);
                if (reply != null) {
                    if (replyDelayMs > 0) {
                        Thread.sleep(replyDelayMs);
                    }
                    write(frame(0, reply.status, reply.payload));
                }
            }
        } catch (IOException | InterruptedException e) {
            running = false;
        }
    }

    public final synchronized void write(byte[] bytes) throws IOException {
        toApp.write(bytes);
        toApp.flush();
    }

    public final byte[] readFully(int length) throws IOException {
        byte[] bytes = new byte[length];
        int n = 0;
        while (n < length) {
            int r = fromApp.read(bytes, n, length - n);
            if (r < 0) {
                throw new IOException("Connection closed");
            }
            n += r;
        }
        return bytes;
    }

    public static int key(int command, int subcommand) {
        return (command & 0xFF) << 16 | (subcommand & 0xFFFF);
    }

    public static void ascii(byte[] target, int offset, String text) {
        byte[] bytes = text.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, target, offset, Math.min(16, bytes.length));
    }

    public static void version(byte[] target, int offset, String version) {
        String[] parts = version.split("\\.");
        for (int i = 0; i < 4 && i < parts.length; i++) {
            target[offset + 3 - i] = (byte) Integer.parseInt(parts[i]);
        }
    }
}
