/*
 * Stand-in for androidx.multidex (served by Google's repository, not Maven Central): on the
 * Android versions this app runs on (API 21 and later) the runtime loads every dex file itself,
 * so there is nothing to install.
 */
package androidx.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
