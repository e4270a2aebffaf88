package uicomponent;

import com.baiduri.tap2pay.R;

/**
 * Layouts of the UI components.
 */
public final class Layouts {
    /** The barcode scanner view: camera preview with its graphic overlay. */
    public static final int barcodeScannerView = R.layout.barcode_scanner_view;

    private Layouts() {
    }
}
