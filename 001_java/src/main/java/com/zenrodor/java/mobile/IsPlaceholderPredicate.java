/*
 * Singleton stream predicate that accepts MobileLocationItems reporting isPlaceholder as true.
 */
package com.zenrodor.java.mobile;

import com.annimon.stream.function.Predicate;

final class IsPlaceholderPredicate implements Predicate {

    private static final IsPlaceholderPredicate INSTANCE = new IsPlaceholderPredicate();

    private IsPlaceholderPredicate() {
    }

    @Override
    public final boolean test(Object mobileLocationItem) {
        // Any other object type throws ClassCastException.
        return ((MobileLocationItem) mobileLocationItem).isPlaceholder();
    }

    public static Predicate getInstance() {
        return INSTANCE;
    }
}
