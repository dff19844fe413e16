/*
 * Wraps ItemListController.isSelected as one shared, stateless Predicate over ListItem, so stream
 * filters can keep only selected entries.
 */
package com.zenrodor.java.ui.lambdas;

import com.annimon.stream.function.Predicate;

final class IsSelectedPredicate implements Predicate<ListItem> {

    private static final IsSelectedPredicate INSTANCE = new IsSelectedPredicate();

    private IsSelectedPredicate() {
    }

    @Override
    public boolean test(ListItem item) {
        return ItemListController.isSelected(item);
    }

    public static Predicate<ListItem> getInstance() {
        return INSTANCE;
    }
}
