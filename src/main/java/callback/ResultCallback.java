/*
 * Reports an outcome as either a typed result or a coded error.
 */
package callback;

public interface ResultCallback<T> {
    void onResult(T result);
    void onError(int code, String message);
}
