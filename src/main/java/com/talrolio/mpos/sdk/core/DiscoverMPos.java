/*
 * Keeps a registry of modules in insertion order: init records the given modules and then calls
 * init on each, findModule returns the first registered module the predicate accepts or null, and
 * clear empties the registry. A single Debugger is created once in the static initializer and
 * shared by all instances through Companion.
 */
package com.talrolio.mpos.sdk.core;

import com.talrolio.mpos.sdk.core.debug.Debugger;
import com.talrolio.mpos.sdk.core.initialization.MPosModule;

import kotlin.collections.CollectionsKt;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.functions.Function1;

public final class DiscoverMPos {
    public static final Companion Companion;
    @NotNull
    private static final Debugger debugger;
    private final Set<MPosModule> modules;

    static {
        Companion = new Companion((byte) 0);
        debugger = new Debugger();
    }

    public DiscoverMPos() {
        // A LinkedHashSet keeps the order in which modules were registered, which decides
        // findModule's result, and ignores duplicates.
        this.modules = new LinkedHashSet();
    }

    public final void clear() {
        this.modules.clear();
    }

    @Nullable
    public final MPosModule findModule(@NotNull Function1<? super MPosModule, Boolean> predicate) {
        MPosModule found = null;
        for (MPosModule module : this.modules) {
            if (predicate.invoke(module).booleanValue()) {
                found = module;
                break;
            }
        }
        return found;
    }

    public final void init(@NotNull MPosModule... modules) {
        CollectionsKt.addAll(this.modules, modules);
        // Iterates the arguments, not the set, so a module passed again is initialized again even
        // though it is stored once.
        for (MPosModule init : modules) {
            init.init();
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte b) {
            this();
        }

        @NotNull
        public final Debugger getDebugger() {
            return DiscoverMPos.debugger;
        }
    }
}
