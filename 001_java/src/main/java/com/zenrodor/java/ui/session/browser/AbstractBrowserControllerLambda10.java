package com.zenrodor.java.ui.session.browser;

import java.util.ArrayList;
import java.util.function.Supplier;

final class AbstractBrowserControllerLambda10 implements Supplier {
    private static final AbstractBrowserControllerLambda10 instance = new AbstractBrowserControllerLambda10();

    private AbstractBrowserControllerLambda10() {
    }

    @Override
    public final Object get() {
        return new ArrayList();
    }

    public static Supplier lambdaFactory$() {
        return instance;
    }
}
