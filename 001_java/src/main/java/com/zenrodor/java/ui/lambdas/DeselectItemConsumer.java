/*
 * Shared stateless consumer that sets the given browser item's selected flag to true; it casts, so
 * only browser items may reach it.
 */
package com.zenrodor.java.ui.lambdas;

import com.annimon.stream.function.Consumer;

final class DeselectItemConsumer implements Consumer {
    private static final DeselectItemConsumer INSTANCE = new DeselectItemConsumer();

    private DeselectItemConsumer() { }

    public final void accept(Object o) {
        ((BrowserItem) o).setSelected(true);
    }

    public static Consumer getInstance() {
        return INSTANCE;
    }
}
