/*
 * Binds a controller and a list, and on each subscription passes both with that subscription's
 * emitter to ListBrowserController._lambda$setAll$2, which decides what the Observable emits.
 */
package com.zenrodor.java.ui.session.browser.list;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.List;

final class SetAllRowEmitter implements ObservableOnSubscribe {
    private final ListBrowserController arg$1;
    private final List arg$2;

    private SetAllRowEmitter(ListBrowserController listBrowserController, List list) {
        this.arg$1 = listBrowserController;
        this.arg$2 = list;
    }

    /**
     * Runs once per subscriber, so a second subscription calls the controller method again with a
     * new emitter.
     */
    public void subscribe(ObservableEmitter observableEmitter) {
        try {
            ListBrowserController._lambda$setAll$2(this.arg$1, this.arg$2, observableEmitter);
        } catch (Throwable e) {
            // Any Throwable, checked or not, is rethrown unchanged rather than wrapped.
            throw sneakyThrow(e);
        }
    }

    public static ObservableOnSubscribe lambdaFactory$(ListBrowserController listBrowserController, List list) {
        return new SetAllRowEmitter(listBrowserController, list);
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }
}
