/*
 * Routes an error object to the static ListBrowserController._lambda$setAll$4 through one shared
 * stateless consumer, rethrowing anything it throws unchanged.
 */
package com.zenrodor.java.ui.session.browser.list;

import io.reactivex.functions.Consumer;

final class SetAllErrorConsumer implements Consumer {
    private static final SetAllErrorConsumer instance = new SetAllErrorConsumer();

    private SetAllErrorConsumer() {
    }

    public void accept(Object obj) {
        try {
            // A non-Throwable argument fails at this cast with ClassCastException.
            ListBrowserController._lambda$setAll$4((Throwable) obj);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static Consumer lambdaFactory$() {
        return instance;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }
}
