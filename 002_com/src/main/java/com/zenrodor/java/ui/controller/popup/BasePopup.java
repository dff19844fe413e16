package com.zenrodor.java.ui.controller.popup;

import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.util.platform.UiResources;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;
import javafx.util.Duration;

public abstract class BasePopup extends AnchorPane {

    @FXML
    Text textPopupHeader;

    @FXML
    Text textPopupSubheader;

    @FXML
    ImageView imageViewPopup;

    @FXML
    GridPane popupBG;

    @FXML
    ImageView close;

    private String fxmlpath = "/views/util/popup.fxml";

    Node parentNode;

    public BasePopup(String header, String subheader, Node parent) {
        //load base fxml
        UiResources.loadView(this.fxmlpath, this);
        this.setHeader(header);
        this.setSubheader(subheader);
        this.parentNode = parent;
    }



    /**
     * sets the popup to the correct type[success, warning and error] and adds it to parent
     * @param type style type[success, warning, error]
     */
    public void init(String type) {
        this.textPopupHeader.getStyleClass().clear();
        this.textPopupHeader.getStyleClass().add(type + "-textPopupHeader");
        this.textPopupHeader.getStyleClass().add("fontSizeXLarge");
        this.textPopupSubheader.getStyleClass().clear();
        this.textPopupSubheader.getStyleClass().add(type + "-textPopupSubheader");
        this.textPopupSubheader.getStyleClass().add("fontSizeMedium");
        this.popupBG.getStyleClass().clear();
        this.popupBG.getStyleClass().add(type + "-popup");
        this.popupBG.setMinHeight(ZenrodorApp.getRem() * 45);
        this.close.setImage(UiResources.loadImage("drawable-hdpi/ic_action_close_white.png"));
        this.imageViewPopup.setImage(UiResources.loadImage(type + ".png"));
        ((Pane)(this.parentNode)).getChildren().add(this);
        if (this.parentNode instanceof  AnchorPane) {
            AnchorPane.setTopAnchor(this, 0d);
            AnchorPane.setLeftAnchor(this, 0d);
            AnchorPane.setRightAnchor(this, 0d);
        }
        //start popup animation
        Node popup = this;
        this.fadeOutAnimation(4000, 1000, popup);
    }

    public void setHeader(String header) {
        this.textPopupHeader.setText(header);
    }

    public void setSubheader(String subheader) {
        this.textPopupSubheader.setText(subheader);
    }


    /**
     * waits, then plays a fade out animation and removes the popup
     * @param duration time to wait before the fade out starts
     * @param pauseDuration duration of fade out animation
     * @param popupToRemove node which is removed
     */
    public void fadeOutAnimation(int duration, int pauseDuration, Node popupToRemove) {
        PauseTransition pause = new PauseTransition(Duration.millis(duration));
        pause.play();
        pause.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                removePopup(pauseDuration, popupToRemove); // the delayed function
            }
        });
    }

    /**
     * Removes this popup by using the removePopup method
     */
    public void removePressed() {
       this.removePopup(100, this);
    }

    /**
     * Removes popup that is passed as parameter
     *
     * @param pauseDuration duration of fade out animation
     * @param popupToRemove node which is removed
     */
    public void removePopup(int pauseDuration, Node popupToRemove) {
        FadeTransition fade = new FadeTransition(Duration.millis(pauseDuration), popupToRemove);
        fade.setFromValue(1.0);
        fade.setToValue(0.0);
        fade.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                popupToRemove.setVisible(false);
                if (parentNode != null) {
                    ((Pane) (parentNode)).getChildren().remove(BasePopup.this);
                }
            }
        });
        fade.play();
    }
}
