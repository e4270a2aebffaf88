package app.sensory;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface ContextAction {
    void bind(SensoryConfig config);
    /**
     * Implementations must accept a null onDestroy, because ActionDefaults.open always passes
     * null.
     */
    void open(Context context, Function0<Unit> onDestroy);
    void close();

    @SuppressWarnings("unused")
    final class ActionDefaults {
        // Opens without a callback; the callback, mask and marker arguments are ignored.
        public static void open(ContextAction action, Context context, Function0 onDestroy, int mask, Object marker) {
            action.open(context, null);
        }
    }
}
