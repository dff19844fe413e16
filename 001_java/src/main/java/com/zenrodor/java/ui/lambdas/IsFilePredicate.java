/*
 * Wraps ItemListController.isFile as a single shared, stateless Predicate over ListItem, so stream
 * filters can keep only file entries.
 */
package com.zenrodor.java.ui.lambdas;

import com.annimon.stream.function.Predicate;

final class IsFilePredicate implements Predicate<ListItem> {

    private static final IsFilePredicate INSTANCE = new IsFilePredicate();

    private IsFilePredicate() {
    }

    @Override
    public boolean test(ListItem item) {
        return ItemListController.isFile(item);
    }

    public static Predicate<ListItem> getInstance() {
        return INSTANCE;
    }
}
