package kernel;

/**
 * The link between the contactless kernels (PaypassHandler, DiscoverTransactionHandler) and the
 * reader that runs them.
 */
public class KernelBridge {

    /** UI requests of a running kernel, e.g. 23 when the card has been read and may be removed. */
    public interface UiUpdateCallback {
        void updateUI(int request);
    }
}
