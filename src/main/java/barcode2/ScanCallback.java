/*
 * Lists the events a scan reports back to the app: a detected barcode with its BarcodeType, a list
 * of NDEF result strings, error, warning and success messages, and the start of a scan.
 */
package barcode2;

import java.util.ArrayList;

// Ортак callback - назад до app
public interface ScanCallback {
    void onBarcodeDetected(String data, BarcodeType type);           // QR/Barcode
    void onResults(ArrayList<String> ndef);
    void onError(String message);                                   // Грешка
    void onWarning(String message);                                 // Warning
    void onScanStarted();                                           // Започнал
    void onSuccess(String message);                                 // Успешен
}
