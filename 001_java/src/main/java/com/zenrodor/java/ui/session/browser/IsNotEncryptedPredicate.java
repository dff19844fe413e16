/*
 * Predicate whose test casts the argument to BrowserItem and returns whatever
 * AbstractBrowserController's static _lambda$encrypt$8 returns for it. lambdaFactory$ returns the
 * same stateless instance on every call.
 */
package com.zenrodor.java.ui.session.browser;

import com.zenrodor.java.ui.lambdas.BrowserItem;

import java.util.function.Predicate;

final class IsNotEncryptedPredicate implements Predicate {
    private static final IsNotEncryptedPredicate instance = new IsNotEncryptedPredicate();

    private IsNotEncryptedPredicate() {
    }

    @Override
    public final boolean test(Object obj) {
        // A non-BrowserItem argument throws ClassCastException before the controller is reached.
        return AbstractBrowserController._lambda$encrypt$8((BrowserItem) obj);
    }

    public static Predicate lambdaFactory$() {
        return instance;
    }
}
