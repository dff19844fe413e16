/*
 * Adapts a JavaFX change listener to ListBrowserController: each change of the observed value is
 * passed, with the controller it was built for, to the controller's static _lambda$initHeader$19
 * method.
 */
package com.zenrodor.java.ui.session.browser.list;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class ListBrowserControllerLambda21 implements ChangeListener {
    private final ListBrowserController arg$1;

    private ListBrowserControllerLambda21(ListBrowserController listBrowserController) {
        this.arg$1 = listBrowserController;
    }

    public void changed(ObservableValue observableValue, Object obj, Object obj2) {
        // Both values are cast to Number, so the observed value must hold numbers; any other type
        // throws ClassCastException here.
        ListBrowserController._lambda$initHeader$19(this.arg$1, observableValue, (Number) obj, (Number) obj2);
    }

    public static ChangeListener lambdaFactory$(ListBrowserController listBrowserController) {
        return new ListBrowserControllerLambda21(listBrowserController);
    }
}
