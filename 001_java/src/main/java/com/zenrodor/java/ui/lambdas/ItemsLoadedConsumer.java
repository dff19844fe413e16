/*
 * Adapts an RxJava success Consumer that hands a loaded list of BrowserItem to onItemsLoaded on
 * the controller passed to create. Unlike the singleton helpers, each instance is bound to one
 * controller.
 */
package com.zenrodor.java.ui.lambdas;

import java.util.List;

final class ItemsLoadedConsumer implements io.reactivex.functions.Consumer<List<BrowserItem>> {

    private final ItemListController controller;

    private ItemsLoadedConsumer(ItemListController controller) {
        this.controller = controller;
    }

    @Override
    public void accept(List<BrowserItem> items) throws Exception {
        controller.onItemsLoaded(items);
    }

    public static io.reactivex.functions.Consumer<List<BrowserItem>> create(ItemListController controller) {
        return new ItemsLoadedConsumer(controller);
    }
}
