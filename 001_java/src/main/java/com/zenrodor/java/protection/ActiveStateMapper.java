/*
 * Function that turns an AuthEvent into whatever SessionStateHolder.settingsOnSetupCheck returns
 * for the controller captured when create() built it, so one mapper is bound to one controller.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.status.AuthEvent;

import io.reactivex.functions.Function;

final class ActiveStateMapper implements Function {
    private final SessionStateHolder controller;

    private ActiveStateMapper(SessionStateHolder controller) {
        this.controller = controller;
    }

    public final Object apply(Object memberEvent) {
        try {
            return SessionStateHolder.settingsOnSetupCheck(this.controller, (AuthEvent) memberEvent);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static Function create(SessionStateHolder controller) {
        return new ActiveStateMapper(controller);
    }

    /**
     * Rethrows any Throwable, checked or not, without wrapping; the cast to the inferred unchecked
     * T is erased, so apply() can let checked exceptions escape.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
