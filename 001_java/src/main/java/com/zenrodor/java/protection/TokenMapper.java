/*
 * Supplies an RxJava function that replaces each Response2 with the ProtectionSettings its
 * getSettings method returns.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.protection.ProtectionSettings;
import com.zenrodor.java.c.h.protection.Response2;

import io.reactivex.functions.Function;

final class TokenMapper {

    static Function<Response2, ProtectionSettings> getInstance() {
        return Response2::getSettings;
    }
}
