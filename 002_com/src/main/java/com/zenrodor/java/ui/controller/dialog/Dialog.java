package com.zenrodor.java.ui.controller.dialog;

import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.ui.util.enums.ButtonType;
import com.zenrodor.java.ui.util.enums.DialogButton;
import com.zenrodor.java.ui.util.platform.UiResources;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

/**
 * Creates a dialog. The dialog works like a small pop-up box. The dialog is fxml-readable. The following methods are
 * offered: setHeader(), setSubheader(), setMode(ButtonType mode), getImage(), setImage(String image), selectMode(),
 * addContentList(List<Node> contentlist), buttonPressedRight() and buttonPressedLeft(). Default is an OK and Cancel
 * button. The following modes are offered:
 * <ul>
 * <li>OK_CANCEL</li>
 * <li>CLOSE</li>
 * <li>NONE</li>
 * <li>OK</li>
 * <li>YES_NO</li>
 * </ul>
 */
public class Dialog extends AnchorPane {

    /**
     * GUI fxml elements
     */
    @FXML
    AnchorPane dialogRoot;
    @FXML
    VBox vBoxDialog, vBoxDialogcontent;
    @FXML
    Button buttonLeft, buttonRight;
    @FXML
    Text textProgressHeader, textProgressSubheader;
    @FXML
    ImageView imageViewDialog;

    /**
     * The fxml source file of the dialog window.
     */
    private String fxmlpath = "/views/util/dialog.fxml";

    /**
     * Default style classes and the default image
     */
    private String defaultBackgroundStyle = "dialog-back";
    private String defaultDialogStyle = "dialog-popup";
    private String defaultImage = "zenrodor.png";

    /**
     * Properties: Property for the enum/status of which button was pressed (LEFT, RIGHT or NOT_PRESSED). The image path
     * (if set by user) and the mode (ButtonType: CLOSE, OK etc.).
     */
    private ObjectProperty<DialogButton> pressedButton = new SimpleObjectProperty(DialogButton.NOT_PRESSED);
    private StringProperty imagepath = new SimpleStringProperty();
    private ObjectProperty<ButtonType> mode = new SimpleObjectProperty();

    public Dialog(String header, String subheader, ButtonType mode, String imagepath, List<Node> content) {
        UiResources.loadFxml(this.fxmlpath, this);

        this.setHeader(header);
        this.setSubheader(subheader);
        this.setMode(mode);
        this.setImage(imagepath);
        this.init();
        this.addContentList(content);
    }

    /**
     * Method to use the css style-class.
     */
    public void init() {
        this.dialogRoot.getStyleClass().clear();
        this.dialogRoot.getStyleClass().add(this.defaultBackgroundStyle);
        this.vBoxDialog.getStyleClass().clear();
        this.vBoxDialog.getStyleClass().add(this.defaultDialogStyle);
    }

    /**
     * Method to get the header (the large subject) of the Dialog.
     *
     * @return The header String.
     */
    public String getHeader() {
        return this.textProgressHeader.getText();
    }

    /**
     * Method to set the header (the large subject) of the Dialog.
     *
     * @param header
     *         The header String.
     */
    public void setHeader(String header) {
        this.textProgressHeader.setText(header);
    }

    /**
     * Method to get the sub header (the small subject) of the Dialog.
     *
     * @return The sub header String.
     */
    public String getSubheader() {
        return this.textProgressSubheader.getText();
    }

    /**
     * Method to set the sub header (the small subject) of the Dialog.
     *
     * @param subheader
     *         The sub header String.
     */
    public void setSubheader(String subheader) {
        this.textProgressSubheader.setText(subheader);
    }

    /**
     * Method to get the image as a String of the Dialog.
     *
     * @return The image String.
     */
    public String getImage() {
        return this.imagepath.get();
    }

    /**
     * Method to set the imageViewDialog (imagepath as a String) of the Dialog.
     *
     * @param image
     *         The imagepath String.
     */
    public void setImage(String image) {
        if (image != null) {
            try {
                this.imageViewDialog.setImage(UiResources.loadImage(image));
                this.imagepath.set(image);
            } catch (Exception ex) {
                this.imageViewDialog.setImage(UiResources.loadImage(this.defaultImage));
                this.imagepath.set(UiResources.getResource("/icons/" + this.defaultImage).toString());
            }
        }
        else {
            this.imageViewDialog.setImage(UiResources.loadImage(this.defaultImage));
            this.imagepath.set(UiResources.getResource("/icons/" + this.defaultImage).toString());
        }
    }

    /**
     * Method to get the mode (which type of button) of the Dialog.
     *
     * @return The mode as <code>ButtonType</code>.
     */
    public ButtonType getMode() {
        return this.mode.get();
    }

    /**
     * Method to set the mode (which type of button) of the Dialog.
     *
     * @param mode
     *         The mode as <code>ButtonType</code>. Default: OK and Cancel button.
     */
    public void setMode(ButtonType mode) {
        try {
            if (mode != null) {
                this.mode.set(mode);
            }
            else {
                this.mode.set(ButtonType.OK_CANCEL);
            }
        } catch (Exception ex) {
            this.mode.set(ButtonType.OK_CANCEL);
        }
        this.selectMode();
    }

    /**
     * Method to get the pressed Button (RIGHT or LEFT).
     *
     * @return The pressed <code>Button</code>.
     */
    public DialogButton getPressedButton() {
        return this.pressedButton.get();
    }

    /**
     * Method to set the pressedButton flag to LEFT, RIGHT or NOT_PRESSED
     *
     * @param pressedButton
     *         The pressed <code>Button</code>.
     */
    public void setPressedButton(DialogButton pressedButton) {
        this.pressedButton.set(pressedButton);
    }

    /**
     * Method to supervise the pressed Button (RIGHT or LEFT).
     *
     * @return The pressed <code>Button</code>, observable as a property.
     */
    public ObjectProperty<DialogButton> pressedButtonProperty() {
        return this.pressedButton;
    }

    /**
     * Method to select the ButtonType. (OK, Cancel, etc.).
     */
    public void selectMode() {
        // select which button will be set
        if (this.getMode().equals(ButtonType.OK_CANCEL)) {
            this.buttonLeft.setText(StringUtils.getString("zenrodor.button.ok"));
            this.buttonLeft.setVisible(true);
            this.buttonRight.setText(StringUtils.getString("zenrodor.button.cancel"));
            this.buttonRight.setVisible(true);
        }
        if (this.getMode().equals(ButtonType.CLOSE)) {
            this.buttonLeft.setText("");
            this.buttonLeft.setVisible(false);
            this.buttonRight.setText(StringUtils.getString("zenrodor.button.close"));
            this.buttonRight.setVisible(true);
        }
        if (this.getMode().equals(ButtonType.NONE)) {
            this.buttonLeft.setText("");
            this.buttonLeft.setVisible(false);
            this.buttonRight.setText("");
            this.buttonRight.setVisible(false);
        }
        if (this.getMode().equals(ButtonType.OK)) {
            this.buttonLeft.setText("");
            this.buttonLeft.setVisible(false);
            this.buttonRight.setText(StringUtils.getString("zenrodor.button.ok"));
            this.buttonRight.setVisible(true);
        }
        if (this.getMode().equals(ButtonType.YES_NO)) {
            this.buttonLeft.setText(StringUtils.getString("zenrodor.button.yes"));
            this.buttonLeft.setVisible(true);
            this.buttonRight.setText(StringUtils.getString("zenrodor.button.no"));
            this.buttonRight.setVisible(true);
        }
    }

    /**
     * Method to add a node to the content list.
     *
     * @param node
     *         The node to add (test/button/combobox).
     */
    private void addContent(Node node) {
        if (node != null) {
            this.vBoxDialogcontent.getChildren().add(node);
        }
    }

    /**
     * Method to add a list of nodes to the content list.
     *
     * @param list
     *         The list to add (test/button/combobox).
     */
    public void addContentList(List<Node> list) {
        if (list != null) {
            for (Node element : list) {
                if (element != null) {
                    this.addContent(element);
                }
            }
        }
    }

    /**
     * Is called if the left button is pressed.
     */
    public void buttonPressedLeft() {
        this.setPressedButton(DialogButton.LEFT);
        this.setVisible(false);
    }

    /**
     * Is called if the right button is pressed.
     */
    public void buttonPressedRight() {
        this.setPressedButton(DialogButton.RIGHT);
        this.setVisible(false);
    }
}
