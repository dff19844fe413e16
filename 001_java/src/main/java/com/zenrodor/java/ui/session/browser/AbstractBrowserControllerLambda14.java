package com.zenrodor.java.ui.session.browser;

import com.zenrodor.java.ui.lambdas.BrowserItem;

import java.util.function.Predicate;

final class AbstractBrowserControllerLambda14 implements Predicate {
    private static final AbstractBrowserControllerLambda14 instance = new AbstractBrowserControllerLambda14();

    private AbstractBrowserControllerLambda14() {
    }

    @Override
    public final boolean test(Object obj) {
        return ((BrowserItem) obj).isEncrypted();
    }

    public static Predicate lambdaFactory$() {
        return instance;
    }
}
