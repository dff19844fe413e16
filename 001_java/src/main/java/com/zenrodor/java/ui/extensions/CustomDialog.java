/*
 * In-window dialog built from FXML, with a header, an icon, a content box for caller-supplied
 * nodes, and OK and Cancel buttons sized to their localized labels. show makes it visible and
 * disables the parent pane, and hide detaches it from the parent and re-enables the parent. A
 * handler stored by setEventHandler is fired through handleEvent.
 */
package com.zenrodor.java.ui.extensions;

import com.zenrodor.java.core.Localization;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.util.dialogs.FxmlLoader;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

@Deprecated
public class CustomDialog extends GridPane {

    private static final String fxmlPath = "/views/extensions/customDialog.fxml";

    @FXML GridPane dialogRoot;
    @FXML AnchorPane dialogPane;
    @FXML VBox contentBox;
    @FXML ImageView iconView;
    @FXML Button okButton;
    @FXML Button cancelButton;
    @FXML Label headerLabel;
    @FXML HBox buttonsBottom;

    /**
     * Pane that is disabled while the dialog shows; show does not add the dialog to it, so the
     * caller places it, while hide removes it only if it is there.
     */
    private Pane parent;
    private EventHandler handler;

    public CustomDialog(Pane parent, String title) {
        FxmlLoader.load(fxmlPath, this);

        this.parent = parent;
        headerLabel.setText(title);
        setIcon("drawable-hdpi/ic_logo.png");

        // These Text nodes are never shown and serve only to measure the widths of the localized
        // labels.
        Text okText =  new Text(Localization.getString("LAB_Ok"));
        Text cancelText = new Text(Localization.getString("LAB_Cancel"));
        double scale = FxmlLoader.getScale(ZenrodorApp.APPLICATION_SETTINGS().getDisplayScaling());
        // Margins grow with the display scale, so a scale of 1.5 gives side margins of 22.5.
        VBox.setMargin(contentBox, new Insets(0, 15 * scale, 0, 15 * scale));
        setMargin(buttonsBottom, new Insets(10 * scale, 15 * scale, 15 * scale, 15 * scale));
        okButton.setText(okText.getText());
        cancelButton.setText(cancelText.getText());
        // Each button is its text width plus an unscaled 20, so a label 40 wide gives a button 60
        // wide.
        okButton.setPrefWidth(okText.getLayoutBounds().getWidth() + 20);
        cancelButton.setPrefWidth(cancelText.getLayoutBounds().getWidth() + 20);
    }

    public Button getOkButton() {
        return okButton;
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    public void setNewMaxHeight(Double maxHeight) {
        // Setting min, pref and max to one value fixes the height; setNewMaxWidth does the same
        // for the width.
        this.dialogPane.setMinHeight(maxHeight);
        this.dialogPane.setPrefHeight(maxHeight);
        this.dialogPane.setMaxHeight(maxHeight);
    }

    public void setNewMaxWidth(Double maxWidth) {
        this.dialogPane.setMinWidth(maxWidth);
        this.dialogPane.setPrefWidth(maxWidth);
        this.dialogPane.setMaxWidth(maxWidth);
    }

    public void setIcon(String imagePath) {
        iconView.setImage(FxmlLoader.loadImage(imagePath));
    }

    public void setEventHandler(EventHandler eventHandler) {
        this.handler = eventHandler;
    }

    public void setOkButtonDisabled(Boolean disable) {
        this.okButton.setDisable(disable);
    }

    public void show() {
        this.dialogRoot.setVisible(true);
        this.parent.setDisable(true);
    }

    public void hide() {
        if(this.parent.getChildren().contains(this)) {
            this.parent.getChildren().remove(this);
        }

        this.dialogRoot.setVisible(false);
        this.parent.setDisable(false);
    }

    public void hideOkButton(boolean isHide) {
        this.okButton.setVisible(!isHide);
    }

    public void addContent(Node node) {
        this.contentBox.getChildren().add(node);
    }

    public void removeContent(Node node) {
        this.contentBox.getChildren().remove(node);
    }

    /**
     * setEventHandler must have been called first; the handler receives a fresh ActionEvent.
     */
    public void handleEvent() {
        this.handler.handle(new ActionEvent());
    }

}
