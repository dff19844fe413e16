package com.zenrodor.java.ui.session.browser.list;

import com.zenrodor.java.common.collection.Member;

import io.reactivex.functions.Consumer;

final class ListBrowserControllerLambda5 implements Consumer {
    private final ListBrowserController arg$1;

    private ListBrowserControllerLambda5(ListBrowserController listBrowserController) {
        this.arg$1 = listBrowserController;
    }

    public void accept(Object obj) {
        try {
            ListBrowserController._lambda$setAll$3(this.arg$1, (Member) obj);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static Consumer lambdaFactory$(ListBrowserController listBrowserController) {
        return new ListBrowserControllerLambda5(listBrowserController);
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }
}
