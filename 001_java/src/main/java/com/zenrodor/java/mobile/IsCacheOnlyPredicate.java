/*
 * Singleton stream predicate that accepts MobileLocationItems reporting isCacheOnly as true.
 */
package com.zenrodor.java.mobile;

import com.annimon.stream.function.Predicate;

final class IsCacheOnlyPredicate implements Predicate {

    private static final IsCacheOnlyPredicate INSTANCE = new IsCacheOnlyPredicate();

    private IsCacheOnlyPredicate() {
    }

    @Override
    public final boolean test(Object item) {
        return ((MobileLocationItem) item).isCacheOnly();
    }

    public static Predicate getInstance() {
        return INSTANCE;
    }
}
