package com.zenrodor.java.ui.session.browser.list;

import java.util.ArrayList;
import java.util.function.Supplier;

final class ListBrowserControllerLambda3 implements Supplier {
    private static final ListBrowserControllerLambda3 instance = new ListBrowserControllerLambda3();

    private ListBrowserControllerLambda3() {
    }

    public Object get() {
        return new ArrayList();
    }

    public static Supplier lambdaFactory$() {
        return instance;
    }
}
