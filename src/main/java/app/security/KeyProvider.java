package app.security;

/**
 * The key that the reader binaries packaged as raw resources are sealed with (ReaderConfig checks
 * them with it before an update is sent to a reader). The key comes with a release build's
 * configuration; none is in this tree, so none is given and every packaged binary is refused.
 */
public final class KeyProvider {

    public static final class Keys {

        public static byte[] key;

        public static byte[] getKey() {
            return key;
        }
    }
}
