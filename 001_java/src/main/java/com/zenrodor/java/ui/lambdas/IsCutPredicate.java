/*
 * Wraps ItemListController.isCut as a single shared, stateless Predicate over ListItem, so stream
 * filters can keep only cut entries.
 */
package com.zenrodor.java.ui.lambdas;

import com.annimon.stream.function.Predicate;

final class IsCutPredicate implements Predicate<ListItem> {

    private static final IsCutPredicate INSTANCE = new IsCutPredicate();

    private IsCutPredicate() {
    }

    @Override
    public boolean test(ListItem item) {
        return ItemListController.isCut(item);
    }

    public static Predicate<ListItem> getInstance() {
        return INSTANCE;
    }
}
