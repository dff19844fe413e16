/*
 * Maps a ListItem to its BrowserItem through ItemListController.getBrowserItem, exposed as one
 * shared stateless Function for reuse in stream map steps.
 */
package com.zenrodor.java.ui.lambdas;

import com.annimon.stream.function.Function;

final class GetItemFunction implements Function<ListItem, BrowserItem> {

    private static final GetItemFunction INSTANCE = new GetItemFunction();

    private GetItemFunction() {
    }

    @Override
    public BrowserItem apply(ListItem item) {
        return ItemListController.getBrowserItem(item);
    }

    public static Function<ListItem, BrowserItem> getInstance() {
        return INSTANCE;
    }
}
