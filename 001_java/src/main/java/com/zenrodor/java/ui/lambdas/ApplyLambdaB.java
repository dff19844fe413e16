/*
 * Shared, stateless Function that casts its argument to ListItem and returns the result of
 * ItemListController.access$1600 for it.
 */
package com.zenrodor.java.ui.lambdas;

import com.annimon.stream.function.Function;

final class ApplyLambdaB implements Function {

    private static final ApplyLambdaB INSTANCE = new ApplyLambdaB();

    private ApplyLambdaB(){}

    public static Function getInstance() {
        return INSTANCE;
    }

    @Override
    public final Object apply(Object arg) {
        return ItemListController.access$1600((ListItem) arg);
    }
}
