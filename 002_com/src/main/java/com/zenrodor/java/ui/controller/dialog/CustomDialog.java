package com.zenrodor.java.ui.controller.dialog;

import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.util.platform.UiResources;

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

/**
 * This class is used to initialize an dialog box with custom content.
 * <p>
 * A CustomDialog object offers following methods:
 * </p>
 * <ol>
 * <li>setOkButtonDisabled(Boolean)</li>
 * <li>hide()</li>
 * <li>hideOkButton(boolean)</li>
 * <li>addContent(javafx.scene.Node)</li>
 * <li>removeContent(javafx.scene.Node)</li>
 * <li>getContentBox()</li>
 * <li>getCancelButton()</li>
 * <li>getOkButton()</li>
 * <li>setEventHandler(javafx.event.EventHandler)</li>
 * <li>handleEvent()</li>
 * </ol>
 */
public class CustomDialog extends GridPane {

	/**
	 * Used GUI elements are loaded and set.
	 */
	@FXML
	GridPane dialogRoot;
	@FXML
	AnchorPane dialogPane;
	@FXML
	VBox contentBox;
	@FXML
	ImageView iconView;
	@FXML
	Button okButton, cancelButton;
	@FXML
	Label headerLabel;
	@FXML
	HBox buttonsBottom;

	/**
	 * Fxml file location.
	 */
	private String fxmlpath = "/views/util/customDialog.fxml";

	/**
	 * Stored values of the object. The parent Pane is connected.
	 */
	private Pane parent;
	private EventHandler handler;

	/**
	 * Initializes a CustomDialog object.
	 * 
	 * @param pane   The parent Pane.
	 * @param header The header (title) of the window.
	 */
	public CustomDialog(Pane pane, String header) {

		// Loads corresponding fxml file.
		UiResources.loadFxml(fxmlpath, this);
		this.parent = pane;
		this.headerLabel.setText(header);

		this.setIcon("drawable-hdpi/ic_logo.png");

		Text okLength = new Text(StringUtils.getString("LAB_Ok"));
		Text cancelLength = new Text(StringUtils.getString("LAB_Cancel"));

		// change size for button and dialog
		VBox.setMargin(contentBox,
				new Insets(0, 15 * ZenrodorApp.getRem(), 0, 15 * ZenrodorApp.getRem()));
		setMargin(buttonsBottom, new Insets(10 * ZenrodorApp.getRem(), 15 * ZenrodorApp.getRem(),
				15 * ZenrodorApp.getRem(), 15 * ZenrodorApp.getRem()));
		okButton.setText(okLength.getText());
		cancelButton.setText(cancelLength.getText());
		okButton.setPrefWidth(okLength.getLayoutBounds().getWidth() + 20);
		cancelButton.setPrefWidth(cancelLength.getLayoutBounds().getWidth() + 20);
	}

	/*
	 * Get/Set methods.
	 */
	public Button getOkButton() {
		return this.okButton;
	}

	public double getContentWidth() {
		return this.dialogPane.getPrefWidth();
	}

	public VBox getContentBox() {
		return this.contentBox;
	}

	public Button getCancelButton() {
		return this.cancelButton;
	}

	public void setNewMaxHeight(double newHeight) {
		this.dialogPane.setMinHeight(newHeight);
		this.dialogPane.setPrefHeight(newHeight);
		this.dialogPane.setMaxHeight(newHeight);
	}

	public void setNewMaxWidth(double newWidth) {
		this.dialogPane.setMinWidth(newWidth);
		this.dialogPane.setPrefWidth(newWidth);
		this.dialogPane.setMaxWidth(newWidth);
	}

	/**
	 * Sets a new logo to display in the top of the dialog.
	 * 
	 * @param filepath The filepath to the source of the logo.
	 */
	public void setIcon(String filepath) {
		this.iconView.setImage(UiResources.loadImage(filepath));
	}

	public void setEventHandler(EventHandler handler) {
		this.handler = handler;
	}

	public void setOkButtonDisabled(Boolean state) {
		this.okButton.setDisable(state);
	}

	/**
	 * Shows the dialog.
	 */
	public void show() {
		this.dialogRoot.setVisible(true);
		this.parent.setDisable(true);
	}

	/**
	 * Removes the dialog.
	 */
	public void hide() {
		if (this.parent.getChildren().contains(this)) {
			this.parent.getChildren().remove(this);
		}
		this.dialogRoot.setVisible(false);
		this.parent.setDisable(false);
	}

	/**
	 * Hides the ok-Button.
	 * 
	 * @param hide true if hide or false if show
	 */
	public void hideOkButton(boolean hide) {
		if (hide) {
			this.okButton.setVisible(false);
		} else {
			this.okButton.setVisible(true);
		}
	}

	/**
	 * Adds content (e.g. button or text) as one entire node.
	 * 
	 * @param content The JavaFX-Node-element to add.
	 */
	public void addContent(Node content) {
		this.contentBox.getChildren().add(content);
	}

	/**
	 * Removes content (e.g. button or text) as one entire node.
	 * 
	 * @param content The JavaFX-Node-element to remove.
	 */
	public void removeContent(Node content) {
		this.contentBox.getChildren().remove(content);
	}

	/**
	 * Passes a new ActionEvent to the registered event handler.
	 */
	public void handleEvent() {
		this.handler.handle(new ActionEvent());
	}
}
