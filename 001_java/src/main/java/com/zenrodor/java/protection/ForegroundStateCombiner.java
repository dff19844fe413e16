/*
 * Pairs a lifecycle event with the latest protection state and keeps the state, which the
 * following filters of ProtectionService look at.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.protection.Response2;

import io.reactivex.functions.BiFunction;

final class ForegroundStateCombiner implements BiFunction {
    private static final ForegroundStateCombiner INSTANCE = new ForegroundStateCombiner();

    private ForegroundStateCombiner() {
    }

    public final Object apply(Object lifecycleEvent, Object state) {
        return ProtectionService.combineEventAndResponse((LifecycleEvent) lifecycleEvent, (Response2) state);
    }

    public static BiFunction getInstance() {
        return INSTANCE;
    }
}
