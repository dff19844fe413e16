/*
 * Shared stateless consumer that sets the given browser item's selected flag to false; callers
 * must filter to browser items because of the cast.
 */
package com.zenrodor.java.ui.lambdas;

import com.annimon.stream.function.Consumer;

final class DeselectFolderConsumer implements Consumer {
    private static final DeselectFolderConsumer INSTANCE = new DeselectFolderConsumer();

    private DeselectFolderConsumer() { }

    public final void accept(Object o) {
        ((BrowserItem) o).setSelected(false);
    }

    public static Consumer getInstance() {
        return INSTANCE;
    }
}
