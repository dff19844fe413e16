/*
 * Supplies a fresh empty ArrayList on every get call, so the single shared supplier never hands
 * two callers the same list.
 */
package com.zenrodor.java.ui.session.browser.list;

import java.util.ArrayList;
import java.util.function.Supplier;

final class SelectedUiItemsListSupplier implements Supplier {
    private static final SelectedUiItemsListSupplier instance = new SelectedUiItemsListSupplier();

    private SelectedUiItemsListSupplier() {
    }

    public Object get() {
        return new ArrayList();
    }

    public static Supplier lambdaFactory$() {
        return instance;
    }
}
