/*
 * Stateless function that turns ZenrodorSettings into whatever
 * SessionStateHolder.toCredentialRequest builds from them; one shared instance serves every
 * caller.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.settings.ZenrodorSettings;

import io.reactivex.functions.Function;

final class StateCheckMapper implements Function {
    private static final StateCheckMapper INSTANCE = new StateCheckMapper();

    private StateCheckMapper() {
    }

    public final Object apply(Object settings) {
        try {
            return SessionStateHolder.toCredentialRequest((ZenrodorSettings) settings);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static Function getInstance() {
        return INSTANCE;
    }

    /**
     * Rethrows checked exceptions from toCredentialRequest without wrapping, since apply() cannot
     * declare them.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
