/*
 * Wraps ItemListController.isEnabled as one shared, stateless Predicate over ListItem, so stream
 * filters can keep only enabled entries.
 */
package com.zenrodor.java.ui.lambdas;

import com.annimon.stream.function.Predicate;

final class IsEnabledPredicate implements Predicate<ListItem> {

    private static final IsEnabledPredicate INSTANCE = new IsEnabledPredicate();

    private IsEnabledPredicate() {
    }

    @Override
    public boolean test(ListItem item) {
        return ItemListController.isEnabled(item);
    }

    public static Predicate<ListItem> getInstance() {
        return INSTANCE;
    }
}
