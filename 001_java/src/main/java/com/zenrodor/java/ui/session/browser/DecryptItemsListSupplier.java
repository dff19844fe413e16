/*
 * Supplies a new, empty ArrayList on every get call. Only one stateless instance of the supplier
 * exists, and lambdaFactory$ returns it.
 */
package com.zenrodor.java.ui.session.browser;

import java.util.ArrayList;
import java.util.function.Supplier;

final class DecryptItemsListSupplier implements Supplier {
    private static final DecryptItemsListSupplier instance = new DecryptItemsListSupplier();

    private DecryptItemsListSupplier() {
    }

    @Override
    public final Object get() {
        // Each call builds a separate list, so two callers never share one.
        return new ArrayList();
    }

    public static Supplier lambdaFactory$() {
        return instance;
    }
}
