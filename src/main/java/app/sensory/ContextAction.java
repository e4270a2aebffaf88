package app.sensory;

import android.content.Context;

import common.Unit;
import functional2.ZeroArgFunction;

public interface ContextAction {
    void bind(SensoryConfig config);
    /**
     * Implementations must accept a null onDestroy, because ActionDefaults.open always passes
     * null.
     */
    void open(Context context, ZeroArgFunction<Unit> onDestroy);
    void close();

    @SuppressWarnings("unused")
    final class ActionDefaults {
        // Opens without a callback; the callback, mask and marker arguments are ignored.
        public static void open(ContextAction action, Context context, ZeroArgFunction onDestroy, int mask, Object marker) {
            action.open(context, null);
        }
    }
}
