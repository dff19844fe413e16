/*
 * Function that passes a Status with the stored controller to ProtectionController.access$3500 and
 * returns that call's result unchanged.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.status.Status;

import io.reactivex.functions.Function;

final class ResultMapper implements Function {
    private final ProtectionController controller;

    private ResultMapper(ProtectionController controller) {
        this.controller = controller;
    }

    public final Object apply(Object status) {
        return ProtectionController.access$3500(this.controller, (Status) status);
    }

    public static Function of(ProtectionController controller) {
        return new ResultMapper(controller);
    }
}
