/*
 * Holds one generated attribute id, assigned in the static initializer.
 */
package androidx.recyclerview;

public final class R$attr {
    public static final int recyclerViewStyle;

    static {
        recyclerViewStyle = 2130969483;
    }
}
