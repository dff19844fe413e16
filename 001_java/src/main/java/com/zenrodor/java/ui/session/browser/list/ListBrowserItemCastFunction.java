/*
 * Adapts the static ListBrowserController._lambda$diff$7 mapping of a JavaFX Node to the raw
 * Function interface, through one stateless shared instance.
 */
package com.zenrodor.java.ui.session.browser.list;

import java.util.function.Function;

import javafx.scene.Node;

final class ListBrowserItemCastFunction implements Function {
    private static final ListBrowserItemCastFunction instance = new ListBrowserItemCastFunction();

    private ListBrowserItemCastFunction() {
    }

    /**
     * A non-Node argument throws ClassCastException at the cast.
     */
    public Object apply(Object obj) {
        return ListBrowserController._lambda$diff$7((Node) obj);
    }

    public static Function lambdaFactory$() {
        return instance;
    }
}
