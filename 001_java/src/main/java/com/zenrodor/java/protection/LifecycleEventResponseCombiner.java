/*
 * Wraps ProtectionService.combineEventAndResponse as an RxJava BiFunction, the shape that
 * two-source operators such as combineLatest expect, pairing a LifecycleEvent with a Response2.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.protection.Response2;

import io.reactivex.functions.BiFunction;

final class LifecycleEventResponseCombiner implements BiFunction<LifecycleEvent, Response2, Object> {
    private static final LifecycleEventResponseCombiner INSTANCE = new LifecycleEventResponseCombiner();

    private LifecycleEventResponseCombiner() {
    }

    /**
     * The declared result is Object, so combineEventAndResponse alone decides its concrete type,
     * and downstream code must know that type to use it.
     */
    @Override
    public Object apply(LifecycleEvent event, Response2 response) throws Exception {
        return ProtectionService.combineEventAndResponse(event, response);
    }

    public static BiFunction<LifecycleEvent, Response2, Object> instance() {
        return INSTANCE;
    }
}
