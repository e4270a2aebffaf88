/*
 * Groups fixed byte frames, a padding block and a UUID as shared static constants. This class only
 * declares them and never builds or sends them.
 */
package app.reader;

import java.util.UUID;

public class ReaderCommands {
    public static final byte[] cmdBeep = {0x62, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    public static final byte[] cmdCancel = {0x63, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * Twelve bytes long, while cmdBeep and cmdCancel are ten bytes each.
     */
    public static final byte[] cmdConfig = new byte[]{
            0x6B, 0x02, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00,
            0x70, (byte) 0x84
    };
    public static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * ackFrame and nakFrame are three bytes each.
     */
    public static final byte[] ackFrame = {(byte) 0xAE, (byte) 0xBE, (byte) 0xCE};
    public static final byte[] nakFrame = {(byte) 0xAF, (byte) 0xBF, (byte) 0xCF};

    public static final byte[] blankPadding = {0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22};
}
