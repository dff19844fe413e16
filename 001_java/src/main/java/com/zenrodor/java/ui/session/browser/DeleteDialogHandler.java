/*
 * Event handler that keeps an AbstractBrowserController and a CustomDialog. On each event it
 * passes both, together with the event, to the controller's static _lambda$delete$9. Because each
 * handler holds its own pair, lambdaFactory$ builds a new one on every call.
 */
package com.zenrodor.java.ui.session.browser;

import com.zenrodor.java.ui.extensions.CustomDialog;

import javafx.event.Event;
import javafx.event.EventHandler;

final class DeleteDialogHandler implements EventHandler {
    private final AbstractBrowserController arg$1;
    private final CustomDialog arg$2;

    private DeleteDialogHandler(AbstractBrowserController abstractBrowserController, CustomDialog customDialog) {
        this.arg$1 = abstractBrowserController;
        this.arg$2 = customDialog;
    }

    @Override
    public final void handle(Event event) {
        // The event goes on as a plain Event, without a cast.
        AbstractBrowserController._lambda$delete$9(this.arg$1, this.arg$2, event);
    }

    public static EventHandler lambdaFactory$(AbstractBrowserController abstractBrowserController, CustomDialog customDialog) {
        return new DeleteDialogHandler(abstractBrowserController, customDialog);
    }
}
