/*
 * Cancellation flag shared between a task and whoever stops it, with one optional action run on
 * cancel. The flag is set before the action runs, so the action sees isCancelled as true. An
 * action registered after cancel is not run, so check isCancelled after registering one.
 */
package com.zenrodor.java.task;
import com.zenrodor.java.error.CancelledException;


import java.util.concurrent.atomic.AtomicBoolean;

public class CancelToken {

    private AtomicBoolean cancelled = new AtomicBoolean(false);

    private volatile Runnable cancelAction;

    public void cancel() {
        cancelled.set(true);

        // Reading the volatile field once keeps a concurrent clear from turning the null check
        // into a NullPointerException.
        Runnable action = cancelAction;
        if (action != null) {
            action.run();
        }
    }

    public boolean isCancelled() {
        return this.cancelled.get();
    }

    public void setCancelAction(Runnable cancelAction) {
        this.cancelAction = cancelAction;
    }

    public void clearCancelAction() {
        this.cancelAction = null;
    }

    /**
     * The name some callers use for setCancelAction.
     */
    public void setCancelListener(Runnable cancelAction) {
        setCancelAction(cancelAction);
    }

    public void clearCancelListener() {
        clearCancelAction();
    }

    public void checkCancelled() throws CancelledException {
        throwIfCancelled();
    }

    public void throwIfCancelled() throws CancelledException {
        if (isCancelled()) {
            throw new CancelledException();
        }
    }
}
