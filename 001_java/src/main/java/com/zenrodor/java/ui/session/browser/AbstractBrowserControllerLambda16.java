package com.zenrodor.java.ui.session.browser;

import java.util.ArrayList;
import java.util.function.Supplier;

final class AbstractBrowserControllerLambda16 implements Supplier {
    private static final AbstractBrowserControllerLambda16 instance = new AbstractBrowserControllerLambda16();

    private AbstractBrowserControllerLambda16() {
    }

    @Override
    public final Object get() {
        return new ArrayList();
    }

    public static Supplier lambdaFactory$() {
        return instance;
    }
}
