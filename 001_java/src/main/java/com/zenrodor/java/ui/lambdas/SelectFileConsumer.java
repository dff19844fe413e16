/*
 * Shared stateless consumer that marks an entry selected; it casts to BrowserItem, so callers
 * filter out headers first, as selectFiles does.
 */
package com.zenrodor.java.ui.lambdas;

import com.annimon.stream.function.Consumer;

final class SelectFileConsumer implements Consumer {
    private static final SelectFileConsumer INSTANCE = new SelectFileConsumer();

    private SelectFileConsumer() { }

    public final void accept(Object o) {
        ((BrowserItem) o).setSelected(true);
    }

    public static Consumer getInstance() {
        return INSTANCE;
    }
}
