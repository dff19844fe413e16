package com.zenrodor.java.protection;

import com.zenrodor.java.protection.http.response.Response;

import io.reactivex.functions.BiFunction;

final class LifecycleEventResponseCombiner implements BiFunction<LifecycleEvent, Response, Object> {
    private static final LifecycleEventResponseCombiner INSTANCE = new LifecycleEventResponseCombiner();

    private LifecycleEventResponseCombiner() {
    }

    @Override
    public Object apply(LifecycleEvent event, Response response) throws Exception {
        return ProtectionService.combineEventAndResponse(event, response);
    }

    public static BiFunction<LifecycleEvent, Response, Object> instance() {
        return INSTANCE;
    }
}
