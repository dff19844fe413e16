/*
 * Shows a validation message in a reusable pane: the constructor loads the FXML layout into this
 * instance, and setText replaces the displayed text.
 */
package com.zenrodor.java.ui.extensions;

import com.zenrodor.java.ui.util.dialogs.FxmlLoader;

import javafx.fxml.FXML;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;

public class TextValidationController extends AnchorPane{
    private static final String fxmlPath = "/views/extensions/textValidation.fxml";

    @FXML
    Text validateText;

    public TextValidationController() {
        FxmlLoader.loadView(fxmlPath, this);

    }

    public void setText(String text) {
        this.validateText.setText(text);
    }
}
