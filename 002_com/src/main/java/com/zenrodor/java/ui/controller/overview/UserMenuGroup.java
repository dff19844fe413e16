package com.zenrodor.java.ui.controller.overview;

import com.zenrodor.java.ui.util.platform.UiResources;
import com.zenrodor.java.ui.util.ui.CollapsableMenu;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/*
 * Group-Design in the UserMenu., Fxml File is used
 */
public class UserMenuGroup extends VBox implements CollapsableMenu {

    @FXML
    Label groupLabel;
    @FXML
    Rectangle groupRectangle;

    private String fxmlpath = "/views/overview/menu/userMenuGroup.fxml";

    UserMenu userMenu;

    public UserMenuGroup(String name, UserMenu userMenu) {
        UiResources.loadFxml(this.fxmlpath, this);

        this.groupLabel.setText(name);

        this.userMenu = userMenu;
    }

    /**
     * Returns the number of elements in VBox of this instance.
     * @return Elements as int
     */
    public int getElements() {
        return this.getChildren().size() - 2;
    }

    /**
     * This method searches for an element whose header equals the param 'subheader'.
     * @param subheader String that shall be compared with each element's header
     * @return -1 if nothing is found OR Index of result as int
     */
    public int getElementByDetail(String subheader) {
        for (Node currentNode : this.getChildren()) {
            if (currentNode instanceof UserMenuElement) {
                UserMenuElement userMenuElement = (UserMenuElement) currentNode;
                if (userMenuElement.getHeader().equals(subheader)) {
                    return this.getChildren().indexOf(userMenuElement);
                }
            }
        }

        return -1;
    }

    /**
     * Returns UserMenuElement that contains the given String.
     * @param stringId String to get UserMenuElement with this ID.
     * @return UserMenuElement with given ID or null if nothing is found.
     */
    public UserMenuElement getElementByStringId(String stringId) {
        for (Node currentNode : this.getChildren()) {
            if (currentNode instanceof UserMenuElement) {
                UserMenuElement userMenuElement = (UserMenuElement) currentNode;
                if (userMenuElement.getStringID().equals(stringId)) {
                    return userMenuElement;
                }
            }
        }

        return null;
    }

    /**
     * Returns the index of a UserMenuElement matching to a stringId.
     * @param stringId String to get UserMenuElement with this ID.
     * @return Index as Int or -1 if nothing is found.
     */
    public int getElementIndexByStringId(String stringId) {
        for (Node currentNode : this.getChildren()) {
            if (currentNode instanceof UserMenuElement) {
                UserMenuElement userMenuElement = (UserMenuElement) currentNode;
                if (userMenuElement.getStringID().equals(stringId)) {
                    return this.getChildren().indexOf(userMenuElement);
                }
            }
        }

        return -1;
    }

    /**
     * Sets the name shown in the group label.
     * @param name New name of the group as String
     */
    public void setName(String name) {
        this.groupLabel.setText(name);
    }

    /**
     * Animates the collapsing of the group and its elements.
     * It does the same, as it has implemented in the element itself, but groups changes also.
     */
    @Override
    public void collapseElement() {
        // collapse each child with a delay of 30 ms per child position
        int i = 0;
        for (Node currentNode : this.getChildren()) {
            if (currentNode instanceof CollapsableMenu) {
                Timeline timeline = new Timeline();
                KeyFrame frame = new KeyFrame(Duration.millis(i), new KeyValue[0]);
                timeline.getKeyFrames().add(frame);
                timeline.play();

                timeline.setOnFinished(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        ((CollapsableMenu) currentNode).collapseElement();
                    }
                });
            }
            i += 30;
        }

        groupLabel.setMaxWidth(168);
        scaleDown();
    }

    /**
     * Shows elements of the group if the menu gets expanded from collapsed state.
     */
    @Override
    public void showElement() {
        for (Node currentNode : this.getChildren()) {
            if (currentNode instanceof CollapsableMenu) {
                ((CollapsableMenu) currentNode).showElement();
            }
        }

        groupLabel.setMaxWidth(10);
        scaleUp();
    }

    /**
     * Shrinks the group rectangle and fades out the label (when menu is collapsed).
     * Afterwards the label visibility is toggled, so that it is not allocating additional space.
     */
    public void scaleDown() {
        Timeline timeline = new Timeline();
        timeline.setCycleCount(50);

        KeyFrame frame = new KeyFrame(Duration.millis(10), new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                groupRectangle.setWidth(groupRectangle.getWidth() - 3);
                groupLabel.setMaxWidth(groupLabel.getMaxWidth() - 6.32);
                groupLabel.setOpacity(groupLabel.getOpacity() - 0.02);
            }
        });

        timeline.getKeyFrames().add(frame);
        timeline.play();

        timeline.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                groupLabel.setVisible(!groupLabel.isVisible());
                userMenu.decreaseAnimationCount();
            }
        });
    }

    /**
     * Widens the group rectangle and fades in the label if the menu gets expanded.
     */
    public void scaleUp() {
        Timeline timeline = new Timeline();
        timeline.setCycleCount(50);

        KeyFrame frame = new KeyFrame(Duration.millis(10), new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                groupRectangle.setWidth(groupRectangle.getWidth() + 3);
                groupLabel.setMaxWidth(groupLabel.getMaxWidth() + 6.32);
                groupLabel.setOpacity(groupLabel.getOpacity() + 0.02);
            }
        });

        timeline.getKeyFrames().add(frame);
        timeline.play();

        timeline.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                groupLabel.setVisible(!groupLabel.isVisible());
                userMenu.decreaseAnimationCount();
            }
        });
    }

    /**
     * Clear the group's elements
     */
    public void clear() {
        if (this.getChildren().size() > 2) {
            this.getChildren().remove(2, this.getChildren().size());
        }
    }
}
