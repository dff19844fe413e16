package com.zenrodor.java.protection;

import com.zenrodor.java.common.util.Member;
import com.zenrodor.java.protection.model.state.Response2;
import com.zenrodor.java.protection.model.state.SyncItemState;

import io.reactivex.functions.BiFunction;

final class StateCombiner implements BiFunction {
    private static final StateCombiner INSTANCE = new StateCombiner();

    private StateCombiner() {
    }

    public final Object apply(Object memberEvent, Object state) {
        return new Member<>((SyncItemState) memberEvent, (Response2) state);
    }

    public static BiFunction lambdaFactory$() {
        return INSTANCE;
    }
}
