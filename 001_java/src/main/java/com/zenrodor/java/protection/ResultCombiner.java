/*
 * Supplies an RxJava two-argument function that takes a Long and an AuthEvent and returns whatever
 * SessionStateHolder.latestState yields, as Object.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.status.AuthEvent;

import io.reactivex.functions.BiFunction;

final class ResultCombiner {

    static BiFunction<Long, AuthEvent, Object> getInstance() {
        return (authTime, authEvent) -> SessionStateHolder.latestState(authTime, authEvent);
    }
}
