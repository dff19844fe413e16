/*
 * Binds one controller and, on each accept call, passes it with the received object cast to Member
 * to ListBrowserController._lambda$setAll$3.
 */
package com.zenrodor.java.ui.session.browser.list;

import com.zenrodor.java.common.collection.Member;

import io.reactivex.functions.Consumer;

final class SetAllRowConsumer implements Consumer {
    private final ListBrowserController arg$1;

    private SetAllRowConsumer(ListBrowserController listBrowserController) {
        this.arg$1 = listBrowserController;
    }

    public void accept(Object obj) {
        try {
            // The Member cast happens before the call, so a wrong element type throws
            // ClassCastException here.
            ListBrowserController._lambda$setAll$3(this.arg$1, (Member) obj);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * A new instance is made per call because each holds its own controller.
     */
    public static Consumer lambdaFactory$(ListBrowserController listBrowserController) {
        return new SetAllRowConsumer(listBrowserController);
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }
}
