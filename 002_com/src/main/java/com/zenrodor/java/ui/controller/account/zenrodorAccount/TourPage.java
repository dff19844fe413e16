/*
 * Builds one tour page from its FXML layout, with an image on the left and a header and text on
 * the right. Tour replaces the image and fills in the text after construction.
 */
package com.zenrodor.java.ui.controller.account.zenrodorAccount;

import com.zenrodor.java.ui.util.platform.UiResources;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;

public class TourPage extends AnchorPane {
	
	@FXML
	ImageView imageLeft;
	@FXML
	TextArea textRight;
	@FXML
	Label headerRight;
	@FXML
	GridPane rightSide;
	private String fxmlpath = "/views/account/zenrodorAccount/tourPage.fxml";
	
	public TourPage() {
		
		UiResources.loadFxml(fxmlpath, this);
		imageLeft.setImage(UiResources.loadImage("bridge.png"));
		// The image width follows the right side at 1.8 times its width, and bringing the right
		// side to the front keeps the text above the wide image.
		imageLeft.fitWidthProperty().bind(rightSide.widthProperty().multiply(1.8));
		imageLeft.toBack();
		rightSide.toFront();

	}

	public ImageView getImageLeft() {
		return imageLeft;
	}
}
