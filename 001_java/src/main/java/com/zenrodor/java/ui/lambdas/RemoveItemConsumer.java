/*
 * Forwards each ListItem to ItemListController.removeItem, exposed as one shared stateless
 * Consumer, so stream forEach calls can remove many entries.
 */
package com.zenrodor.java.ui.lambdas;

import com.annimon.stream.function.Consumer;

final class RemoveItemConsumer implements Consumer<ListItem> {

    private static final RemoveItemConsumer INSTANCE = new RemoveItemConsumer();

    private RemoveItemConsumer() {
    }

    @Override
    public void accept(ListItem item) {
        ItemListController.removeItem(item);
    }

    public static Consumer<ListItem> getInstance() {
        return INSTANCE;
    }
}
