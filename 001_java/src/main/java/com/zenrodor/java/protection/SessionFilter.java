package com.zenrodor.java.protection;

import com.zenrodor.java.settings.ZenrodorSettings;

import io.reactivex.functions.Predicate;

final class SessionFilter implements Predicate {
    private final ProtectionController controller;

    private SessionFilter(ProtectionController controller) {
        this.controller = controller;
    }

    public final boolean test(Object settings) {
        return this.controller.isValidSession((ZenrodorSettings) settings);
    }

    public static Predicate of(ProtectionController controller) {
        return new SessionFilter(controller);
    }
}
