/*
 * Supplies an RxJava BiFunction that takes a LifecycleEvent and a Response2 and returns
 * ProtectionService.combineEventAndResponse's result for them.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.protection.Response2;

import io.reactivex.functions.BiFunction;

final class ReleaseStateCombiner {

    static BiFunction<LifecycleEvent, Response2, Object> getInstance() {
        return (event, response) -> ProtectionService.combineEventAndResponse(event, response);
    }
}
