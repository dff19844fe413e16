package com.zenrodor.java.ui.session.browser.list;

import java.util.function.Function;

import javafx.scene.Node;

final class ListBrowserControllerLambda9 implements Function {
    private static final ListBrowserControllerLambda9 instance = new ListBrowserControllerLambda9();

    private ListBrowserControllerLambda9() {
    }

    public Object apply(Object obj) {
        return ListBrowserController._lambda$diff$7((Node) obj);
    }

    public static Function lambdaFactory$() {
        return instance;
    }
}
