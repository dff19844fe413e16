/*
 * Adapts the static ProtectionService.acceptsEvent check into an RxJava Predicate for filtering
 * LifecycleEvent streams. Because it holds no state, one shared instance serves every caller.
 */
package com.zenrodor.java.protection;

import io.reactivex.functions.Predicate;

/**
 * Filters {@link LifecycleEvent} values by delegating to {@link ProtectionService}.
 */
final class LifecycleEventFilter implements Predicate<LifecycleEvent> {
    private static final LifecycleEventFilter INSTANCE = new LifecycleEventFilter();

    private LifecycleEventFilter() {
    }

    @Override
    public boolean test(LifecycleEvent t) throws Exception {
        return ProtectionService.acceptsEvent(t);
    }

    /**
     * Returns the same singleton on every call rather than allocating a new filter.
     */
    public static Predicate<LifecycleEvent> instance() {
        return INSTANCE;
    }
}
