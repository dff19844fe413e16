/*
 * Wraps ItemListController.isFolder as a single shared, stateless Predicate over ListItem, so
 * stream filters can keep only folder entries.
 */
package com.zenrodor.java.ui.lambdas;

import com.annimon.stream.function.Predicate;

final class IsFolderPredicate implements Predicate<ListItem> {

    private static final IsFolderPredicate INSTANCE = new IsFolderPredicate();

    private IsFolderPredicate() {
    }

    @Override
    public boolean test(ListItem item) {
        return ItemListController.isFolder(item);
    }

    public static Predicate<ListItem> getInstance() {
        return INSTANCE;
    }
}
