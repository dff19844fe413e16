package com.zenrodor.java.ui.session.browser;

import com.zenrodor.java.ui.lambdas.BrowserItem;

import java.util.function.Function;

final class AbstractBrowserControllerLambda9 implements Function {
    private static final AbstractBrowserControllerLambda9 instance = new AbstractBrowserControllerLambda9();

    private AbstractBrowserControllerLambda9() {
    }

    @Override
    public final Object apply(Object obj) {
        return ((BrowserItem) obj).fs();
    }

    public static Function lambdaFactory$() {
        return instance;
    }
}
