/*
 * Predicate that casts its argument to BrowserItem and accepts it only when isEncrypted() returns
 * true. lambdaFactory$ always returns the single stateless instance.
 */
package com.zenrodor.java.ui.session.browser;

import com.zenrodor.java.ui.lambdas.BrowserItem;

import java.util.function.Predicate;

final class IsEncryptedPredicate implements Predicate {
    private static final IsEncryptedPredicate instance = new IsEncryptedPredicate();

    private IsEncryptedPredicate() {
    }

    @Override
    public final boolean test(Object obj) {
        return ((BrowserItem) obj).isEncrypted();
    }

    public static Predicate lambdaFactory$() {
        return instance;
    }
}
