/*
 * Drives the sign-in form for both online and key-file accounts. checkLoginEntries validates the
 * email as it is typed, shows or removes a validation message, and enables login only for a valid
 * email with a non-empty password. startLogin then passes the credentials and the current key-file
 * path to the SDK through the parent. switchAccountType and show reconfigure the form: a null
 * key-file path means an online account, and any other path locks the user id to the one read from
 * the key file. show also turns a failure from an earlier attempt into an error popup and starts
 * the tour if it is not completed.
 */
package com.zenrodor.java.ui.controller.account.zenrodorAccount;

import com.zenrodor.java.c.e.errors.AccessDeniedException;
import com.zenrodor.java.protection.server.exceptions.AccountExpiredException;
import com.zenrodor.java.c.e.errors.AuthenticationException2;
import com.zenrodor.java.c.e.errors.BadGatewayException;
import com.zenrodor.java.c.e.errors.BadRequestException;
import com.zenrodor.java.c.e.errors.ConflictException;
import com.zenrodor.java.c.e.errors.ConnectionException;
import com.zenrodor.java.c.e.errors.DeviceLimitException;
import com.zenrodor.java.c.e.errors.ForbiddenException;
import com.zenrodor.java.c.e.errors.GoneException;
import com.zenrodor.java.c.e.errors.InternalServerErrorException;
import com.zenrodor.java.c.e.errors.InvalidRequestException;
import com.zenrodor.java.c.e.errors.MethodNotAllowedException;
import com.zenrodor.java.c.e.errors.NotAcceptableException;
import com.zenrodor.java.c.e.errors.NotFoundException;
import com.zenrodor.java.c.e.errors.PayloadTooLargeException;
import com.zenrodor.java.c.e.errors.QuotaExceededException;
import com.zenrodor.java.c.e.errors.RateLimitException;
import com.zenrodor.java.c.e.errors.ServerException;
import com.zenrodor.java.c.e.errors.TooManyRequestsException;
import com.zenrodor.java.c.e.errors.UnprocessableEntityException;
import com.zenrodor.java.c.e.errors.UnsupportedMediaTypeException;
import com.zenrodor.java.c.e.errors.ValidationException;
import com.zenrodor.java.events.ItemEvent;
import com.zenrodor.java.crypto.errors.CryptoException2;
import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.controller.account.MainViewController;
import com.zenrodor.java.ui.util.platform.UiResources;
import com.zenrodor.java.ui.util.ui.AdvancedPasswordField;
import com.zenrodor.java.ui.util.ui.EmailValidation;
import com.zenrodor.java.ui.util.ui.ValidationController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

public class SignInController extends AnchorPane implements Initializable {

	@FXML
	TextField userId;
	@FXML
	VBox loginVbox;
	@FXML
	Button login;
	@FXML
	AdvancedPasswordField password;
	@FXML
	CheckBox savePasswordCheckBox;

	@FXML
	ImageView logoImageView;
	@FXML
	ImageView settingsView;

	@FXML
	Hyperlink signUpLink;

	@FXML
	Label keyfilePathLabel;
	@FXML
	Label keyfilePathTextLabel;

	private final String fxmlPath = "/views/account/zenrodorAccount/signIn.fxml";
	private MainViewController parent;
	/**
	 * Message node created in initialize and moved in and out of loginVbox by checkLoginEntries;
	 * it stays null until initialize has run.
	 */
	private ValidationController validate;

	/**
	 * Key-file path sent with each login; null selects an online account.
	 */
	private String localKeyFilePath;
	private String email;

	public SignInController(MainViewController parent) {
		UiResources.loadFxml(fxmlPath, this);
		this.parent = parent;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		settingsView.setImage(UiResources.loadImage("drawable-hdpi/ic_action_settings.png"));

		// create and display validation controller
		validate = new ValidationController();
		validate.setText(StringUtils.getString("MSG_ProvideValidEmail"));
		validate.setTranslateY(-15);
	}

	/**
	 * Show settings when settings button is pressed
	 */
	public void showSettings() {
		parent.showSettings();
	}

	/**
	 * Check email field in real-time and enable or disable login button
	 */
	public void checkLoginEntries() {
		Boolean isValid;
		if (!(isValid = EmailValidation.checkValidEmail(userId.getText()))) {
			// The contains check stops the node from being added twice, which JavaFX rejects as a
			// duplicate child. Inserting at index 2 requires loginVbox to already have at least
			// two children.
			if (!loginVbox.getChildren().contains(validate)) {
				// if invalid email is inserted then display validation message
				loginVbox.getChildren().add(2, validate);
				validate.setVisible(true);
			}
		} else {
			if (loginVbox.getChildren().contains(validate)) {
				// if valid email is inserted then remove validation message
				loginVbox.getChildren().remove(validate);
				validate.setVisible(false);
			}
		}
		// enable or disable login button
		login.setDisable(!isValid || password.getText().equals(""));
		// Being the default button lets Enter trigger login once it is enabled; a valid email with
		// an empty password still leaves it disabled.
		login.setDefaultButton(true);
	}

	/**
	 * Show sign in spinner and start login when login is requested
	 */
	public void startLogin() {
		// While the SDK's current event is an ItemEvent, login is replaced by the app's in-app
		// purchase request and the rest of this method is skipped.
		if (ZenrodorApp.getInstance().SDK().getCurrentEvent() instanceof ItemEvent) {
			ZenrodorApp.getInstance().onZenrodorRequireInAppPurchase();
			return;
		}
		parent.setEmail(userId.getText());
		// show spinner
		parent.showLoginSpinner(null);
		// localKeyFilePath holds whatever switchAccountType last set; null means an online login.
		parent.getZenrodorApp().SDK().login(userId.getText(), password.getText(), savePasswordCheckBox.isSelected(), localKeyFilePath);
	}

	/**
	 * Dot button has been pressed and open for account type overview
	 */
	public void dotsPressed() {
		parent.showAccountTypeOverview();
	}

	/**
	 * Switch between local and remote account
	 *
	 * @param path that will set whether it is remote or a local account
	 */
	public void switchAccountType(String path) {
		// set path always
		this.localKeyFilePath = path;

		// A null path restores the online form: the user id becomes editable again but keeps
		// whatever text it already has.
		if (path == null) {
			// set controls for online account
			userId.setDisable(false);
			logoImageView.setImage(UiResources.loadImage("drawable-hdpi/ic_logo_text.png"));
			signUpLink.setText(StringUtils.getString("LAB_CreateAccount"));
			// setOnAction replaces the handler set by any earlier call, so switching back and
			// forth never stacks link actions.
			signUpLink.setOnAction(event -> parent.showSignUp());
			// set visibility of some elements
			keyfilePathLabel.setVisible(false);
			keyfilePathTextLabel.setVisible(false);
		} else {
			try {
				// Reading the user id from the key file can fail in three handled ways, and the
				// two invalid-file cases fall back to the online form.
				userId.setText(parent.getZenrodorApp().SDK().getUserIdFromKeyFile(path));
			} catch (UnprocessableEntityException exception) {
				// keyfile not valid --> show pop up
				parent.showErrorPopup(StringUtils.getString("MSG_KeyFileIsNotValid"));
				Logger.getUi().errorWithThrowable("sign-in-controller switch-account-type", exception);
				// This call takes the null branch, so the recursion stops after one step. The
				// return then skips the offline setup, and because localKeyFilePath is now null, a
				// later login is online.
				switchAccountType(null);
				return;
			} catch (ValidationException exception) {
				// keyfile not valid --> show pop up
				parent.showErrorPopup(StringUtils.getString("MSG_UnknownKeyFileFormat"));
				Logger.getUi().errorWithThrowable("sign-in-controller switch-account-type", exception);
				switchAccountType(null);
				return;
			} catch (InternalServerErrorException exception) {
				// internal server error --> show pop up
				parent.showErrorPopup(StringUtils.getString("MSG_InternalServerError"));
				// Unlike the two cases above, a server error still falls through to the offline
				// setup below, and userId keeps whatever text it held before.
				Logger.getUi().errorWithThrowable("sign-in-controller switch-account-type", exception);
			}
			// set controls for offline account
			userId.setDisable(true);
			logoImageView.setImage(UiResources.loadImage("drawable-hdpi/ic_logo_text_local.png"));
			signUpLink.setText(StringUtils.getString("DESC_UseABcAccount"));
			// In this mode the link switches back to an online account instead of opening sign-up.
			signUpLink.setOnAction(event -> switchAccountType(null));
			// set visibility of some elements
			keyfilePathLabel.setText(path);
			keyfilePathLabel.setVisible(true);
			keyfilePathTextLabel.setVisible(true);
		}
	}

	/**
	 * Called each time the form is shown. email may be null, a null keyFilePath selects an online
	 * account, and reason is the failure to report, or null for none.
	 */
	public void show(String email, String keyFilePath, Exception reason) {
		this.email = email;
		this.localKeyFilePath = keyFilePath;

		// prefill email if given
		if (this.email != null) {
			// A null email leaves the field's current text as it is.
			userId.setText(email);
		}

		// Runs before the reason is handled, so any key-file error popup from switchAccountType is
		// requested before the popup for reason.
		switchAccountType(keyFilePath);

		// Branches are tested in order and the first instanceof match wins, so if one of these
		// exceptions extends another, only the earlier branch's message appears. A null reason
		// matches none of them and shows no popup, while a reason of an unlisted type shows its
		// own message.
		if (reason instanceof RateLimitException) {
			parent.showErrorPopup(StringUtils.getString("MSG_WrongCredentials"));
		} else if (reason instanceof DeviceLimitException) {
			parent.showErrorPopup(StringUtils.getString("MSG_AccConnectedToMaxDeviceNumberUnlinkOthersOrUpgrade"));
		} else if (reason instanceof AccountExpiredException || reason instanceof NotFoundException) {
			parent.showErrorPopup(StringUtils.getString("MSG_AccountExpired"));
		} else if (reason instanceof TooManyRequestsException) {
			parent.showErrorPopup(StringUtils.getString("MSG_YourBcVersionNotValidPleaseUpdate"));
		} else if (reason instanceof ForbiddenException) {
			parent.showErrorPopup(StringUtils.getString("MSG_AccountLocked"));
		} else if (reason instanceof ConflictException) {
			parent.showErrorPopup(StringUtils.getString("MSG_AccountDisabled"));
		} else if (reason instanceof GoneException) {
			parent.showErrorPopup(StringUtils.getString("MSG_AccountNotVerifiedConfirmEmailAddress"));
		} else if (reason instanceof ServerException) {
			parent.showErrorPopup(StringUtils.getString("MSG_InternalErrorResourceNotFound"));
		} else if (reason instanceof InvalidRequestException) {
			parent.showErrorPopup(StringUtils.getString("MSG_UserKeysExpired"));
		} else if (reason instanceof BadGatewayException || reason instanceof ConnectionException) {
			parent.showErrorPopup(StringUtils.getString("MSG_BcServerNotAvailable"));
		} else if (reason instanceof UnprocessableEntityException) {
			parent.showErrorPopup(StringUtils.getString("MSG_KeyFileIsNotValid"));
		} else if (reason instanceof MethodNotAllowedException) {
			parent.showErrorPopup(StringUtils.getString("MSG_ConnectionClosedInvalidSSL"));
		} else if (reason instanceof NotAcceptableException || reason instanceof PayloadTooLargeException) {
			parent.showErrorPopup(StringUtils.getString("MSG_InvalidToken"));
		} else if (reason instanceof UnsupportedMediaTypeException) {
			parent.showErrorPopup(StringUtils.getString("MSG_CurrentIPRestricted"));
		} else if (reason instanceof BadRequestException) {
			parent.showErrorPopup(StringUtils.getString("MSG_LicenseNotVerified"));
		} else if (reason instanceof ValidationException) {
			parent.showErrorPopup(StringUtils.getString("MSG_UnknownKeyFileFormat"));
		} else if (reason instanceof AccessDeniedException) {
			parent.showErrorPopup(StringUtils.getString("MSG_NoMoreUserCanBeCreated"));
		} else if (reason instanceof QuotaExceededException) {
			parent.showErrorPopup(StringUtils.getString("MSG_UserNotFound"));
		} else if (reason instanceof AuthenticationException2) {
			parent.showErrorPopup(StringUtils.getString("MSG_AccountAlreadyExists"));
		} else if (reason instanceof CryptoException2 || reason instanceof InternalServerErrorException) {
			parent.showErrorPopup(StringUtils.getString("MSG_InternalServerError"));
		} else if (reason != null) {
			parent.showErrorPopup(reason.getMessage());
		}

		// The tour check runs whatever the reason, after any error popup has been requested.
		if (!parent.getZenrodorApp().APPLICATION_SETTINGS().getTourCompleted()) {
			parent.showTour();
		}
	}
}
