package com.zenrodor.java.ui.session.browser.list;

import java.util.function.Predicate;

import javafx.scene.Node;

final class ListBrowserControllerLambda8 implements Predicate {
    private static final ListBrowserControllerLambda8 instance = new ListBrowserControllerLambda8();

    private ListBrowserControllerLambda8() {
    }

    public boolean test(Object obj) {
        return ListBrowserController._lambda$diff$6((Node) obj);
    }

    public static Predicate lambdaFactory$() {
        return instance;
    }
}
