/*
 * Wraps TaskController.isItemTask as one shared, stateless Predicate over Task2, so stream filters
 * reuse a single instance instead of allocating new ones.
 */
package com.zenrodor.java.ui.model.folder;

import com.annimon.stream.function.Predicate;
import com.zenrodor.java.mobile.Task2;

final class ItemPredicate implements Predicate<Task2> {

    private static final ItemPredicate INSTANCE = new ItemPredicate();

    private ItemPredicate() {
    }

    @Override
    public boolean test(Task2 task) {
        return TaskController.isItemTask(task);
    }

    public static Predicate<Task2> getInstance() {
        return INSTANCE;
    }
}
