/*
 * Shared stateless consumer that marks an entry selected; it casts to BrowserItem, so callers
 * filter out headers first, as expandHeaders does.
 */
package com.zenrodor.java.ui.lambdas;

import com.annimon.stream.function.Consumer;

final class SelectItemConsumer2 implements Consumer {
    private static final SelectItemConsumer2 INSTANCE = new SelectItemConsumer2();

    private SelectItemConsumer2() { }

    public final void accept(Object o) {
        ((BrowserItem) o).setSelected(true);
    }

    public static Consumer getInstance() {
        return INSTANCE;
    }
}
