/*
 * Action that calls onObserverDisposed on the bound SessionStateHolder each time RxJava runs it.
 * It takes no input and holds nothing but the holder reference.
 */
package com.zenrodor.java.protection;

import io.reactivex.functions.Action;

final class DisposeAction implements Action {
    private final SessionStateHolder session;

    private DisposeAction(final SessionStateHolder session) {
        super();
        this.session = session;
    }

    @Override
    public final void run() {
        this.session.onObserverDisposed();
    }

    public static Action create(final SessionStateHolder session) {
        return new DisposeAction(session);
    }
}
