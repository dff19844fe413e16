package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.status.AuthEvent;

import io.reactivex.functions.Function;

final class ActiveStateMapper implements Function {
    private final ProtectionController controller;

    private ActiveStateMapper(ProtectionController controller) {
        this.controller = controller;
    }

    public final Object apply(Object memberEvent) {
        try {
            return ProtectionController.access$2500(this.controller, (AuthEvent) memberEvent);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    public static Function of(ProtectionController controller) {
        return new ActiveStateMapper(controller);
    }

    private static <T extends Throwable> RuntimeException rethrow$(Throwable x) throws T {
        throw (T) x;
    }
}
