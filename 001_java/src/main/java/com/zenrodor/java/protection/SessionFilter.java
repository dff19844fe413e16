/*
 * Predicate that passes ZenrodorSettings on only when the captured controller's isSetupRequired
 * returns true for them; a non-ZenrodorSettings argument fails with ClassCastException.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.settings.ZenrodorSettings;

import io.reactivex.functions.Predicate;

final class SessionFilter implements Predicate {
    private final SessionStateHolder controller;

    private SessionFilter(SessionStateHolder controller) {
        this.controller = controller;
    }

    public final boolean test(Object settings) {
        return this.controller.isSetupRequired((ZenrodorSettings) settings);
    }

    public static Predicate create(SessionStateHolder controller) {
        return new SessionFilter(controller);
    }
}
