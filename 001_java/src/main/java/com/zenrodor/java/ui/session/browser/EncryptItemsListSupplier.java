/*
 * Each get call returns its own newly built, empty ArrayList. lambdaFactory$ always hands back the
 * same stateless supplier.
 */
package com.zenrodor.java.ui.session.browser;

import java.util.ArrayList;
import java.util.function.Supplier;

final class EncryptItemsListSupplier implements Supplier {
    private static final EncryptItemsListSupplier instance = new EncryptItemsListSupplier();

    private EncryptItemsListSupplier() {
    }

    @Override
    public final Object get() {
        // No list is cached, so results from separate calls stay independent.
        return new ArrayList();
    }

    public static Supplier lambdaFactory$() {
        return instance;
    }
}
