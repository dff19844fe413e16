/*
 * Small validation message box loaded from FXML, showing a red warning triangle next to text set
 * by the caller. The image is set once in the constructor, and setText only replaces the message
 * in the injected Text node.
 */
package com.zenrodor.java.ui.util.ui;

import com.zenrodor.java.ui.util.platform.UiResources;

import javafx.fxml.FXML;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

public class ValidationController extends AnchorPane {

    @FXML
    ImageView validateImageView;

    @FXML
    AnchorPane validateRoot;

    @FXML
    TextFlow textFlow;

    @FXML
    Text validateText;

    private String fxmlpath = "/views/util/validate.fxml";

    public ValidationController() {

        // Must run before the image is set, since loading the FXML injects validateImageView.
        UiResources.loadFxml(fxmlpath, this);

        validateImageView.setImage(UiResources.loadImage("red_triangle.png"));
    }

    public void setText(String validateText) {

        this.validateText.setText(validateText);
    }
}
