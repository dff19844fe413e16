/*
 * Turns the Boolean outcome of an unlock check into the next lock state and keeps the failure
 * count in LockSettings up to date.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.protection.SyncItemRef;
import com.zenrodor.java.settings.LockSettings;

import io.reactivex.functions.Function;

final class ProtectionResultMapper implements Function {
    private final ProtectionService service;
    private final LockSettings settings;

    private ProtectionResultMapper(ProtectionService service, LockSettings settings) {
        this.service = service;
        this.settings = settings;
    }

    public final Object apply(Object result) {
        // Example: with 2 failed attempts stored, a wrong attempt sets 3 and stays Protected,
        // while a right one sets 0 and gives Released; a null result throws NullPointerException
        // when unboxed.
        if ((Boolean) result) {
            this.settings.setFailedAttempts(0);
            return this.service.createState(SyncItemRef.Released, false);
        } else {
            this.settings.setFailedAttempts(this.settings.getFailedAttempts() + 1);
            return this.service.createState(SyncItemRef.Protected, false);
        }
    }

    public static Function of(ProtectionService service, LockSettings settings) {
        return new ProtectionResultMapper(service, settings);
    }
}
