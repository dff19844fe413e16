/*
 * Casts each input to BrowserItem and returns what its fs() gives back. lambdaFactory$ hands out
 * the same single stateless instance every time.
 */
package com.zenrodor.java.ui.session.browser;

import com.zenrodor.java.ui.lambdas.BrowserItem;

import java.util.function.Function;

final class DroppedItemsDataItemFunction implements Function {
    private static final DroppedItemsDataItemFunction instance = new DroppedItemsDataItemFunction();

    private DroppedItemsDataItemFunction() {
    }

    @Override
    public final Object apply(Object obj) {
        // A non-BrowserItem argument fails here with ClassCastException.
        return ((BrowserItem) obj).fs();
    }

    public static Function lambdaFactory$() {
        return instance;
    }
}
