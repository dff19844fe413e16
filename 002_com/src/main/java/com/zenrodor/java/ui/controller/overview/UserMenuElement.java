package com.zenrodor.java.ui.controller.overview;

import com.zenrodor.java.support.Platform2;
import com.zenrodor.java.ui.util.platform.UiResources;
import com.zenrodor.java.ui.util.ui.CollapsableMenu;

import javafx.animation.KeyFrame;
import javafx.animation.RotateTransition;
import javafx.animation.Timeline;
import javafx.application.ConditionalFeature;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.transform.Rotate;
import javafx.util.Duration;

/*
 * Element-Design in the Overview., Fxml File is used
 * implements CollapsableMenu, because the element can be collapsed
 */
public class UserMenuElement extends AnchorPane implements CollapsableMenu {

    @FXML
    AnchorPane labelPane, elementPane;
    @FXML
    ImageView elementView;
    @FXML
    Rectangle elementRectangle, separatorRect;
    @FXML
    Label elementLabel, elementLabelHeader, elementLabelSubheader;
    @FXML
    HBox elementHBox;
    @FXML
    VBox elementVBox;

    private String fxmlpath = "/views/overview/menu/userMenuElement.fxml";

    UserMenu userMenu;
    private String stringID;

    public UserMenuElement(String stringID, String header, String subheader, String imagePath, UserMenu userMenu, boolean compact) {
        UiResources.loadFxml(this.fxmlpath, this);

        this.stringID = stringID;

        // set labels and icon for element
        setLabels(header, subheader);
        this.elementView.setImage(UiResources.loadImage(imagePath));

        this.userMenu = userMenu;

        // bind rect to height of element (-1 for beauty)
        this.elementRectangle.heightProperty().bind(this.heightProperty().subtract(1));

        // if the menu is already collapsed, start with the collapsed layout
        if (compact) {
            separatorRect.setWidth(32);
            elementVBox.setPadding(new Insets(0, 2, 0, 15));
            labelPane.setMaxWidth(10);
            labelPane.setOpacity(0);
            elementHBox.setSpacing(0);
        }

        // if element has a subheader -> put tooltip on the element
        if (!"".equals(subheader)) {
            Platform2.runAsync(new Runnable() {
                @Override
                public void run() {
                    Tooltip tooltip = new Tooltip(subheader);
                    Tooltip.install(UserMenuElement.this, tooltip);
                }
            });
        }
    }

    /**
     * Checks if element is selected.
     * @return visibility of rect
     */
    public boolean isElementSelected() {
        return this.elementRectangle.isVisible();
    }

    /**
     * Returns header- or label-text.
     * @return text of header/label
     */
    public String getText() {
        if (elementLabelSubheader == null || elementLabelSubheader.getText().isEmpty()) {
            return elementLabel.getText();
        } else {
            return elementLabelHeader.getText();
        }
    }

    public String getHeader() {
        return elementLabelHeader.getText();
    }

    public String getSubHeader() {
        return elementLabelSubheader.getText();
    }

    /**
     * Returns given StringID
     * @return stringID of element
     */
    public String getStringID() {
        return this.stringID;
    }

    /**
     * Returns existing image of an element.
     * @return elementView-image
     */
    public Image getImage() {
        return this.elementView.getImage();
    }

    /**
     * This method is used to set labels will be used for the element.
     * @param header String for header label
     * @param subheader String for subheader label
     */
    public void setLabels(String header, String subheader) {
        if (subheader == null || subheader.isEmpty()) {
            // if no subheader exists, set text as plain label
            elementLabel.setText(header);
        } else {
            // set labels
            elementLabelHeader.setText(header);
            elementLabelSubheader.setText(subheader);
        }
    }

    /**
     * Collapsing the loaded user-info if the menu gets collapsed.
     */
    public void userInfoCollapse() {
        UserMenuElement userInfo = (UserMenuElement) userMenu.menuRoot.getChildren().get(0);

        Timeline timeline = new Timeline();
        timeline.setCycleCount(50);

        KeyFrame frame = new KeyFrame(Duration.millis(10), new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                userInfo.elementVBox.setPadding(new Insets(0, 20, 0, userInfo.elementVBox.getPadding().getLeft() + 0.015));
            }
        });

        timeline.getKeyFrames().add(frame);
        timeline.play();
    }

    /**
     * Shows elementPane and separatorRect.
     * @param duration set length of animation
     */
    public void scaleUp(double duration) {
        labelPane.setMaxWidth(10);

        Timeline timeline = new Timeline();
        timeline.setCycleCount((int) duration / 10);

        KeyFrame frame = new KeyFrame(Duration.millis(10), new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                elementPane.setPrefWidth(elementPane.getPrefWidth() + (190 / (duration / 10)));
                separatorRect.setWidth(separatorRect.getWidth() + (178 / (duration / 10)));
                elementVBox.setPadding(new Insets(0, 20, 0, elementVBox.getPadding().getLeft() + (5 / (duration / 10))));
                labelPane.setMaxWidth(labelPane.getMaxWidth() + 3.160);
                labelPane.setOpacity(labelPane.getOpacity() + 0.02);
                elementHBox.setSpacing(elementHBox.getSpacing() + 0.2);
            }
        });

        timeline.getKeyFrames().add(frame);
        timeline.play();

        timeline.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                userMenu.decreaseAnimationCount();
            }
        });
    }

    /**
     * Hides elementPane and separatorRect.
     * @param duration set length of animation
     */
    public void scaleDown(double duration) {
        labelPane.setMaxWidth(168.0);

        Timeline timeline = new Timeline();
        timeline.setCycleCount((int) duration / 10);

        KeyFrame frame = new KeyFrame(Duration.millis(10), new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                elementPane.setPrefWidth(elementPane.getPrefWidth() - (190 / (duration / 10)));
                separatorRect.setWidth(separatorRect.getWidth() - (178 / (duration / 10)));
                elementVBox.setPadding(new Insets(0, 2, 0, elementVBox.getPadding().getLeft() - (5 / (duration / 10))));
                labelPane.setMaxWidth(labelPane.getMaxWidth() - 3.160);
                labelPane.setOpacity(labelPane.getOpacity() - 0.02);
                elementHBox.setSpacing(elementHBox.getSpacing() - 0.2);
            }
        });

        timeline.getKeyFrames().add(frame);
        timeline.play();

        timeline.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                userMenu.decreaseAnimationCount();
            }
        });
    }

    /**
     * Change hide button when menu gets collapsed. The rotation axis depends on whether 3D scenes are supported.
     */
    public void changeHideButton() {
        // use animation for a turning collapse button
        RotateTransition rt = new RotateTransition(Duration.millis(250), elementView);
        rt.setAxis(Platform.isSupported(ConditionalFeature.SCENE3D) ? Rotate.Y_AXIS : Rotate.Z_AXIS);
        rt.setByAngle(180);
        rt.play();
    }

    /**
     * Called when element gets clicked.
     * @param event mouse event of the click
     */
    public void elementClicked(MouseEvent event) {
        // if left mouse button is clicked
        if (event.getButton() == MouseButton.PRIMARY) {
            // notify the menu about the click
            userMenu.elementClicked(this);
        }
    }

    public void userInfoShow() {
        UserMenuElement userInfo = (UserMenuElement) userMenu.menuRoot.getChildren().get(0);

        Timeline timeline = new Timeline();
        timeline.setCycleCount(50);

        KeyFrame frame = new KeyFrame(Duration.millis(10), new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                userInfo.elementVBox.setPadding(new Insets(0, 20, 0, userInfo.elementVBox.getPadding().getLeft() - 0.015));
            }
        });

        timeline.getKeyFrames().add(frame);
        timeline.play();
    }

    /**
     * Shows the element on the menu if it previously has been collapsed.
     */
    @Override
    public void showElement() {
        scaleUp(500);
        userInfoShow();
    }

    /**
     * Calls method to collapse the element.
     */
    @Override
    public void collapseElement() {
        scaleDown(500);
        userInfoCollapse();
    }
}
