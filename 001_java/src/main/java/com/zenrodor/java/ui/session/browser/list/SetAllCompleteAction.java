/*
 * Holds a controller, a list and a flag and passes all three unchanged to
 * ListBrowserController._lambda$setAll$5 when run.
 */
package com.zenrodor.java.ui.session.browser.list;

import io.reactivex.functions.Action;

import java.util.List;

final class SetAllCompleteAction implements Action {
    private final ListBrowserController arg$1;
    private final List arg$2;
    private final boolean arg$3;

    private SetAllCompleteAction(ListBrowserController listBrowserController, List list, boolean flag) {
        this.arg$1 = listBrowserController;
        this.arg$2 = list;
        this.arg$3 = flag;
    }

    public void run() {
        try {
            ListBrowserController._lambda$setAll$5(this.arg$1, this.arg$2, this.arg$3);
        } catch (Throwable e) {
            // sneakyThrow always throws, so this throw is never reached; it only lets the method
            // end without a return.
            throw sneakyThrow(e);
        }
    }

    /**
     * Builds a new instance on each call, since every call captures its own arguments.
     */
    public static Action lambdaFactory$(ListBrowserController listBrowserController, List list, boolean flag) {
        return new SetAllCompleteAction(listBrowserController, list, flag);
    }

    /**
     * T is erased at runtime, so ex is rethrown as-is, unwrapped even when checked, and no
     * RuntimeException is ever returned.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }
}
