package com.zenrodor.java.ui.session.browser;

import com.zenrodor.java.ui.lambdas.BrowserItem;

import java.util.function.Predicate;

final class AbstractBrowserControllerLambda11 implements Predicate {
    private static final AbstractBrowserControllerLambda11 instance = new AbstractBrowserControllerLambda11();

    private AbstractBrowserControllerLambda11() {
    }

    @Override
    public final boolean test(Object obj) {
        return AbstractBrowserController._lambda$encrypt$8((BrowserItem) obj);
    }

    public static Predicate lambdaFactory$() {
        return instance;
    }
}
