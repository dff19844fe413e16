/*
 * Builds an RxJava function that turns each Response2 into whatever the captured
 * ProtectionService's mapResponse returns, typed only as Object downstream.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.protection.Response2;

import io.reactivex.functions.Function;

final class AccountStateMapper {

    static Function<Response2, Object> create(ProtectionService service) {
        return itemStateResponse -> service.mapResponse(itemStateResponse);
    }
}
