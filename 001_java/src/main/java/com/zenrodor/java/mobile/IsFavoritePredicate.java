/*
 * Singleton stream predicate that accepts MobileLocationItems reporting isFavorite as true.
 */
package com.zenrodor.java.mobile;

import com.annimon.stream.function.Predicate;

final class IsFavoritePredicate implements Predicate {

    private static final IsFavoritePredicate INSTANCE = new IsFavoritePredicate();

    private IsFavoritePredicate() {
    }

    @Override
    public final boolean test(Object item) {
        return ((MobileLocationItem) item).isFavorite();
    }

    public static Predicate getInstance() {
        return INSTANCE;
    }
}
