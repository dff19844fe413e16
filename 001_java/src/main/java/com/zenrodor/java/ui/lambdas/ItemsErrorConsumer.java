/*
 * Adapts an RxJava error Consumer that passes any load failure to onItemsError on the controller
 * bound at create. Each call to create makes a new instance.
 */
package com.zenrodor.java.ui.lambdas;

final class ItemsErrorConsumer implements io.reactivex.functions.Consumer<Throwable> {

    private final ItemListController controller;

    private ItemsErrorConsumer(ItemListController controller) {
        this.controller = controller;
    }

    @Override
    public void accept(Throwable throwable) throws Exception {
        controller.onItemsError(throwable);
    }

    public static io.reactivex.functions.Consumer<Throwable> create(ItemListController controller) {
        return new ItemsErrorConsumer(controller);
    }
}
