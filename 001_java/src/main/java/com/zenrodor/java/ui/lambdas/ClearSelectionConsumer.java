/*
 * Passes each ListItem to ItemListController.clearSelection as one shared stateless Consumer, so a
 * stream forEach can clear selection across a whole list.
 */
package com.zenrodor.java.ui.lambdas;

import com.annimon.stream.function.Consumer;

final class ClearSelectionConsumer implements Consumer<ListItem> {

    private static final ClearSelectionConsumer INSTANCE = new ClearSelectionConsumer();

    private ClearSelectionConsumer() {
    }

    @Override
    public void accept(ListItem item) {
        ItemListController.clearSelection(item);
    }

    public static Consumer<ListItem> getInstance() {
        return INSTANCE;
    }
}
