/*
 * Wraps ItemListController.hasChildren as one shared, stateless Predicate over ListItem, so stream
 * filters can keep only entries that have children.
 */
package com.zenrodor.java.ui.lambdas;

import com.annimon.stream.function.Predicate;

final class HasChildrenPredicate implements Predicate<ListItem> {

    private static final HasChildrenPredicate INSTANCE = new HasChildrenPredicate();

    private HasChildrenPredicate() {
    }

    @Override
    public boolean test(ListItem item) {
        return ItemListController.hasChildren(item);
    }

    public static Predicate<ListItem> getInstance() {
        return INSTANCE;
    }
}
