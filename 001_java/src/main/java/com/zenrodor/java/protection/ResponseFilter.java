package com.zenrodor.java.protection;

import com.zenrodor.java.protection.http.response.Response;

import io.reactivex.functions.Predicate;

final class ResponseFilter implements Predicate<Response> {
    private static final ResponseFilter INSTANCE = new ResponseFilter();

    private ResponseFilter() {
    }

    @Override
    public boolean test(Response t) throws Exception {
        return ProtectionService.acceptsResponse(t);
    }

    public static Predicate<Response> instance() {
        return INSTANCE;
    }
}
