package com.zenrodor.java.ui.session.browser;

import java.util.ArrayList;
import java.util.function.Supplier;

final class AbstractBrowserControllerLambda13 implements Supplier {
    private static final AbstractBrowserControllerLambda13 instance = new AbstractBrowserControllerLambda13();

    private AbstractBrowserControllerLambda13() {
    }

    @Override
    public final Object get() {
        return new ArrayList();
    }

    public static Supplier lambdaFactory$() {
        return instance;
    }
}
