/*
 * Wraps ItemListController.isVisible as one shared, stateless Predicate over ListItem, so stream
 * filters can reuse a single instance for every call.
 */
package com.zenrodor.java.ui.lambdas;

import com.annimon.stream.function.Predicate;

final class IsVisiblePredicate implements Predicate<ListItem> {

    private static final IsVisiblePredicate INSTANCE = new IsVisiblePredicate();

    private IsVisiblePredicate() {
    }

    @Override
    public boolean test(ListItem item) {
        return ItemListController.isVisible(item);
    }

    public static Predicate<ListItem> getInstance() {
        return INSTANCE;
    }
}
