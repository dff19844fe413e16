package com.zenrodor.java.ui.session.browser;

import com.zenrodor.java.ui.lambdas.BrowserItem;

import java.util.function.Function;

final class AbstractBrowserControllerLambda12 implements Function {
    private static final AbstractBrowserControllerLambda12 instance = new AbstractBrowserControllerLambda12();

    private AbstractBrowserControllerLambda12() {
    }

    @Override
    public final Object apply(Object obj) {
        return ((BrowserItem) obj).fs();
    }

    public static Function lambdaFactory$() {
        return instance;
    }
}
