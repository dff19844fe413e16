/*
 * Consumer that hands each ZenrodorSettings to SessionStateHolder.runRefreshUser for the captured
 * controller. It has no rethrow helper, so only unchecked exceptions can leave accept().
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.settings.ZenrodorSettings;

import io.reactivex.functions.Consumer;

final class SessionConsumer implements Consumer {
    private final SessionStateHolder controller;

    private SessionConsumer(SessionStateHolder controller) {
        this.controller = controller;
    }

    public final void accept(Object settings) {
        SessionStateHolder.runRefreshUser(this.controller, (ZenrodorSettings) settings);
    }

    public static Consumer create(SessionStateHolder controller) {
        return new SessionConsumer(controller);
    }
}
