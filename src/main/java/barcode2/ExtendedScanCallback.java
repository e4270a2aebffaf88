/*
 * Adds progress reports, given as a list of integers plus one int value, and a completion signal
 * to the base scan events.
 */
package barcode2;

import java.util.List;

// Разширен callback
public interface ExtendedScanCallback extends ScanCallback {
    void onProgress(List<Integer> list, int value);
    void onComplete();                          // Завършено
}
