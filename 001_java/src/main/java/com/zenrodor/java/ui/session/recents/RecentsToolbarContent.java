/*
 * Toolbar for the recents view, whose layout the superclass loads from the FXML path; its clear
 * action asks the RecentsController to remove all completed activities.
 */
package com.zenrodor.java.ui.session.recents;

import com.zenrodor.java.ui.controller.overview.toolbar.AbstractToolbarContent;

import javafx.fxml.FXML;

public class RecentsToolbarContent extends AbstractToolbarContent {

    private static final String fxmlPath = "/views/session/recents/recentsToolbarContent.fxml";

    private RecentsController recentsController;

    public RecentsToolbarContent(RecentsController recentsController) {
        super(fxmlPath);
        this.recentsController = recentsController;
    }

    @FXML
    public void clearActivities() {
        this.recentsController.clearAllCompletedActivities();
    }

}
