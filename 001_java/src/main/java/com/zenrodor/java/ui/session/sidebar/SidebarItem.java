/*
 * Builds one sidebar menu entry whose layout comes from an FXML view loaded into the instance
 * itself, showing an icon with either a single label or a header and subheader pair. Selection is
 * held as the visibility of a highlight rectangle plus style classes, and primary-button clicks
 * are handed to the shared SidebarController. Collapsing and expanding run frame-by-frame
 * Timelines that step widths, padding, opacity and spacing, and report completion to the
 * controller. They also nudge the padding of the first menu entry.
 */
package com.zenrodor.java.ui.session.sidebar;

import com.zenrodor.java.ui.util.dialogs.FxmlLoader;
import com.zenrodor.java.ui.util.ui.CollapsableMenu;

import javafx.animation.KeyFrame;
import javafx.animation.RotateTransition;
import javafx.animation.Timeline;
import javafx.application.ConditionalFeature;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.transform.Rotate;
import javafx.util.Duration;

public class SidebarItem extends AnchorPane implements CollapsableMenu {

    private static final String fxmlPath = "/views/session/sidebar/sidebarItem.fxml";

    @FXML
    AnchorPane labelPane;
    @FXML
    AnchorPane elementPane;
    @FXML
    ImageView elementView;
    @FXML
    Rectangle elementRectangle;
    @FXML
    Rectangle separatorRect;
    @FXML
    Label elementLabel;
    @FXML
    Label elementLabelHeader;
    @FXML
    Label elementLabelSubheader;
    @FXML
    HBox elementHBox;
    @FXML
    VBox elementVBox;

    /**
     * Receives clicks and animation-finished callbacks; the first child of its menuRoot is read as
     * the user entry.
     */
    private SidebarController controller;
    private Type type;

    /**
     * Single-label form: the private constructor runs first so the FXML labels exist before
     * setLabel clears header and subheader.
     */
    public SidebarItem(SidebarController controller, Type type, String label, String imageName, boolean collapsed) {
        this(controller, type, imageName, collapsed);
        this.setLabel(label);
    }

    /**
     * Two-line form; setSubHeader also turns the subheader into a tooltip for the whole entry.
     */
    public SidebarItem(SidebarController controller, Type type, String header, String subHeader, String imageName, boolean collapsed) {
        this(controller, type, imageName, collapsed);
        this.setHeader(header);
        this.setSubHeader(subHeader);
    }

    /**
     * FxmlLoader.load must come first, since every later step touches fields injected from the
     * view. When collapsed, the starting values match the end state of scaleDown: label pane max
     * width 10 and opacity 0, so a later expand adds back 158 width and 1.0 opacity.
     */
    private SidebarItem(SidebarController controller, Type type, String imageName, boolean collapsed) {
        FxmlLoader.load(fxmlPath, this);

        this.controller = controller;
        this.type = type;
        this.elementView.setImage(FxmlLoader.loadImage(imageName));
        // Keeps the selection highlight one pixel shorter than the entry as the entry resizes.
        this.elementRectangle.heightProperty().bind(this.heightProperty().subtract(1));

        if (collapsed) {
            this.separatorRect.setWidth(32);
            this.elementVBox.setPadding(new Insets(0, 2, 0, 15));
            this.labelPane.setMaxWidth(10);
            this.labelPane.setOpacity(0);
            this.elementHBox.setSpacing(0);
        }
    }

    public Type getType() {
        return this.type;
    }

    /**
     * Selection has no separate field; it is read back from the highlight rectangle's visibility.
     */
    public boolean isElementSelected() {
        return this.elementRectangle.isVisible();
    }

    /**
     * Style classes are appended on each call, and setUnselected removes one occurrence each, so
     * the two calls are meant to alternate.
     */
    public void setSelected() {
        this.elementRectangle.setVisible(true);
        this.separatorRect.getStyleClass().add("separatorActive");
        this.getStyleClass().add("activeElement");
    }

    public void setUnselected() {
        this.elementRectangle.setVisible(false);
        this.separatorRect.getStyleClass().remove("separatorActive");
        this.getStyleClass().remove("activeElement");
    }

    /**
     * Clearing the header fields keeps one text style visible at a time; setHeader and
     * setSubHeader clear the plain label the same way.
     */
    public void setLabel(String text) {
        this.elementLabel.setText(text);
        this.elementLabelHeader.setText("");
        this.elementLabelSubheader.setText("");
    }

    public void setHeader(String text) {
        this.elementLabel.setText("");
        this.elementLabelHeader.setText(text);
    }

    public void setSubHeader(String text) {
        this.elementLabel.setText("");
        this.elementLabelSubheader.setText(text);
        // A new Tooltip is installed on every call.
        Tooltip.install(this, new Tooltip(text));
    }

    @FXML
    public void onElementClicked(MouseEvent event) {
        // Other mouse buttons are ignored.
        if (event.getButton() == MouseButton.PRIMARY)
            controller.onElementClicked(this);
    }

    @Override
    public void collapseElement() {
        scaleDown(500);
        userInfoCollapse();
    }

    @Override
    public void showElement() {
        scaleUp(500);
        userInfoShow();
    }

    /**
     * With duration 500 the Timeline runs 50 ticks of 10 ms. Each tick grows the element pane by
     * 190 / 50 = 3.8, the separator by 3.56 and the left padding by 0.1, giving totals of 190, 178
     * and 5. The fixed steps are sized for 50 ticks: label width 3.16 × 50 = 158 takes it from 10
     * to 168, opacity rises by 0.02 × 50 = 1.0 and spacing by 0.2 × 50 = 10.
     */
    private void scaleUp(double duration) {
        this.labelPane.setMaxWidth(10);
        Timeline timeline = new Timeline();
        // The cast binds before the division, so 500.0 becomes 500 and integer division gives 50
        // cycles.
        timeline.setCycleCount((int) duration / 10);
        KeyFrame key = new KeyFrame(Duration.millis(10), x -> {
            this.elementPane.setPrefWidth(this.elementPane.getPrefWidth() + (190.0 / (duration / 10)));
            this.separatorRect.setWidth(this.separatorRect.getWidth() + (178.0 / (duration / 10)));
            this.elementVBox.setPadding(new Insets(0, 20, 0, this.elementVBox.getPadding().getLeft() + (5.0 / (duration / 10))));
            this.labelPane.setMaxWidth(this.labelPane.getMaxWidth() + 3.16);
            this.labelPane.setOpacity(this.labelPane.getOpacity() + 0.02);
            this.elementHBox.setSpacing(this.elementHBox.getSpacing() + 0.2);
        });

        timeline.getKeyFrames().add(key);
        timeline.play();
        // Each finished animation lowers the controller's animation count once.
        timeline.setOnFinished(x -> this.controller.decreaseAnimationCount());
    }

    /**
     * Mirror of scaleUp: label width restarts at 168 and falls to 10, opacity drops by 1.0, and
     * the right padding is set to 2 instead of 20.
     */
    private void scaleDown(double duration) {
        this.labelPane.setMaxWidth(168);
        Timeline timeline = new Timeline();
        timeline.setCycleCount((int) duration / 10);
        KeyFrame key = new KeyFrame(Duration.millis(10), x -> {
            this.elementPane.setPrefWidth(this.elementPane.getPrefWidth() - (190.0 / (duration / 10)));
            this.separatorRect.setWidth(this.separatorRect.getWidth() - (178.0 / (duration / 10)));
            this.elementVBox.setPadding(new Insets(0, 2, 0, this.elementVBox.getPadding().getLeft() - (5.0 / (duration / 10))));
            this.labelPane.setMaxWidth(this.labelPane.getMaxWidth() - 3.16);
            this.labelPane.setOpacity(this.labelPane.getOpacity() - 0.02);
            this.elementHBox.setSpacing(this.elementHBox.getSpacing() - 0.2);
        });

        timeline.getKeyFrames().add(key);
        timeline.play();
        timeline.setOnFinished(x -> this.controller.decreaseAnimationCount());
    }

    /**
     * Each call moves the user entry's left padding by 0.015 × 50 = 0.75 over 500 ms, and
     * userInfoShow moves it back by the same amount. Unlike the scale animations, these timelines
     * do not notify the controller.
     */
    private void userInfoCollapse() {
        // the first menu entry is the user item
        SidebarItem userInfo = (SidebarItem) this.controller.menuRoot.getChildren().get(0);

        Timeline timeline = new Timeline();
        timeline.setCycleCount(50);
        KeyFrame key = new KeyFrame(Duration.millis(10), x -> {
            userInfo.elementVBox.setPadding(new Insets(0, 20, 0, userInfo.elementVBox.getPadding().getLeft() + 0.015));
        });

        timeline.getKeyFrames().add(key);
        timeline.play();
    }

    private void userInfoShow() {
        SidebarItem userInfo = (SidebarItem) this.controller.menuRoot.getChildren().get(0);

        Timeline timeline = new Timeline();
        timeline.setCycleCount(50);
        KeyFrame key = new KeyFrame(Duration.millis(10), x -> {
            userInfo.elementVBox.setPadding(new Insets(0, 20, 0, userInfo.elementVBox.getPadding().getLeft() - 0.015));
        });

        timeline.getKeyFrames().add(key);
        timeline.play();
    }

    /**
     * Turns the icon a further 180 degrees over 250 ms on each call, so two calls bring it back to
     * its start. The Y axis is used only when the platform supports 3D scenes; otherwise the icon
     * spins in plane around Z.
     */
    void changeHideButton() {
        RotateTransition rotator = new RotateTransition(Duration.millis(250), this.elementView);
        rotator.setAxis(Platform.isSupported(ConditionalFeature.SCENE3D) ? Rotate.Y_AXIS : Rotate.Z_AXIS);
        rotator.setByAngle(180);
        rotator.play();
    }

    public enum Type {
        USER, ADD_STORAGE, FAVORITES, RECENTS, SETTINGS, REFERRAL, STORAGE, HIDE;
    }
}
