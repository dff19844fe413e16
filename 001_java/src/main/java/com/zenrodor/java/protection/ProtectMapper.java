/*
 * Turns a state that has to be locked into a new Protected state of the owning ProtectionService.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.protection.Response2;

import io.reactivex.functions.Function;

final class ProtectMapper {
    static Function<Response2, Response2> create(ProtectionService owner) {
        return response -> owner.protect(response);
    }
}
