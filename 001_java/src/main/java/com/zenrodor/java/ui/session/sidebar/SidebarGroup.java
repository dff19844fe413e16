/*
 * Renders a labelled sidebar section whose first two children are fixed and whose later children
 * are the section's entries. It animates itself and its entries when the controller collapses or
 * reveals the menu. At the end of each animation it toggles the label's visibility and reports
 * back through decreaseAnimationCount.
 */
package com.zenrodor.java.ui.session.sidebar;

import com.zenrodor.java.ui.util.dialogs.FxmlLoader;
import com.zenrodor.java.ui.util.ui.CollapsableMenu;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

public class SidebarGroup extends VBox implements CollapsableMenu {

    private static final String fxmlPath = "/views/session/sidebar/sidebarGroup.fxml";
    /**
     * Number of leading children that are not entries; getElementsSize and clear both rely on
     * entries starting at this index.
     */
    private static final int GROUP_SIZE_WITHOUT_ELEMENTS = 2;

    private SidebarController controller;

    @FXML
    Label groupLabel;

    @FXML
    Rectangle groupRectangle;

    public SidebarGroup(SidebarController controller, String name) {
        FxmlLoader.load(fxmlPath, this);
        this.controller = controller;
        groupLabel.setText(name);
    }

    public int getElementsSize() {
        return getChildren().size() - GROUP_SIZE_WITHOUT_ELEMENTS;
    }

    public void setName(String name) {
        groupLabel.setText(name);
    }

    /**
     * Removes only the entries, so the label and rectangle remain for later reuse.
     */
    public void clear() {
        //clear all, beside group label & rec
        if (getChildren().size() > GROUP_SIZE_WITHOUT_ELEMENTS)
            getChildren().remove(GROUP_SIZE_WITHOUT_ELEMENTS, getChildren().size());
    }

    //CollapsableMenu
    @Override
    public void collapseElement() {
        // The delay grows by 30 ms for every child, including the fixed ones, so the first entry
        // at index 2 collapses after 60 ms.
        int delay = 0;
        for (Node node : getChildren()) {
            if (node instanceof CollapsableMenu) {
                Timeline timeline = new Timeline();
                KeyFrame keyFrame = new KeyFrame(Duration.millis(delay));
                timeline.getKeyFrames().add(keyFrame);
                timeline.play();
                timeline.setOnFinished((ActionEvent event) -> ((CollapsableMenu) node).collapseElement());
            }
            delay += 30;
        }
        // The width starts at 168 and loses 316 over the animation, so it drops below zero while
        // the opacity reaches 0.
        groupLabel.setMaxWidth(168);
        scaleDown();
    }

    /**
     * Entries are revealed at once; the controller has already staggered this group through
     * showMenuDelayed.
     */
    @Override
    public void showElement() {
        for (Node node: getChildren()) {
            if (node instanceof CollapsableMenu) {
                ((CollapsableMenu) node).showElement();
            }
        }
        groupLabel.setMaxWidth(10);
        scaleUp();
    }

    /**
     * 50 cycles of 10 ms take 500 ms and narrow the rectangle by 150 in total.
     */
    private void scaleDown() {
        final int duration = 10;
        final int labelSpeed = 50;

        Timeline timeline = new Timeline();
        timeline.setCycleCount(labelSpeed);
        KeyFrame keyFrame = new KeyFrame(Duration.millis(duration), (ActionEvent event) -> {
            groupRectangle.setWidth(groupRectangle.getWidth()-3);
            groupLabel.setMaxWidth(groupLabel.getMaxWidth()-316.0/labelSpeed);
            groupLabel.setOpacity(groupLabel.getOpacity() - 1.0/labelSpeed);
        });
        timeline.getKeyFrames().add(keyFrame);
        timeline.play();
        timeline.setOnFinished((ActionEvent event) -> {
            // Visibility is flipped rather than set, so it stays correct only while collapse and
            // show strictly alternate.
            groupLabel.setVisible(!groupLabel.isVisible());
            controller.decreaseAnimationCount();
        });
    }

    private void scaleUp() {
        final int duration = 10;
        final int labelSpeed = 50;

        Timeline timeline = new Timeline();
        timeline.setCycleCount(labelSpeed);
        KeyFrame keyFrame = new KeyFrame(Duration.millis(duration), (ActionEvent event) -> {
            groupRectangle.setWidth(groupRectangle.getWidth()+3);
            groupLabel.setMaxWidth(groupLabel.getMaxWidth()+316.0/labelSpeed);
            groupLabel.setOpacity(groupLabel.getOpacity() + 1.0 / labelSpeed);
        });
        timeline.getKeyFrames().add(keyFrame);
        timeline.play();
        timeline.setOnFinished((ActionEvent event) -> {
            groupLabel.setVisible(!groupLabel.isVisible());
            controller.decreaseAnimationCount();
        });
    }
}
