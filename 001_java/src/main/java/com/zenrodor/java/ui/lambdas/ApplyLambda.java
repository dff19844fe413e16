/*
 * Shared, stateless Function that casts its argument to ListItem and returns the result of
 * ItemListController.access$1800 for it.
 */
package com.zenrodor.java.ui.lambdas;

import com.annimon.stream.function.Function;

final class ApplyLambda implements Function {

    private static final ApplyLambda INSTANCE = new ApplyLambda();

    private ApplyLambda(){}

    public static Function getInstance() {
        return INSTANCE;
    }

    @Override
    public final Object apply(Object arg) {
        return ItemListController.access$1800((ListItem) arg);
    }
}
