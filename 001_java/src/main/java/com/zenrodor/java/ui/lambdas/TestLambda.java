/*
 * Shared, stateless Predicate that casts its argument to ListItem and answers with
 * ItemListController.access$1900 for it.
 */
package com.zenrodor.java.ui.lambdas;

import com.annimon.stream.function.Predicate;

final class TestLambda implements Predicate {

    private static final TestLambda INSTANCE = new TestLambda();

    private TestLambda(){}

    public static Predicate getInstance() {
        return INSTANCE;
    }

    @Override
    public final boolean test(Object arg) {
        return ItemListController.access$1900((ListItem) arg);
    }
}
