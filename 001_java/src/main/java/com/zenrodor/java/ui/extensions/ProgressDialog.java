/*
 * Shows a progress overlay built from an FXML layout. The constructor loads the layout into this
 * pane, sets the header and subheader, picks button labels and visibility from the ButtonType
 * mode, applies the style classes and starts a spinning foreground image. show makes the overlay
 * visible and disables the parent pane; hide detaches the dialog from that parent, re-enables it
 * and stops the spin. A button click records LEFT or RIGHT in an observable property that callers
 * watch for the user's choice, then hides this pane.
 */
package com.zenrodor.java.ui.extensions;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.core.Localization;
import com.zenrodor.java.ui.util.enums.DialogButton;
import com.zenrodor.java.ui.util.enums.ButtonType;
import com.zenrodor.java.ui.util.dialogs.FxmlLoader;

import java.util.List;

import javafx.animation.Interpolator;
import javafx.animation.RotateTransition;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.util.Duration;

@Deprecated
public class ProgressDialog extends AnchorPane {

    private static final String fxmlPath = "/views/extensions/progressDialog.fxml";

    @FXML
    AnchorPane dialogRoot;
    @FXML
    VBox vBoxDialog;
    @FXML
    VBox vBoxDialogcontent;
    @FXML
    Button buttonLeft;
    @FXML
    Button buttonRight;
    @FXML
    Text textProgressHeader;
    @FXML
    Text textProgressSubheader;
    @FXML
    ImageView imageViewDialog;

    @FXML
    ImageView imageViewDialogBack;
    @FXML
    ImageView imageViewDialogFront;
    @FXML
    Pane parent;

    /**
     * Starts as NOT_PRESSED and becomes LEFT or RIGHT on a click, so listeners on
     * pressedButtonProperty learn which button ended the dialog.
     */
    private ObjectProperty<DialogButton> pressedButton = new
            SimpleObjectProperty<>(DialogButton.NOT_PRESSED);

    /**
     * Holds the path last applied by setImage, or the default image name when that path was null
     * or failed to load.
     */
    private StringProperty imagepath = new SimpleStringProperty();

    /**
     * setMode stores OK_CANCEL in place of null, so this is never null once construction finishes.
     */
    private ObjectProperty<ButtonType> mode = new SimpleObjectProperty<>();

    public ProgressDialog(Pane parent, String header, String subheader, ButtonType dialogMode) {

        // Must run first: every @FXML field is null until the view is loaded, so setHeader and the
        // calls after it would throw NullPointerException.
        FxmlLoader.loadView(fxmlPath, this);

        setHeader(header);
        setSubheader(subheader);
        // setMode also calls selectMode, which fills in the button texts and visibility.
        setMode(dialogMode);

        init();
        // Overwrites any parent injected from the FXML with the caller's pane, which show and hide
        // then disable and detach from; it must not be null, or both methods throw
        // NullPointerException.
        this.parent = parent;
        // For CLOSE this replaces the close label that selectMode just set with the localized
        // cancel text; every other mode keeps the selectMode labels.
        switch (getMode()) {
            case CLOSE:
                buttonRight.setText(Localization.getString("LAB_Cancel"));
                break;
            default:
                break;
        }

        // The rotation starts here, before show is ever called.
        initAnimation();
    }

    private CancelToken cancellationToken;

    public CancelToken getToken() {
        return this.cancellationToken;
    }

    public void setToken(CancelToken cancellationToken) {
        this.cancellationToken = cancellationToken;
    }

    /**
     * Init Animation for Dialog
     */
    private void initAnimation() {
        // A fixed background ring sits behind a foreground image, and only the foreground rotates.
        imageViewDialogBack.setImage(FxmlLoader.loadImage("Spinner_Background_Green_128.png"));
        imageViewDialogFront.setImage(FxmlLoader.loadImage("Spinner_Foreground_Green_128.png"));
        rotateAnimation(imageViewDialogFront);
    }

    /**
     * Kept so show can restart and hide can stop the rotation created in rotateAnimation.
     */
    private RotateTransition rotateTransition;

    /**
     * Starts an endless rotation of the given node
     *
     * @param rotatePane - node to rotate
     */
    private void rotateAnimation(Node rotatePane) {
        // One full 360 degree turn every 4000 ms, repeated without end; the linear interpolator
        // keeps the speed constant instead of easing at each turn.
        RotateTransition rt = new RotateTransition(Duration.millis(4000), rotatePane);
        this.rotateTransition = rt;
        rt.setByAngle(360);
        rt.setCycleCount(RotateTransition.INDEFINITE);
        rt.setInterpolator(Interpolator.LINEAR);
        rt.play();
    }

    /**
     * show Dialog and disable the Parent
     */
    public void show() {
        dialogRoot.setVisible(true);
        // Disabling the parent blocks input to the controls under the overlay until hide
        // re-enables it.
        this.parent.setDisable(true);
        // Has no effect while the spin from construction is still running; after hide it restarts
        // the rotation.
        rotateTransition.play();
    }

    /**
     * hide Dialog / remove from Parent
     */
    public void hide() {
        // Removal happens only when the dialog is a direct child of the parent, but visibility and
        // the parent's disabled state are reset either way.
        if (parent.getChildren().contains(this)) {
            parent.getChildren().remove(this);
        }
        dialogRoot.setVisible(false);
        this.parent.setDisable(false);
        // Stopping resets the transition, so the next show starts the rotation from the beginning.
        rotateTransition.stop();
    }

    public void init() {
        // Clearing first drops any classes set in the FXML, so each pane ends up with exactly one
        // style class.
        dialogRoot.getStyleClass().clear();
        dialogRoot.getStyleClass().add("dialog-back");

        vBoxDialog.getStyleClass().clear();
        vBoxDialog.getStyleClass().add("dialog-popup");
    }

    /**
     * Text in dialog box
     *
     * @return Message string
     */
    public String getHeader() {
        return this.textProgressHeader.getText();
    }

    /**
     * Text in dialog box
     *
     * @param header Message string
     */
    public void setHeader(String header) {
        this.textProgressHeader.setText(header);
    }

    /**
     * Text in dialog box
     */
    private void setSubheader(String subheader) {
        this.textProgressSubheader.setText(subheader);
    }

    /**
     * Backgroundimage in dialog
     *
     * @return string of the path
     */
    public String getImage() {
        return this.imagepath.get();
    }

    /**
     * Backgroundimage in dialog
     *
     * @param imagepath path of the image
     */
    public void setImage(String imagepath) {
        // A null path, or one whose load throws, falls through to the default image below.
        if (imagepath != null) {
            try {
                this.imageViewDialog.setImage(FxmlLoader.loadImage(imagepath));
                this.imagepath.set(imagepath);
                // Returns early so that a successful load is not replaced by the default.
                return;
            } catch (Exception e) {
                // Path given, but image cannot be found, use default
            }
        }
        this.imageViewDialog.setImage(FxmlLoader.loadImage("zenrodor.png"));
        this.imagepath.set("zenrodor.png");
    }

    /**
     * Mode from Dialog
     *
     * @return ButtonType property
     */
    private ButtonType getMode() {
        return this.mode.get();
    }

    /**
     * Mode from Dialog
     *
     * @param mode ButtonType property
     */
    private void setMode(ButtonType mode) {
        if (mode != null) {
            try {
                this.mode.set(mode);
            } catch (Exception e) {
                this.mode.set(ButtonType.OK_CANCEL);
            }
        } else {
            this.mode.set(ButtonType.OK_CANCEL);
        }

        // Must follow the assignment, because selectMode reads the mode to pick labels.
        selectMode();
    }

    private void setPressedButton(DialogButton button) {
        this.pressedButton.set(button);
    }

    public ObjectProperty<DialogButton> pressedButtonProperty() {
        return this.pressedButton;
    }

    private void selectMode() {

        // Each mode sets both buttons, and a hidden button gets empty text; for example OK hides
        // the left button and puts the localized ok text on the right one.
        if (getMode().equals(ButtonType.OK_CANCEL)) {
            buttonLeft.setText(Localization.getString("zenrodor.button.ok"));
            buttonLeft.setVisible(true);
            buttonRight.setText(Localization.getString("zenrodor.button.cancel"));
            buttonRight.setVisible(true);
        }
        if (getMode().equals(ButtonType.CLOSE)) {
            buttonLeft.setText("");
            buttonLeft.setVisible(false);
            buttonRight.setText(Localization.getString("zenrodor.button.close"));
            buttonRight.setVisible(true);
        }
        if (getMode().equals(ButtonType.NONE)) {
            buttonLeft.setText("");
            buttonLeft.setVisible(false);
            buttonRight.setText("");
            buttonRight.setVisible(false);
        }
        if (getMode().equals(ButtonType.OK)) {
            buttonLeft.setText("");
            buttonLeft.setVisible(false);
            buttonRight.setText(Localization.getString("zenrodor.button.ok"));
            buttonRight.setVisible(true);
        }
        if (getMode().equals(ButtonType.YES_NO)) {
            buttonLeft.setText(Localization.getString("zenrodor.button.yes"));
            buttonLeft.setVisible(true);
            buttonRight.setText(Localization.getString("zenrodor.button.no"));
            buttonRight.setVisible(true);
        }
    }

    /**
     * Add Content Node to List of Content Nodes
     *
     * @param contentNode Node, which is added
     */
    private void addContent(Node contentNode) {
        // Null nodes are skipped rather than added to the content box.
        if (contentNode != null) {
            this.vBoxDialogcontent.getChildren().add(contentNode);
        }
    }

    /**
     * Add List<Node> of Content to Dialog
     *
     * @param contentList the List to add to nodelist
     */
    @FXML
    public void addContentList(List<Node> contentList) {
        // A null list is ignored, and each non-null entry is appended in list order after any
        // content already present.
        if (contentList != null) {
            for (Node contentNode : contentList) {
                Node createdNode = contentNode;

                if (createdNode != null) {
                    this.addContent(createdNode);
                }
            }
        }
    }

    @FXML
    public void buttonPressedLeft() {
        setPressedButton(DialogButton.LEFT);
        // Only this pane's visibility changes; the parent stays disabled until hide is called.
        this.setVisible(false);
    }

    @FXML
    public void buttonPressedRight() {
        setPressedButton(DialogButton.RIGHT);
        // Same as the left button, but records RIGHT.
        this.setVisible(false);
    }
}
