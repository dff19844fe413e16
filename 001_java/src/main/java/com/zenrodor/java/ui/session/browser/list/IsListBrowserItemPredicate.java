/*
 * Adapts the static ListBrowserController._lambda$diff$6 check on a JavaFX Node to the raw
 * Predicate interface, through one stateless shared instance.
 */
package com.zenrodor.java.ui.session.browser.list;

import java.util.function.Predicate;

import javafx.scene.Node;

final class IsListBrowserItemPredicate implements Predicate {
    private static final IsListBrowserItemPredicate instance = new IsListBrowserItemPredicate();

    private IsListBrowserItemPredicate() {
    }

    /**
     * The Node cast runs first, so a non-Node argument throws ClassCastException before the check.
     */
    public boolean test(Object obj) {
        return ListBrowserController._lambda$diff$6((Node) obj);
    }

    public static Predicate lambdaFactory$() {
        return instance;
    }
}
