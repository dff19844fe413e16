/*
 * Screen that lets the user choose between a key-file based local account and the hosted sign-up,
 * loading its layout from FXML and handing every button press to the parent view controller, which
 * swaps in the next screen.
 */
package com.zenrodor.java.ui.controller.account.localAccount;

import com.zenrodor.java.ui.controller.account.MainViewController;
import com.zenrodor.java.ui.util.platform.UiResources;

import javafx.fxml.FXML;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

public class AccountTypeOverview extends AnchorPane {
	
	@FXML
	ImageView backImage;

	@FXML
	ImageView zenrodorAcc;

	@FXML
	ImageView localAcc;

	private MainViewController parent;
	private String fxmlpath = "/views/account/localAccount/accountTypeOverview.fxml";

	public AccountTypeOverview(MainViewController parent) {
		// Loading must come first, because it fills the @FXML image views that the lines below
		// dereference.
		UiResources.loadFxml(fxmlpath, this);
		this.parent = parent;

		backImage.setImage(UiResources.loadImage("back.png"));
		zenrodorAcc.setImage(UiResources.loadImage("logo_grau.png"));
		localAcc.setImage(UiResources.loadImage("appbar.home.variant.png"));
	}

	public void backPressed() {
		parent.showSignIn(null, null, null);
	}
	
	public void localPressed() {
		parent.showKeyFileDialog();
	}

	public void zenrodorPressed() {
		parent.showSignUp();
	}

}
