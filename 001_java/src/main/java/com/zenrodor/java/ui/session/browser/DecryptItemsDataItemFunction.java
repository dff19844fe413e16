/*
 * Maps each input, cast to BrowserItem, to the value of its fs() call. Only one stateless instance
 * exists, and lambdaFactory$ returns it every time.
 */
package com.zenrodor.java.ui.session.browser;

import com.zenrodor.java.ui.lambdas.BrowserItem;

import java.util.function.Function;

final class DecryptItemsDataItemFunction implements Function {
    private static final DecryptItemsDataItemFunction instance = new DecryptItemsDataItemFunction();

    private DecryptItemsDataItemFunction() {
    }

    @Override
    public final Object apply(Object obj) {
        // Any input that is not a BrowserItem throws ClassCastException here.
        return ((BrowserItem) obj).fs();
    }

    public static Function lambdaFactory$() {
        return instance;
    }
}
