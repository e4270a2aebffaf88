/*
 * Carries a byte array and two single bytes; each getter returns the field its setter writes,
 * though field names differ from accessor names.
 */
package model;

public class BytePacket {
    public byte[] flags;
    public byte type;
    public byte payload;

    public byte[] getPayload() {
        return flags;
    }

    public byte getType() {
        return payload;
    }

    public byte getFlags() {
        return type;
    }

    public void setPayload(byte[] value) {
        flags = value;
    }

    public void setType(byte value) {
        payload = value;
    }

    public void setFlags(byte value) {
        type = value;
    }
}
