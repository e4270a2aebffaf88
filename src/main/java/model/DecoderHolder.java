package model;

import android.content.Context;

import app.logging.Logger;

/**
 * Holds a context and two Logger instances; each field stays null until set.
 */
public class DecoderHolder {
    public Logger secondaryDecoder;
    public Context context;
    public Logger primaryDecoder;

    public Logger getPrimaryDecoder() {
        return primaryDecoder;
    }

    public void setContext(Context value) {
        context = value;
    }

    public void setPrimaryDecoder(Logger value) {
        primaryDecoder = value;
    }

    public void setSecondaryDecoder(Logger value) {
        secondaryDecoder = value;
    }
}
