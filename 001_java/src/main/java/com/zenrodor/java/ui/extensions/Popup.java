/*
 * Transient notification banner that adds itself to a parent pane. The static show methods build a
 * Popup, which styles itself by type, inserts itself into the parent and, unless told to stay,
 * fades away after a pause. Removal, whether timed or from a click on close, fades the banner to
 * transparent and then detaches it from the parent.
 */
package com.zenrodor.java.ui.extensions;

import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.util.dialogs.FxmlLoader;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;
import javafx.util.Duration;

public class Popup extends AnchorPane {

    private final static String fxmlPath = "/views/extensions/popup.fxml";

    @FXML
    GridPane popupGridPane;
    @FXML
    Text popupTitleText;
    @FXML
    Text popupContentText;
    @FXML
    ImageView popupImageView;

    private Node parentNode;

    /**
     * Each constant's lowercase string is the prefix for style classes and the icon file, so ERROR
     * gives error-popup, error-textPopupHeader and error.png.
     */
    public enum Type {
        ERROR("error"), SUCCESS("success"), WARNING("warning");
        private String type;

        Type(String type) {
            this.type = type;
        }

        public final String toString() {
            return this.type;
        }
    }

    public static void show(Node parentNode, Popup.Type type, String title, String content) {
        Popup.show(parentNode, type, title, content, false);
    }

    /**
     * The new popup is not returned, because its constructor attaches it to parentNode.
     */
    public static void show(Node parentNode, Popup.Type type, String title, String content, boolean remainVisible) {
            new Popup(parentNode,type,title,content, remainVisible);
    }

    private Popup(Node parentNode, Popup.Type type, String title, String content, boolean remainVisible) {
        FxmlLoader.load(fxmlPath, this);
        this.parentNode = parentNode;

        // Clearing first replaces any classes set by the FXML with the type-specific ones.
        popupGridPane.getStyleClass().clear();
        popupGridPane.getStyleClass().add(type + "-popup");
        double scale = FxmlLoader.getScale(ZenrodorApp.APPLICATION_SETTINGS().getDisplayScaling());
        // The minimum height follows the display scale, for example 45 at a scale of 1 and 90 at a
        // scale of 2.
        popupGridPane.setMinHeight(45 * scale);

        popupTitleText.setText(title);
        popupTitleText.getStyleClass().clear();
        popupTitleText.getStyleClass().add(type + "-textPopupHeader");
        popupTitleText.getStyleClass().add("fontSizeXLarge");

        popupContentText.setText(content);
        popupContentText.getStyleClass().clear();
        popupContentText.getStyleClass().add(type + "-textPopupSubheader");
        popupContentText.getStyleClass().add("fontSizeMedium");

        popupImageView.setImage(FxmlLoader.loadImage(type + ".png"));

        ((Pane)parentNode).getChildren().add(this);
        // Anchoring to top, left and right stretches the banner across the width of an AnchorPane
        // parent.
        if(parentNode instanceof AnchorPane) {
            this.setTopAnchor(this, 0.0);
            this.setLeftAnchor(this, 0.0);
            this.setRightAnchor(this, 0.0);
        }
        if(!remainVisible) {
            // By default the banner stays fully visible for 4000 ms and then fades over 1000 ms.
            this.fadeOut(4000, 1000);
        }
    }

    @FXML
    public void onRemoveClicked() {
        // A click closes the banner faster, with a 100 ms fade.
        this.removePopup(100);
    }

    private void fadeOut(int delay, int fadeTime) {
        PauseTransition pause = new PauseTransition(Duration.millis(delay));
        pause.play();
        pause.setOnFinished(event -> removePopup(fadeTime));
    }

    private void removePopup(int removeTime) {
        FadeTransition fadeTransition = new FadeTransition(Duration.millis(removeTime), this);
        fadeTransition.setFromValue(1.0);
        fadeTransition.setToValue(0.0f);
        // Hiding and removing run only after the fade, so the node leaves the scene once it is
        // fully transparent.
        fadeTransition.setOnFinished(event -> {
            this.setVisible(false);
            if(parentNode != null){
                ((Pane)parentNode).getChildren().remove(this);
            }
        });
        fadeTransition.play();
    }

}
