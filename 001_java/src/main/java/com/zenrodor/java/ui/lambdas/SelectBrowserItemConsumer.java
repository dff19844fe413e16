/*
 * Shared stateless consumer that sets the given browser item's selected flag to true; it casts, so
 * only browser items may reach it.
 */
package com.zenrodor.java.ui.lambdas;

import com.annimon.stream.function.Consumer;

final class SelectBrowserItemConsumer implements Consumer {
    private static final SelectBrowserItemConsumer INSTANCE = new SelectBrowserItemConsumer();

    private SelectBrowserItemConsumer() { }

    public final void accept(Object o) {
        ((BrowserItem) o).setSelected(true);
    }

    public static Consumer getInstance() {
        return INSTANCE;
    }
}
