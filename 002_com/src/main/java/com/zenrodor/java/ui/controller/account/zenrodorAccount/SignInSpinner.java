package com.zenrodor.java.ui.controller.account.zenrodorAccount;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.core.AccountLinker;
import com.zenrodor.java.ui.controller.dialog.ZenrodorSpinner;
import com.zenrodor.java.ui.util.platform.UiResources;

import javafx.fxml.FXML;
import javafx.scene.layout.VBox;

public class SignInSpinner extends VBox {

	@FXML
	ZenrodorSpinner spinner;

	private final String fxmlPath = "/views/account/signInSpinner.fxml";
	private AccountLinker sdk;
	private CancellationToken cancellationToken;

	public SignInSpinner(AccountLinker sdk, CancellationToken cancellationToken) {
		UiResources.loadFxml(fxmlPath, this);

		this.sdk = sdk;
		this.cancellationToken = cancellationToken;

		// start spinner animation
		spinner.initAnimation();
	}

	/**
	 * Event handler when user hits the cancel button during a running process and the dialog is displayed
	 */
	public void onProcessClicked() {
		if (this.cancellationToken != null) {
			cancellationToken.cancel();
		} else {
			this.sdk.cancelLogin();
		}
	}
}
