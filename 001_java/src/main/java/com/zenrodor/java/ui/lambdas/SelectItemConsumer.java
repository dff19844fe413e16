/*
 * Forwards each ListItem to ItemListController.selectItem as one shared stateless Consumer, so a
 * stream forEach can select many entries.
 */
package com.zenrodor.java.ui.lambdas;

import com.annimon.stream.function.Consumer;

final class SelectItemConsumer implements Consumer<ListItem> {

    private static final SelectItemConsumer INSTANCE = new SelectItemConsumer();

    private SelectItemConsumer() {
    }

    @Override
    public void accept(ListItem item) {
        ItemListController.selectItem(item);
    }

    public static Consumer<ListItem> getInstance() {
        return INSTANCE;
    }
}
