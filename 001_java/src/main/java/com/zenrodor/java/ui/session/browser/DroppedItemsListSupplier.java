/*
 * Returns a new, empty ArrayList from every get call. lambdaFactory$ returns the one shared
 * instance, which holds no state.
 */
package com.zenrodor.java.ui.session.browser;

import java.util.ArrayList;
import java.util.function.Supplier;

final class DroppedItemsListSupplier implements Supplier {
    private static final DroppedItemsListSupplier instance = new DroppedItemsListSupplier();

    private DroppedItemsListSupplier() {
    }

    @Override
    public final Object get() {
        // A new list is made on every call rather than one being reused.
        return new ArrayList();
    }

    public static Supplier lambdaFactory$() {
        return instance;
    }
}
