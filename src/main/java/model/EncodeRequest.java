/*
 * Groups the settings for one request: text or raw bytes, charset, output format, size, quality,
 * error correction and two flags. All fields start at Java defaults: null strings and arrays, zero
 * ints and false booleans. The accessors only read or assign them.
 */
package model;

public class EncodeRequest {
    public String text;
    public String charset;
    public String title;
    public byte[] data;
    public boolean cached;
    public String format;
    public int quality;
    /**
     * Height has a setter but no getter here, so it is read through the public field.
     */
    public int height;
    public int width;
    public String errorCorrection;
    public boolean inverted;

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getFormat() {
        return format;
    }

    public String getErrorCorrection() {
        return errorCorrection;
    }

    /**
     * Returns the stored array itself, so changes to it show in this request.
     */
    public byte[] getData() {
        return data;
    }

    public String getCharset() {
        return charset;
    }

    public int getQuality() {
        return quality;
    }

    public int getWidth() {
        return width;
    }

    public boolean isInverted() {
        return inverted;
    }

    public boolean isCached() {
        return cached;
    }

    public void setTitle(String value) {
        title = value;
    }

    public void setText(String value) {
        text = value;
    }

    public void setFormat(String value) {
        format = value;
    }

    public void setErrorCorrection(String value) {
        errorCorrection = value;
    }

    public void setData(byte[] value) {
        data = value;
    }

    public void setCharset(String value) {
        charset = value;
    }

    public void setInverted(boolean value) {
        inverted = value;
    }

    public void setHeight(int value) {
        height = value;
    }

    public void setQuality(int value) {
        quality = value;
    }

    public void setWidth(int value) {
        width = value;
    }

    public void setCached(boolean value) {
        cached = value;
    }
}
