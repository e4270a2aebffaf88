package scanner;

import com.google.mlkit.vision.barcode.common.Barcode;

/**
 * Told each barcode that the frame processor finds in the camera preview, on the processor's
 * thread.
 */
public interface BarcodeScanListener {
    void onBarcodeScanned(Barcode barcode);
}
