/*
 * Shared, stateless Predicate that casts its argument to ListItem and answers with
 * ItemListController.access$1700 for it.
 */
package com.zenrodor.java.ui.lambdas;

import com.annimon.stream.function.Predicate;

final class TestLambdaB implements Predicate {

    private static final TestLambdaB INSTANCE = new TestLambdaB();

    private TestLambdaB(){}

    public static Predicate getInstance() {
        return INSTANCE;
    }

    @Override
    public final boolean test(Object arg) {
        return ItemListController.access$1700((ListItem) arg);
    }
}
