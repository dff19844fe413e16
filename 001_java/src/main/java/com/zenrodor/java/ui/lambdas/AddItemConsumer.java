/*
 * Stream Consumer that adds each ListItem through addItem on the controller bound at create. It is
 * an instance call rather than a static one, so every controller needs its own consumer.
 */
package com.zenrodor.java.ui.lambdas;

import com.annimon.stream.function.Consumer;

final class AddItemConsumer implements Consumer<ListItem> {

    private final ItemListController controller;

    private AddItemConsumer(ItemListController controller) {
        this.controller = controller;
    }

    @Override
    public void accept(ListItem item) {
        controller.addItem(item);
    }

    public static Consumer<ListItem> create(ItemListController controller) {
        return new AddItemConsumer(controller);
    }
}
