/*
 * Consumer that passes each Status with the stored controller to ProtectionController.access$1500,
 * discarding nothing but also returning nothing.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.status.Status;

import io.reactivex.functions.Consumer;

final class StatusConsumer implements Consumer {
    private final ProtectionController controller;

    private StatusConsumer(ProtectionController controller) {
        this.controller = controller;
    }

    public final void accept(Object status) {
        try {
            ProtectionController.access$1500(this.controller, (Status) status);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static Consumer of(ProtectionController controller) {
        return new StatusConsumer(controller);
    }

    /**
     * Lets checked exceptions from that call leave accept() unwrapped; the cast to the unchecked
     * type T is erased at run time.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
