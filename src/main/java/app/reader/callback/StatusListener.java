/*
 * Declares result, message, warning, start, stop and ready status callbacks.
 */
package app.reader.callback;

public interface StatusListener {
    void onResult(boolean z, String str);
    void onMessage(String s);
    void onWarning(String s);
    void onStart2();
    void onStop2();
    void onReady();
}
