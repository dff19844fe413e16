/*
 * Stateless predicate that passes an AuthEvent on only when SessionStateHolder.isIdleForRestore
 * accepts it; one shared instance serves every caller.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.status.AuthEvent;

import io.reactivex.functions.Predicate;

final class StateCheckFilter implements Predicate {
    private static final StateCheckFilter INSTANCE = new StateCheckFilter();

    private StateCheckFilter() {
    }

    public final boolean test(Object memberEvent) {
        try {
            return SessionStateHolder.isIdleForRestore((AuthEvent) memberEvent);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static Predicate getInstance() {
        return INSTANCE;
    }

    /**
     * Lets checked exceptions leave test() unwrapped; the cast to the unchecked type T is erased
     * at run time.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
