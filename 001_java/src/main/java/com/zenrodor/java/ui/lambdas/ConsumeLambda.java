/*
 * Shared, stateless Consumer that casts each argument to ListItem and hands it to
 * ItemListController.access$2000, returning nothing.
 */
package com.zenrodor.java.ui.lambdas;

import com.annimon.stream.function.Consumer;

final class ConsumeLambda implements Consumer {

    private static final ConsumeLambda INSTANCE = new ConsumeLambda();

    private ConsumeLambda(){}

    public static Consumer getInstance() {
        return INSTANCE;
    }

    @Override
    public final void accept(Object arg) {
        ItemListController.access$2000((ListItem) arg);
    }
}
