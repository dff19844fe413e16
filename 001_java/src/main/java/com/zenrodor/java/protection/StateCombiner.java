/*
 * Pairs an unlock attempt with the state withLatestFrom supplies, in that order;
 * ProtectionService.acceptsMember relies on the state being the second member.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.common.collection.Member;
import com.zenrodor.java.c.h.protection.Response2;
import com.zenrodor.java.c.h.protection.SyncItemState;

import io.reactivex.functions.BiFunction;

final class StateCombiner implements BiFunction {
    private static final StateCombiner INSTANCE = new StateCombiner();

    private StateCombiner() {
    }

    public final Object apply(Object memberEvent, Object state) {
        return new Member<>((SyncItemState) memberEvent, (Response2) state);
    }

    public static BiFunction getInstance() {
        return INSTANCE;
    }
}
