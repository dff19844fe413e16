/*
 * RxJava completion Action that calls onItemsLoadCompleted on the controller given to create, once
 * the item load signals completion; each instance holds one controller.
 */
package com.zenrodor.java.ui.lambdas;

final class CompleteAction implements io.reactivex.functions.Action {

    private final ItemListController controller;

    private CompleteAction(ItemListController controller) {
        this.controller = controller;
    }

    @Override
    public void run() throws Exception {
        controller.onItemsLoadCompleted();
    }

    public static io.reactivex.functions.Action create(ItemListController controller) {
        return new CompleteAction(controller);
    }
}
