/*
 * Event handler that keeps one AbstractBrowserController and passes it, with each incoming event,
 * to the controller's static _lambda$onMouseDragged$7. lambdaFactory$ makes a new handler per
 * call.
 */
package com.zenrodor.java.ui.session.browser;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;

final class DragSelectionFrameHandler implements EventHandler {
    private final AbstractBrowserController arg$1;

    private DragSelectionFrameHandler(AbstractBrowserController abstractBrowserController) {
        this.arg$1 = abstractBrowserController;
    }

    @Override
    public final void handle(Event event) {
        // An event that is not an ActionEvent makes this cast throw ClassCastException.
        AbstractBrowserController._lambda$onMouseDragged$7(this.arg$1, (ActionEvent) event);
    }

    public static EventHandler lambdaFactory$(AbstractBrowserController abstractBrowserController) {
        return new DragSelectionFrameHandler(abstractBrowserController);
    }
}
