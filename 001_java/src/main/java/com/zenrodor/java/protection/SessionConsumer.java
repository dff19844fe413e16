package com.zenrodor.java.protection;

import com.zenrodor.java.settings.ZenrodorSettings;

import io.reactivex.functions.Consumer;

final class SessionConsumer implements Consumer {
    private final ProtectionController controller;

    private SessionConsumer(ProtectionController controller) {
        this.controller = controller;
    }

    public final void accept(Object settings) {
        ProtectionController.access$2900(this.controller, (ZenrodorSettings) settings);
    }

    public static Consumer of(ProtectionController controller) {
        return new SessionConsumer(controller);
    }
}
