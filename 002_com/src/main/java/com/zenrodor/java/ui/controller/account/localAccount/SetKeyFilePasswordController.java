/*
 * Final step of local account creation: the user enters a password twice and ticks three
 * checkboxes, then the account is created for the key file path chosen earlier. Text changes
 * refresh the strength indicator and the OK button's enabled state. Pressing OK compares the two
 * entries and, if they are equal, runs creation on a background thread while the parent shows a
 * spinner. The outcome goes back to the parent: a cancel returns to the key file dialog, while an
 * error or success both lead to sign-in with the key file path.
 */
package com.zenrodor.java.ui.controller.account.localAccount;

import com.zenrodor.java.error.AsyncResult;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.c.e.errors.ApiException;
import com.zenrodor.java.crypto.errors.CryptoException2;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.ui.controller.account.MainViewController;
import com.zenrodor.java.ui.util.LinkTarget;
import com.zenrodor.java.ui.util.platform.UiResources;
import com.zenrodor.java.ui.util.ui.AdvancedPasswordField;
import com.zenrodor.java.ui.util.ui.StrengthIndicator;
import com.zenrodor.java.ui.util.ui.ValidationController;

import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

public class SetKeyFilePasswordController extends AnchorPane {

	@FXML
	AdvancedPasswordField newPassword;
	@FXML
	AdvancedPasswordField repeatNewPassword;
	@FXML
	ImageView backImage;
	@FXML
	StrengthIndicator strengthIndicator;
	@FXML
	ValidationController repeatValidation;
	@FXML
	CheckBox termsCheckbox;
	@FXML
	CheckBox conditionsCheckbox;
	@FXML
	CheckBox agreeCheckbox;
	@FXML
	Button okButton;

	private String fxmlpath = "/views/account/localAccount/setKeyFilePassword.fxml";

	MainViewController parent;
	String localKeyFilePath;

	public SetKeyFilePasswordController(MainViewController parent, String localKeyFilePath) {
		UiResources.loadFxml(fxmlpath, this);
		this.parent = parent;
		this.localKeyFilePath = localKeyFilePath;

		backImage.setImage(UiResources.loadImage("back.png"));
		
		// Seeds the indicator with an empty password, matching the empty field.
		strengthIndicator.setStrengthLevel("");
	}

	public void backPressed() {
		parent.showKeyFileDialog();
	}

	public void onTextFieldInputChanged() {
		setStrengthIndicator();
		checkButton();
	}

	public void setStrengthIndicator() {
		// Any edit hides a mismatch message left over from an earlier OK press.
		repeatValidation.setVisible(false);
		strengthIndicator.setStrengthLevel(newPassword.getText());
	}

	/**
	 * Opens the "Terms of Service" website
	 */
	public void termsLinkPressed() {
		parent.getZenrodorApp().linkPressed(LinkTarget.TERMS_OF_SERVICE);
	}

	/**
	 * Opens the "Privacy Policy" website
	 */
	public void privacyLinkPressed() {
		parent.getZenrodorApp().linkPressed(LinkTarget.PRIVACY_POLICY);
	}

	public void checkButton() {
		// OK stays disabled until all three boxes are ticked and both fields hold non-whitespace
		// text; whether they match is checked only on press.
		okButton.setDisable(!termsCheckbox.isSelected() || !conditionsCheckbox.isSelected()
				|| !agreeCheckbox.isSelected() || newPassword.getText().trim().equals("")
				|| repeatNewPassword.getText().trim().equals(""));
	}

	public void buttonPressed() {
		// Compares the raw text, so "abc" and "abc " count as different even though both pass the
		// trimmed check above.
		if (newPassword.getText().equals(repeatNewPassword.getText()))
			createLocalAccount();
		else {
			repeatValidation.setText(StringUtils.getString("MSG_PasswordNEConfirmation"));
			repeatValidation.setVisible(true);
			newPassword.requestFocus();
		}

	}

	public void createLocalAccount() {
		// The same token is handed to the spinner and to the SDK call; a CancelledException from
		// the call becomes a cancelled result.
		CancellationToken cancellationToken = new CancellationToken();
		parent.showLoginSpinner(cancellationToken);

		final Task<AsyncResult<Boolean>> task = new Task<AsyncResult<Boolean>>() {

			@Override
			public AsyncResult<Boolean> call() {

				try {
					parent.getZenrodorApp().SDK().createLocalAccount(localKeyFilePath, newPassword.getText(), cancellationToken);
					return AsyncResult.<Boolean>fromResult(true);
				} catch (CryptoException2 | ApiException errorEx) {
					Logger.getUi().errorWithThrowable("set-key-file-password-controller create-local-account", errorEx);
					return AsyncResult.<Boolean>fromError(errorEx);
				} catch (CancelledException ex) {
					return AsyncResult.<Boolean>cancelled();
				} catch (NullPointerException e) {
					Logger.getUi().errorWithThrowable("set-key-file-password-controller create-local-account", e);
					return AsyncResult
							.<Boolean>fromError(new Exception(StringUtils.getString("MSG_FileAlreadyExists")));
				}
			}
		};

		// Succeeded fires on the JavaFX thread, so screen changes here run there; errors are
		// already wrapped in the result rather than failing the task.
		task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
				AsyncResult<Boolean> result = task.getValue();

				if (result.isCancelled()) {
					parent.showKeyFileDialog();
					return;
				}

				if (result.hasError()) {
					parent.showSignIn(null, localKeyFilePath, result.getError());
					return;
				}

				if (result.isCompleted()) {
					parent.showSignIn(null, localKeyFilePath, null);
					parent.showSuccessPopup(StringUtils.getString("MSG_LocalAccSuccessfullyCreated"));
				}
			}

		});

		Thread thread = new Thread(task);
		thread.start();

	}
}
