/*
 * Wraps TaskController.isItemTask as one shared, stateless Predicate over AbstractMobileLocationTask, so stream filters
 * reuse a single instance instead of allocating new ones.
 */
package com.zenrodor.java.ui.model.folder;

import com.annimon.stream.function.Predicate;
import com.zenrodor.java.mobile.AbstractMobileLocationTask;

final class ItemPredicate implements Predicate<AbstractMobileLocationTask> {

    private static final ItemPredicate INSTANCE = new ItemPredicate();

    private ItemPredicate() {
    }

    @Override
    public boolean test(AbstractMobileLocationTask task) {
        return TaskController.isItemTask(task);
    }

    public static Predicate<AbstractMobileLocationTask> getInstance() {
        return INSTANCE;
    }
}
