/*
 * Square and sized codes take the same path: renderSized asks ZXing's QRCodeWriter for a bit
 * matrix and copies it pixel by pixel into an ARGB bitmap.
 */
package render;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Draws QR codes into bitmaps with ZXing: black modules on white.
 */
public final class BarcodeRenderer {

    /**
     * Square code, size pixels on each side.
     */
    public static Bitmap render(String data, int size) throws WriterException {
        return renderSized(data, size, size);
    }

    public static Bitmap renderSized(String data, int width, int height) throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, width, height);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major order: with width 200, pixel (3, 2) lands at index 403.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
