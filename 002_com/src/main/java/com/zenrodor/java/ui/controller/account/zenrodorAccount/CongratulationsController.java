/*
 * Builds the page shown after the free plan is chosen: it loads its layout, fills three image
 * views, forwards the social clicks to the app's link handler and hands control back to the parent
 * to show sign-in.
 */
package com.zenrodor.java.ui.controller.account.zenrodorAccount;

import com.zenrodor.java.ui.AppContext;
import com.zenrodor.java.ui.controller.account.MainViewController;
import com.zenrodor.java.ui.util.LinkTarget;
import com.zenrodor.java.ui.util.platform.UiResources;

import javafx.fxml.FXML;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

public class CongratulationsController extends AnchorPane {

	private AppContext zenrodorApp;

	@FXML
	ImageView qrView;
	@FXML
	ImageView facebookView;
	@FXML
	ImageView twitterView;

	private MainViewController parent;

	public CongratulationsController(AppContext zenrodorApp, MainViewController parent) {
		UiResources.loadFxml("/views/account/zenrodorAccount/congratulations.fxml", this);
		this.zenrodorApp = zenrodorApp;
		this.parent = parent;

		// Runs after loadFxml because the image views are filled only by that load; before it they
		// are still null.
		facebookView.setImage(UiResources.loadImage("facebook_64x64.png"));
		twitterView.setImage(UiResources.loadImage("twitter_64x64.png"));
		qrView.setImage(UiResources.loadImage("qr_code_96x96.png"));
	}

	/**
	 * Facebook has been clicked
	 */
	public void onFacebookClicked() {
		zenrodorApp.linkPressed(LinkTarget.FACEBOOK_URL);
	}

	/**
	 * Twitter has been clicked
	 */
	public void onTwitterClicked() {
		zenrodorApp.linkPressed(LinkTarget.TWITTER_URL);
	}

	/**
	 * Finish license choice and go to sign in
	 */
	public void finishLicenseChoice() {
		parent.showSignIn(null, null, null);
	}
}
