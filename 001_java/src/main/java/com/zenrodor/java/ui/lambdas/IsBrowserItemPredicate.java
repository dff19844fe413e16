/*
 * Shared stateless predicate that passes any BrowserItem whatever its selection state; selectAll
 * uses it to keep headers out of the consumer's cast.
 */
package com.zenrodor.java.ui.lambdas;

import com.annimon.stream.function.Predicate;

final class IsBrowserItemPredicate implements Predicate {
    private static final IsBrowserItemPredicate INSTANCE = new IsBrowserItemPredicate();

    private IsBrowserItemPredicate() { }

    @Override
    public final boolean test(Object o) {
        return o instanceof BrowserItem;
    }

    public static Predicate lambdaFactory$() {
        return INSTANCE;
    }
}
