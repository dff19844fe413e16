/*
 * Runnable tied to one ItemListController; running it calls ItemListController.access$3400 on that
 * stored owner, and each create call makes a new instance.
 */
package com.zenrodor.java.ui.lambdas;

final class RunLambda implements Runnable{

    private final ItemListController owner;

    private RunLambda(final ItemListController owner) {
        this.owner = owner;
    }

    public static Runnable create(final ItemListController owner) {
        return new RunLambda(owner);
    }

    @Override
    public final void run() {
        ItemListController.access$3400(this.owner);
    }
}
