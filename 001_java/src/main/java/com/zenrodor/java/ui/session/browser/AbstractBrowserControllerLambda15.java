package com.zenrodor.java.ui.session.browser;

import com.zenrodor.java.ui.lambdas.BrowserItem;

import java.util.function.Function;

final class AbstractBrowserControllerLambda15 implements Function {
    private static final AbstractBrowserControllerLambda15 instance = new AbstractBrowserControllerLambda15();

    private AbstractBrowserControllerLambda15() {
    }

    @Override
    public final Object apply(Object obj) {
        return ((BrowserItem) obj).fs();
    }

    public static Function lambdaFactory$() {
        return instance;
    }
}
