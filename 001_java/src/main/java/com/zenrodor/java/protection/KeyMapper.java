package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.protection.Response2;

import io.reactivex.functions.Function;

final class KeyMapper {

    static Function<Response2, Object> getInstance() {
        return Response2::getKey;
    }
}
