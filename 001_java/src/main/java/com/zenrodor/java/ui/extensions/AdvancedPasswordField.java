/*
 * Password input that keeps a masked field and a plain text field holding the same text, so the
 * password can be revealed or hidden by swapping which of the two is visible. Both fields and the
 * eye icon are injected by the FXML loaded in the constructor, and the setters forward to both
 * fields so they stay alike whichever is shown.
 */
package com.zenrodor.java.ui.extensions;

import com.zenrodor.java.ui.util.dialogs.FxmlLoader;

import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

public class AdvancedPasswordField extends AnchorPane {
    private static final String fxmlPath = "/views/extensions/advancedPasswordField.fxml";

    @FXML TextField textField;
    @FXML PasswordField passwordField;
    @FXML ImageView showPasswordIcon;

    public AdvancedPasswordField() {
        // Loading must come first, because it injects the fields used in the lines below.
        FxmlLoader.load(fxmlPath, this);

        // The two-way binding mirrors typing in either field into the other.
        this.textField.textProperty().bindBidirectional(this.passwordField.textProperty());
        // Hovering turns the eye icon green, and leaving it restores the grey image.
        this.showPasswordIcon.setOnMouseEntered(event -> this.showPasswordIcon.setImage(FxmlLoader.loadImage("View_Password_Green.png")));
        this.showPasswordIcon.setOnMouseExited(event -> this.showPasswordIcon.setImage(FxmlLoader.loadImage("View_Password_Grey.png")));
    }

    public void setAdvancedPasswordFieldEditable(boolean editable) {
        // Both fields get the same state so that toggling visibility never exposes a field that
        // behaves differently.
        this.textField.setEditable(editable);
        this.passwordField.setEditable(editable);
    }

    public void setAdvancedPasswordFieldDisabled(boolean disabled) {
        super.setDisable(disabled);
        this.textField.setDisable(disabled);
        this.passwordField.setDisable(disabled);
        this.showPasswordIcon.setDisable(disabled);
    }

    @FXML
    public String getPromptText() {
        return this.textField.getPromptText();
    }

    @FXML
    public void setPromptText(String promptText) {
        this.textField.setPromptText(promptText);
        this.passwordField.setPromptText(promptText);
    }

    /**
     * Returns the plain field's property, which through the binding also tracks the masked field.
     */
    @FXML
    public StringProperty textProperty() {
        return this.textField.textProperty();
    }

    @FXML
    public String getText() {
        return this.textField.getText();
    }

    @FXML
    public void setText(String text) {
        this.textField.setText(text);
        this.passwordField.setText(text);
    }

    /**
     * Reveals the password by showing the plain field in place of the masked one; hidePassword
     * does the reverse.
     */
    @FXML
    public void showPassword() {
        this.textField.setVisible(true);
        this.passwordField.setVisible(false);
    }

    @FXML
    public void hidePassword() {
        this.textField.setVisible(false);
        this.passwordField.setVisible(true);
    }
}
