/*
 * Callback a SignatureView notifies on each touch event it receives.
 */
package app.signature;

public interface SignatureListener {
    void onSignatureTouched();
}
