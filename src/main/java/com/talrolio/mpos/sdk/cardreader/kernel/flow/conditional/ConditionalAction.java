/*
 * Wraps a predicate and two callbacks as a chain dispatcher. Each dispatched value is tested, the
 * matching callback runs, and then the event either proceeds with the value or moves on to the
 * next handler.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.conditional;

import com.talrolio.mpos.sdk.chain.Dispatcher;
import com.talrolio.mpos.sdk.chain.FlowEvent;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public final class ConditionalAction<K>
    implements Dispatcher<K>
{
    private final Function1<K, Unit> onMatch;
    private final Function1<K, Unit> onMismatch;
    private final Function1<K, Boolean> predicate;

    @Override
    public final void dispatch(@NotNull FlowEvent<? super K> flowevent, K obj)
    {
        // On true, onMatch runs before proceed(obj), so its side effects are already in place for
        // whatever proceed triggers. On false, onMismatch runs and next() is called without the
        // value.
        if(predicate.invoke(obj).booleanValue())
        {
            onMatch.invoke(obj);
            flowevent.proceed(obj);
            return;
        } else
        {
            onMismatch.invoke(obj);
            flowevent.next();
            return;
        }
    }

    public ConditionalAction(@NotNull Function1<? super K, Boolean> predicate, @NotNull Function1<? super K, Unit> onMatch, @NotNull Function1<? super K, Unit> onMismatch)
    {
        // The casts narrow functions that accept any supertype of K down to K; dispatch only ever
        // calls them with a K.
        this.predicate = (Function1<K, Boolean>)predicate;
        this.onMatch = (Function1<K, Unit>)onMatch;
        this.onMismatch = (Function1<K, Unit>)onMismatch;
    }
}
