package model;

import android.content.Context;

import app.logging.Logger2;

/**
 * Holds a context and two Logger2 instances; each field stays null until set.
 */
public class DecoderHolder {
    public Logger2 secondaryDecoder;
    public Context context;
    public Logger2 primaryDecoder;

    public Logger2 getPrimaryDecoder() {
        return primaryDecoder;
    }

    public void setContext(Context value) {
        context = value;
    }

    public void setPrimaryDecoder(Logger2 value) {
        primaryDecoder = value;
    }

    public void setSecondaryDecoder(Logger2 value) {
        secondaryDecoder = value;
    }
}
