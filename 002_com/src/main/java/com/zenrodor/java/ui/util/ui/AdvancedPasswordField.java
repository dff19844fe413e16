/*
 * Password input that stacks a plain TextField and a PasswordField from its FXML layout and
 * toggles which one is visible to show or mask the entry. The two fields share one text value
 * through a bidirectional binding, so reads go to the text field while writes reach both. The eye
 * icon swaps between grey and green images as the mouse enters and leaves it.
 */
package com.zenrodor.java.ui.util.ui;

import com.zenrodor.java.ui.util.platform.UiResources;

import javafx.beans.property.StringProperty;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

public class AdvancedPasswordField extends AnchorPane {

    @FXML
    TextField textField;

    @FXML
    PasswordField passwordField;

    @FXML
    ImageView showPasswordIcon;

    private String fxmlpath = "/views/util/advancedPasswordField.fxml";

    public AdvancedPasswordField() {

        // Must run first, because loading the FXML injects the three annotated fields used below.
        UiResources.loadFxml(fxmlpath, this);

        // Keeps the text of both fields identical, so switching visibility never loses what was
        // typed.
        textField.textProperty().bindBidirectional(passwordField.textProperty());
        showPasswordIcon.setImage(UiResources.loadImage("View_Password_Grey.png"));
        showPasswordIcon.setOnMouseEntered(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                showPasswordIcon.setImage(UiResources.loadImage("View_Password_Green.png"));
            }
        });
        showPasswordIcon.setOnMouseExited(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                showPasswordIcon.setImage(UiResources.loadImage("View_Password_Grey.png"));
            }
        });
    }

    /**
     * Reads only from the text field; setPromptText keeps both prompts equal, so this is the
     * visible prompt either way.
     */
    public String getPromptText() {
        return textField.getPromptText();
    }

    public void setPromptText(String promptText) {
        textField.setPromptText(promptText);
        passwordField.setPromptText(promptText);
    }

    public StringProperty textProperty() {
        return textField.textProperty();
    }

    public String getText() {
        return textField.getText();
    }

    public void setText(String text) {
        textField.setText(text);
        passwordField.setText(text);
    }

    /**
     * Only visibility changes here; the text stays shared between the two fields.
     */
    public void showPassword() {
        textField.setVisible(true);
        passwordField.setVisible(false);
    }

    public void hidePassword() {
        textField.setVisible(false);
        passwordField.setVisible(true);
    }
}
