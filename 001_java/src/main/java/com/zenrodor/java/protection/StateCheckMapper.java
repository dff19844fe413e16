package com.zenrodor.java.protection;

import com.zenrodor.java.settings.ZenrodorSettings;

import io.reactivex.functions.Function;

final class StateCheckMapper implements Function {
    private static final StateCheckMapper INSTANCE = new StateCheckMapper();

    private StateCheckMapper() {
    }

    public final Object apply(Object settings) {
        try {
            return ProtectionController.access$2400((ZenrodorSettings) settings);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    public static Function lambdaFactory$() {
        return INSTANCE;
    }

    private static <T extends Throwable> RuntimeException rethrow$(Throwable x) throws T {
        throw (T) x;
    }
}
