package barcode;

import android.graphics.Bitmap;

import com.google.zxing.WriterException;

import engine.EngineHolder;
import render.BarcodeRenderer;

/** Generates barcode bitmaps; requires the engine to be initialized. */
public final class BarcodeFactory {

    static {
        // Runs once, when the class is first used. If it throws, that use fails with
        // ExceptionInInitializerError and every later use fails with NoClassDefFoundError.
        if (!EngineHolder.isInitialized()) {
            throw new IllegalStateException("Invalid initialization of ssmobile-androidutil-engine");
        }
    }

    /** Create a barcode bitmap of the given size. */
    public static final Bitmap createBarcode(String data, int size) throws WriterException {
        return BarcodeRenderer.render(data, size);
    }

    /** Create a barcode with explicit width/height. */
    public static final Bitmap createBarcodeSized(String data, int width, int height) throws WriterException {
        return BarcodeRenderer.renderSized(data, width, height);
    }
}
