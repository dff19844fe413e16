/*
 * Forwards each ListItem to ItemListController.updateItem, exposed as one shared stateless
 * Consumer, so stream forEach calls can refresh many entries.
 */
package com.zenrodor.java.ui.lambdas;

import com.annimon.stream.function.Consumer;

final class UpdateItemConsumer implements Consumer<ListItem> {

    private static final UpdateItemConsumer INSTANCE = new UpdateItemConsumer();

    private UpdateItemConsumer() {
    }

    @Override
    public void accept(ListItem item) {
        ItemListController.updateItem(item);
    }

    public static Consumer<ListItem> getInstance() {
        return INSTANCE;
    }
}
