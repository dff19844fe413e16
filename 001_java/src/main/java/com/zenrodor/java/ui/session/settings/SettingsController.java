/*
 * Builds the session settings page from FXML and ties each control to the core settings, the user
 * account and the cache store. Setup fills the labels from the current user, selects the DPI
 * option that matches the stored density, and adds listeners that write changes back at once and
 * resize the page's panes into one or two columns. Click handlers either open a link or place a
 * CustomDialog in the session window; its OK handler calls the core or account service and then
 * calls setUserInfo to refresh the labels. The constructor subscribes the object to the event bus,
 * where user-change events re-read the user info, and it stays subscribed until
 * unsubscribeFromEvents is called.
 */
package com.zenrodor.java.ui.session.settings;
import com.zenrodor.java.ui.controller.overview.overviewContent.AboutController;


import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.FileUtils;
import com.zenrodor.java.core.Localization;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.common.json.JsonMapper.JsonSerializer;
import com.zenrodor.java.event2.EventBus;
import com.zenrodor.java.event2.UserChangeEventType;
import com.zenrodor.java.event2.UserChangeEvent;
import com.zenrodor.java.protection.AuthMethod;
import com.zenrodor.java.c.e.errors.ServerException;
import com.zenrodor.java.keyholder2.LicenseType;
import com.zenrodor.java.error2.ValidationException;
import com.zenrodor.java.protection.error.PasswordTooShortException;
import com.zenrodor.java.c.e.errors.ConnectionException;
import com.zenrodor.java.network.CertificatePinning;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.level.Density;
import com.zenrodor.java.ui.extensions.AdvancedPasswordField;
import com.zenrodor.java.ui.extensions.CustomDialog;
import com.zenrodor.java.ui.extensions.PasswordStrengthIndicator;
import com.zenrodor.java.ui.extensions.Popup;
import com.zenrodor.java.ui.extensions.TextValidationController;
import com.zenrodor.java.ui.session.SessionContainer;
import com.zenrodor.java.ui.util.HyperlinkUrls;
import com.zenrodor.java.ui.util.dialogs.FxmlLoader;
import com.zenrodor.java.ui.util.dialogs.DialogFactory;
import com.zenrodor.java.ui.util.ui.LanguageChoice;
import com.zenrodor.java.ui.util.ui.Multilanguage;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.UnaryOperator;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import net.engio.mbassy.listener.Filter;
import net.engio.mbassy.listener.Handler;

public class SettingsController extends AnchorPane implements Initializable {

	private final static String fxmlPath = "/views/session/settings/settings.fxml";
	
	// Allowed cache size values of the slider, in bytes (MiB steps, as its labels and the cache default).
	private static final int SETTING_500MB = 500 * 1024 * 1024;
	/**
	 * 1000 * 1024 * 1024 = 1,048,576,000 bytes; all four products stay below Integer.MAX_VALUE
	 * (2,147,483,647), so int arithmetic does not overflow.
	 */
	private static final int SETTING_1GB = 1000 * 1024 * 1024;
	private static final int SETTING_1_5GB = 1500 * 1024 * 1024;
	/**
	 * 2048 * 1024 * 1000 = 2,097,152,000 bytes, which is still within int range; the slider
	 * listener compares against this exact value.
	 */
	private static final int SETTING_2GB = 2048 * 1024 * 1000;
	
	@FXML
	ScrollPane settingsScrollPane;

	@FXML
	AnchorPane accountSettingsPane;

	@FXML
	AnchorPane advancedSettingsPane;
	
	@FXML
	AnchorPane lockOptionsPane;

    @FXML
    AnchorPane usefulLinksPane;

    @FXML
    AnchorPane settingsAnchorPane;

    @FXML
    FlowPane settingsFlowPane;

    @FXML
    GridPane masterKeyPane;

	@FXML
	VBox accountVBox;
	
	@FXML
	LanguageChoice languageChoice;
	
	@FXML
	ComboBox dpiComboBox;
	
	@FXML
	CheckBox filenameEncrypBox;
	
	@FXML
	CheckBox loggingBox;
	
	@FXML
	CheckBox passwordBox;
	
	@FXML
	CheckBox pinBox;
	
	@FXML
	Label firstName;

	@FXML
	Label lastName;

	@FXML
	Label license;

	@FXML
	Label email;

	@FXML
	Label masterKey;

	@FXML 
	Label passwordLabel;
	
	@FXML
	Label proxy;
	
	@FXML
	Label currentCacheSizeLabel;
	
	@FXML
	Slider cacheSizeSlider;
	
	@FXML
	Button logout;
	
	@FXML
	VBox advancedSettingsBox;
	
	@FXML
	VBox lockOptionsBox;
	
	/**
	 * Session host that supplies the layout and window used as dialog parents, plus the sidebar
	 * and content refresh calls made after a change.
	 */
	private SessionContainer container;
	/**
	 * Lets the DPI listener skip its first selection event, which is normally the programmatic
	 * select made during setup, so loading the page does not reapply the density.
	 */
	private boolean initialLoad = true;

	/**
	 * Anything that runs during FxmlLoader.load sees container as still null. The listeners added
	 * in initialize read the field only when they later fire, after the assignment below.
	 */
	public SettingsController(SessionContainer container) {
		Logger.getDefault().info("settings-controller constructor");

		FxmlLoader.load(fxmlPath, this);
		
		this.container = container;

		// Registers onUserDidChange with the bus. The registration lasts until
		// unsubscribeFromEvents is called.
		EventBus.getBus().subscribe(this);
	}
	
	public void initialize(URL url, ResourceBundle rb) {
		Logger.getDefault().info("settings-controller initialize");

		logout.getStyleClass().add("white-button");

		// Take out the horizontal scroll bar.
		settingsScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		
		// Adjust the width on resize.
        settingsScrollPane.widthProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> {
            // Leaves 10 pixels of room so the vertical scroll bar does not cover the content.
            settingsAnchorPane.setPrefWidth((Double) newValue - 10);
            settingsFlowPane.setPrefWidth((Double) newValue -10);
	    });

        // Accounts without a master key lose the whole master key row, not just its label.
        if(!ZenrodorApp.CORE().getUser().hasMasterKey()) {
			accountVBox.getChildren().remove(masterKeyPane);
		}

		// Without filename encryption, hint that an upgrade enables it.
		if(!ZenrodorApp.CORE().getSettings().getEncryptionSettings().isFilenameEncryptionEnabled()) {
			Tooltip tooltip = new Tooltip(Localization.getString("MSG_UpradeForFilenameEncryption"));

			Tooltip.install(filenameEncrypBox, tooltip);
		}
		
		setUserInfo();
		
		// Set up the DPI options.
		dpiComboBox.getItems().addAll(FXCollections.<String>observableArrayList(
				Localization.getString("LAB_NormalDPI"),
				Localization.getString("LAB_HighDPI"),
				Localization.getString("LAB_ExtraHighDPI"),
				Localization.getString("LAB_UltraHighDPI"),
				Localization.getString("LAB_ExtraUltraHighDPI")
				));

		// A selection change reaches dpiSettings only after the first event and only when the
		// index really changes. The first event just clears initialLoad.
		dpiComboBox.getSelectionModel().selectedIndexProperty().addListener( (ChangeListener<Number>) (observable, oldValue, newValue) -> {
				if (!initialLoad && !oldValue.equals(newValue)) {
					dpiSettings((Integer) newValue);
				} else
					initialLoad = false;
		});

		// Find the current DPI and select that option.
		switch(ZenrodorApp.APPLICATION_SETTINGS().getDensity()) {
			// Regular DPI
			case LOW:
			// LOW and MEDIUM share the first option. Choosing that option later stores MEDIUM,
			// because dpiSettings maps index 0 to MEDIUM.
			case MEDIUM:
				dpiComboBox.getSelectionModel().select(0);
				break;
			// High DPI
			case HIGH:
				dpiComboBox.getSelectionModel().select(1);
				break;
			// Extra High DPI 
			case X_HIGH:
				dpiComboBox.getSelectionModel().select(2);
				break;
			// Ultra High DPI 
			case XX_HIGH:
				dpiComboBox.getSelectionModel().select(3);
				break;
			// Extra Ultra High DPI
			case XXX_HIGH:
				dpiComboBox.getSelectionModel().select(4);
				break;
			// Any other density leaves the combo box unselected, so no event fires and initialLoad
			// stays true until the first change by the user.
			default:
				break;
		}
		
		// Only store the slider value when it is one of the allowed cache sizes.
		cacheSizeSlider.valueProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> {
            // Only the four exact byte values are stored as the cache limit. Any other value, such
            // as 700,000,000, is ignored.
            if(newValue.intValue() == SETTING_500MB || newValue.intValue() == SETTING_1GB
						|| newValue.intValue() == SETTING_1_5GB || newValue.intValue() == SETTING_2GB) {
				ZenrodorApp.MOBILE_LOCATIONS().setCacheSizeLimit(newValue.longValue());
			}
        });

		// Formats how the slider labels appear on the UI.
		cacheSizeSlider.setLabelFormatter(new CacheSizeLabelConverter(this));

		firstName.setMaxWidth(Double.MAX_VALUE);
		lastName.setMaxWidth(Double.MAX_VALUE);
		license.setMaxWidth(Double.MAX_VALUE);
		email.setMaxWidth(Double.MAX_VALUE);
		masterKey.setMaxWidth(Double.MAX_VALUE);
		passwordLabel.setMaxWidth(Double.MAX_VALUE);
		proxy.setMaxWidth(Double.MAX_VALUE);
		dpiComboBox.setMaxWidth(Double.MAX_VALUE);
		currentCacheSizeLabel.setMaxWidth(Double.MAX_VALUE);
		languageChoice.setMaxWidth(Double.MAX_VALUE);
		// Keeps the language chooser behind its sibling nodes in the pane.
		languageChoice.toBack();

		// After a language switch, the sidebar and this page are rebuilt so their text is
		// reloaded. The new locale's language tag is then saved so the choice persists.
		languageChoice.changed.addListener((o, oldValue, newValue) -> {
			container.refreshSidebar();
			container.refreshContent(this);
			ZenrodorApp.APPLICATION_SETTINGS().setLanguageTag(Multilanguage.instance().getCurrentLocale().toLanguageTag());
		});

        settingsScrollPane.widthProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> {
            // There are 2 columns.
			double width = ((Double) newValue / 2) - 60;

			// At 800 wide or less, half is 400 or less, so each pane gets the full width minus 60
			// and the panes stack. For example, 700 wide gives 640.
			if (((Double) newValue / 2) <= 400)
				width = (Double) newValue - 60;

			// Setting both min and max pins each pane to the computed width, so the flow pane
			// wraps them consistently.
			accountSettingsPane.setMinWidth(width);
			accountSettingsPane.setMaxWidth(width);
			
			lockOptionsPane.setMinWidth(width);
			lockOptionsPane.setMaxWidth(width);

			advancedSettingsPane.setMinWidth(width);
			advancedSettingsPane.setMaxWidth(width);

			usefulLinksPane.setMinWidth(width);
			usefulLinksPane.setMaxWidth(width);
        });

        // Binds the VBoxes to the width of their parent panes.
		advancedSettingsBox.maxWidthProperty().bind(advancedSettingsPane.maxWidthProperty());
		lockOptionsBox.maxWidthProperty().bind(lockOptionsPane.maxWidthProperty());

		
		// Both lock checkboxes start from the stored lock settings, not from the FXML defaults.
		passwordBox.setSelected(ZenrodorApp.CORE().getSettings().getLockSettings().isPasswordProtectionEnabled());
		pinBox.setSelected(ZenrodorApp.CORE().getSettings().getLockSettings().isPinProtectionEnabled());
		// This runs after the slider listener is attached, so setting the value fires the
		// listener. When the stored limit is one of the allowed sizes, the listener writes that
		// same limit back.
		cacheSizeSlider.setValue(ZenrodorApp.MOBILE_LOCATIONS().getCacheSizeLimit());
	}

	/**
	 * Removes this object from the bus so user-change events stop reaching it. Call this when the
	 * page is discarded.
	 */
	public void unsubscribeFromEvents() {
		Logger.getDefault().info("settings-controller unsubscribe-from-events");

		EventBus.getBus().unsubscribe(this);
	}

	/**
	 * Invoked by the event bus for user-change events, because of the filter on the handler. It
	 * re-reads every label from the current user.
	 */
	@Handler(filters = {@Filter(UserChangeEventType.class)})
	public void onUserDidChange(UserChangeEvent evt) {
		// Update the user info.
		this.setUserInfo();
	}

	@FXML
	public void detailsChangeLinkPressed() {
		ZenrodorApp.getInstance().onHyperlinkClicked(HyperlinkUrls.accountUrl);
	}
	
	@FXML
	public void exportKeysLinkPressed() {
		ZenrodorApp.getInstance().onHyperlinkClicked(HyperlinkUrls.accountUrl);
	}

	@FXML
	public void changeLicenseLinkPressed() {
		// A local core shows the in-app license dialog. Otherwise the upgrade page is opened as a
		// link.
		if(ZenrodorApp.CORE().isLocal())
			DialogFactory.showLicenseDialog(container.getSessionLayout(), container.getSessionWindow(), this);
		else
			ZenrodorApp.getInstance().onHyperlinkClicked(HyperlinkUrls.upgradeUrl);
	}

	@FXML
	public void upgradeLinkPressed() {
		ZenrodorApp.getInstance().onHyperlinkClicked(HyperlinkUrls.upgradeUrl);
	}

	@FXML
	public void aboutLinkPressed() {
		// Replaces the center of the session layout with a new About page, so this settings page
		// leaves the view.
		container.getSessionLayout().setCenter(new AboutController());
	}

	@FXML
	public void manualLinkPressed() {
		ZenrodorApp.getInstance().onHyperlinkClicked(HyperlinkUrls.manualUrl);
	}

	@FXML
	public void logoutLinkPressed() {
		// Disable the logout button before resetting the app.
		logout.setDisable(true);
		// The false argument is passed unchanged to the app reset. Disabling the button first
		// means a repeated click cannot start a second reset.
		ZenrodorApp.getInstance().reset(false);
	}

	@FXML
	public void emailUsLinkPressed() {
		ZenrodorApp.getInstance().onHyperlinkClicked(HyperlinkUrls.contactUrl);
	}

	@FXML
	public void onPasswordProtectionClicked() {
		// Writes the new state, then reloads both boxes from the lock settings, so the checkboxes
		// show whatever the settings hold after the change, including any effect on the PIN
		// option.
		ZenrodorApp.CORE().getSettings().getLockSettings().setPasswordProtectionEnabled(passwordBox.isSelected());
		this.pinBox.setSelected(ZenrodorApp.CORE().getSettings().getLockSettings().isPinProtectionEnabled());
		this.passwordBox.setSelected(ZenrodorApp.CORE().getSettings().getLockSettings().isPasswordProtectionEnabled());
	}

	@FXML
	public void onPinProtectionClicked() {
		// When the user is turning off the PIN protection.
		if(!this.pinBox.isSelected()) {
			// Turning the PIN off also clears the stored PIN, so turning it on again always
			// requires entering a new one.
			ZenrodorApp.CORE().getSettings().getLockSettings().setPinProtectionEnabled(false);
			ZenrodorApp.CORE().getSettings().getLockSettings().setPin(null);
			this.pinBox.setSelected(false);
			return;
		}
		
		// Otherwise ask for the PIN first.
		this.pinBox.setSelected(false);
		
		final CustomDialog dialog = new CustomDialog(container.getSessionLayout(), Localization.getString("LAB_ConfirmPINtoContinue"));
		
		final PasswordField passCode = new PasswordField();
		final PasswordField passCodeConfirm = new PasswordField();
		
		passCode.requestFocus();
		passCode.setPromptText(Localization.getString("LAB_PIN"));
		passCodeConfirm.setPromptText(Localization.getString("LAB_ConfirmPIN"));
		
		// Allows only digits, at most four of them.
		UnaryOperator<TextFormatter.Change> filter = change -> {
		    // The check uses the whole text as it would be after the edit, trimmed. Example:
		    // typing a fifth digit after "1234" gives length 5, and the edit is rejected.
		    String text = change.getControlNewText().trim();

		    if (text.length() > 4) {
		        return null;
		    }

		    // Inserted text with any non-digit, such as "a" or "1a", is rejected when it changes
		    // content. Deletions have empty inserted text and always pass this check.
		    if (!change.getText().matches("[0-9]*") && !change.getText().isEmpty()) {
		        if (change.isContentChange()) {
		            return null;
		        }
		    }
		    
		    return change;
		};

		passCode.setTextFormatter(new TextFormatter<Object>(filter) );
		// Each field gets its own TextFormatter, while both share the same filter logic.
		passCodeConfirm.setTextFormatter(new TextFormatter<Object>(filter) );
		
		dialog.addContent(passCode);
		dialog.addContent(passCodeConfirm);
		// The OK button starts disabled. It enables only when both fields hold exactly four
		// characters, which the filter limits to digits.
		dialog.setOkButtonDisabled(true);

		// When the passcode fields are being changed, then the OK button will be enabled/disabled.
        ChangeListener changeListener = (value, oldValue, newValue) -> dialog
				.setOkButtonDisabled(passCode.getText().length() != 4 || passCodeConfirm.getText().length() != 4);

		// Add the listener to the PIN.
		passCode.textProperty().addListener(changeListener);
		
		passCodeConfirm.textProperty().addListener(changeListener);

		dialog.setEventHandler(event -> {
			// On a match, the PIN is stored, PIN protection is enabled and the auth method is set
			// to Passcode. On a mismatch, nothing is saved and an error popup is shown.
			if (passCode.getText().trim().equals(passCodeConfirm.getText().trim())) {				
				ZenrodorApp.CORE().getSettings().getLockSettings().setPin(passCodeConfirm.getText().trim());
				ZenrodorApp.CORE().getSettings().getLockSettings().setPinProtectionEnabled(true);
				ZenrodorApp.CORE().getSettings().getLockSettings().setAuthMethod(AuthMethod.Passcode);
			} else {
				Popup.show(container.getSessionWindow(), Popup.Type.ERROR, 
						Localization.getString("LAB_Error"),
						Localization.getString("MSG_PinWronglyConfirmedPleaseTryAgain"));
			}
			
			// Both boxes are re-synced from the lock settings whichever branch ran, and the dialog
			// closes even after a mismatch.
			pinBox.setSelected(ZenrodorApp.CORE().getSettings().getLockSettings().isPinProtectionEnabled());
			passwordBox.setSelected(ZenrodorApp.CORE().getSettings().getLockSettings().isPasswordProtectionEnabled());
			dialog.hide();
		});
		
		container.getSessionWindow().getChildren().add(dialog);
		dialog.show();
	}

	@FXML
	public void filenameEcrypSettings() {		
		if(this.filenameEncrypBox.isSelected()) {
			ZenrodorApp.CORE().setFilenameEncryptionEnabled(true);
		} else {
			ZenrodorApp.CORE().setFilenameEncryptionEnabled(false);
		}
	}

	@FXML
	public void loggingSettings() {
		if(this.loggingBox.isSelected()) {
			Logger.setEnabled(true);
			Logger.getDiagnostics().log("settings-controller logging-settings", this.writeAppInfo());
		} else {
			Logger.setEnabled(false);
			FileUtils.delete(LocalFile.fromPath(AppInfo.getLogFilePath()));
		}
	}

	@FXML
	public void editProxySettings() {
		container.getSessionWindow().getChildren().add(
				DialogFactory.showProxyDialog(container.getSessionLayout(), container.getSessionWindow(), this));
	}

	@FXML
	public void deleteCache() {
		ZenrodorApp.MOBILE_LOCATIONS().clearCache();
		this.setUserInfo();
	}


	@FXML
	public void changePassword() {
		CustomDialog dialog = new CustomDialog(container.getSessionLayout(), Localization.getString("LAB_ChangePassword"));
		// Created once and added to or removed from changeDetails as needed. Its text is fixed to
		// the wrong-password message.
		final TextValidationController invalidOldPassword = new TextValidationController();

		invalidOldPassword.setText(Localization.getString("MSG_WrongPassword"));
		invalidOldPassword.setVisible(true);
		invalidOldPassword.setTranslateY(-15);

		// Shared by two errors: a new password that does not match its confirmation, and one the
		// core rejects as too short. Its text is set before each insert.
		final TextValidationController invalidPasswordRepetition = new TextValidationController();

		invalidPasswordRepetition.setVisible(true);
		invalidPasswordRepetition.setTranslateY(-15);

		Label changeDescriptionLabel = new Label(Localization.getString("MSG_EnterNewPasswordTwice"));
		AdvancedPasswordField oldPasswordField = new AdvancedPasswordField();

		oldPasswordField.setPromptText(Localization.getString("LAB_Password"));

		AdvancedPasswordField newPasswordField = new AdvancedPasswordField();

		newPasswordField.setPromptText(Localization.getString("LAB_NewPassword"));

		PasswordStrengthIndicator passwordStrengthIndicator = new PasswordStrengthIndicator();

		AdvancedPasswordField confirmPasswordField = new AdvancedPasswordField();

		confirmPasswordField.setPromptText(Localization.getString("LAB_ConfirmPassword"));

		// Only the new-password field updates the strength indicator. The other two fields use the
		// listener below, which only toggles the OK button.
		ChangeListener changeListener = (value, oldValue, newValue) -> {
            dialog.setOkButtonDisabled(oldPasswordField.getText().equals("") || newPasswordField.getText().equals("") || confirmPasswordField.getText().equals(""));
            passwordStrengthIndicator.setStrengthLevel(newPasswordField.getText());
        };

		newPasswordField.textProperty().addListener(changeListener);

		ChangeListener changePwListener = (value, oldValue, newValue) ->
                dialog.setOkButtonDisabled(oldPasswordField.getText().equals("") || newPasswordField.getText().equals("") || confirmPasswordField.getText().equals(""));

		oldPasswordField.textProperty().addListener(changePwListener);
		confirmPasswordField.textProperty().addListener(changePwListener);

		// Child order is label, old password, new password, strength indicator, confirmation
		// field. The error inserts at index 2 and index 5 rely on this order.
		VBox changeDetails = new VBox(5, changeDescriptionLabel, oldPasswordField, newPasswordField,
				passwordStrengthIndicator, confirmPasswordField);

		// Bind the validation message widths to the change details.
		invalidPasswordRepetition.maxWidthProperty().bind(changeDetails.widthProperty());
		invalidOldPassword.maxWidthProperty().bind(changeDetails.widthProperty());

		dialog.setEventHandler(event -> {
			// Both messages are removed before each attempt. This clears the last error and keeps
			// the fixed indexes valid, since JavaFX rejects adding a node a parent already
			// contains.
			if (changeDetails.getChildren().contains(invalidOldPassword)) {
				changeDetails.getChildren().remove(invalidOldPassword);
			}

			if (changeDetails.getChildren().contains(invalidPasswordRepetition)) {
				changeDetails.getChildren().remove(invalidPasswordRepetition);
			}

			// The match check compares the untrimmed texts, but the old and new passwords are
			// trimmed before they are sent. The dialog closes only in the success callback.
			if (newPasswordField.getText().equals(confirmPasswordField.getText())) {
				ZenrodorApp.CORE().changePassword(oldPasswordField.getText().trim(), newPasswordField.getText().trim(), new CancelToken()).subscribe(() -> {
					Popup.show(container.getSessionWindow(), Popup.Type.SUCCESS, Localization.getString("LAB_Congratulations"),
							Localization.getString("MSG_ChangePasswordSuccess"));

					dialog.hide();
				}, e -> {
					if (e instanceof ValidationException) {
						// Index 2 places the wrong-password message just below the old password
						// field.
						changeDetails.getChildren().add(2, invalidOldPassword);
						oldPasswordField.requestFocus();
					} else if (e instanceof PasswordTooShortException) {
						invalidPasswordRepetition.setText(Localization.getString("MSG_PasswordEnteredTooShort"));
						// Index 5 places the message after the confirmation field, the last of the
						// five original children.
						changeDetails.getChildren().add(5, invalidPasswordRepetition);
						newPasswordField.requestFocus();
					} else {
						// Any other failure is logged with its exception and shown as a generic
						// server error. The dialog stays open for another try.
						Logger.getDefault().errorWithException("settings-controller change-password", e);
						Popup.show(container.getSessionWindow(), Popup.Type.ERROR, Localization.getString("LAB_Error"),
								Localization.getString("MSG_InternalServerError"));
					}
				});
			} else {
				invalidPasswordRepetition.setText(Localization.getString("MSG_PasswordNEConfirmation"));
				changeDetails.getChildren().add(5, invalidPasswordRepetition);
				newPasswordField.requestFocus();
			}
		});

		dialog.addContent(changeDetails);
		container.getSessionWindow().getChildren().add(dialog);
		dialog.show();
	}

	@FXML
	public void changeFirstName() {
		CustomDialog dialog = new CustomDialog(container.getSessionLayout(), Localization.getString("LAB_ChangeFirstname"));

		dialog.addContent(new Label(Localization.getString("DESC_PleaseEnterFirstname_COLON")));

		TextField newFirstNameField = new TextField();

		newFirstNameField.setPromptText(Localization.getString("LAB_NewFirstname"));

		dialog.addContent(newFirstNameField);

		dialog.setOkButtonDisabled(true);

		container.getSessionWindow().getChildren().add(dialog);
		ChangeListener changeListener = (value, oldValue, newValue) ->
                dialog.setOkButtonDisabled(newFirstNameField.getText().equals(""));

		newFirstNameField.textProperty().addListener(changeListener);

		// The account call runs in this handler. On success, the labels and sidebar are refreshed
		// and the dialog closes. On ServerException, the dialog stays open with an error popup. A
		// cancellation is ignored and leaves the dialog open.
		dialog.setEventHandler(event -> {
            try {
                ZenrodorApp.CORE().getAccountService().changeFirstname(newFirstNameField.getText(), new CancelToken());
                setUserInfo();
                dialog.hide();
                container.refreshSidebar();
            } catch (ServerException e) {
                Popup.show(container.getSessionWindow(), Popup.Type.ERROR,
                        Localization.getString("LAB_Error"),
                        Localization.getString("MSG_InternalServerError"));
            } catch (CancelledException e) {
            }
        });

		dialog.show();
	}

	@FXML
	public void changeLastName() {
		CustomDialog dialog = new CustomDialog(container.getSessionLayout(), Localization.getString("LAB_ChangeLastname"));

		dialog.addContent(new Label(Localization.getString("DESC_PleaseEnterLastname_COLON")));

		TextField newLastNameField = new TextField();

		newLastNameField.setPromptText(Localization.getString("LAB_NewLastname"));

		dialog.addContent(newLastNameField);

		dialog.setOkButtonDisabled(true);

		container.getSessionWindow().getChildren().add(dialog);
		ChangeListener changeListener = (value, oldValue, newValue) ->
                dialog.setOkButtonDisabled(newLastNameField.getText().equals(""));

		newLastNameField.textProperty().addListener(changeListener);

		// Works like the first-name handler: it refreshes and closes on success, shows a popup on
		// ServerException, and ignores cancellation.
		dialog.setEventHandler(event -> {
            try {
                ZenrodorApp.CORE().getAccountService().changeLastname(newLastNameField.getText(), new CancelToken());
                setUserInfo();
                dialog.hide();
                container.refreshSidebar();
            } catch (ServerException e) {
                Popup.show(container.getSessionWindow(), Popup.Type.ERROR,
                        Localization.getString("LAB_Error"),
                        Localization.getString("MSG_InternalServerError"));
            } catch (CancelledException e) {
            }
        });

		dialog.show();
	}

	@FXML
	public void changeEmail() {
		CustomDialog dialog = new CustomDialog(container.getSessionLayout(), Localization.getString("LAB_EmailChange"));

		AdvancedPasswordField emailPasswordField = new AdvancedPasswordField();

		TextValidationController invalidPassword = new TextValidationController();

		invalidPassword.setMaxWidth(300);

		TextField newEmailField = new TextField();

		TextValidationController invalidEmailValidation = new TextValidationController();

		invalidEmailValidation.setMaxWidth(300);

		dialog.addContent(new Label(Localization.getString("DESC_EnterEmailPassword")));

		dialog.addContent(newEmailField);
		dialog.addContent(invalidEmailValidation);

		// The negative offset and margin pull each validation label and the field below it upward,
		// so an error line takes little extra space.
		invalidEmailValidation.translateYProperty().setValue(-20);

		dialog.addContent(emailPasswordField);
		VBox.setMargin(emailPasswordField, new Insets(-30, 0, 0, 0));

		dialog.addContent(invalidPassword);

		invalidPassword.translateYProperty().setValue(-20);

		newEmailField.setPromptText(Localization.getString("LAB_NewEmail"));

		emailPasswordField.setPromptText(Localization.getString("LAB_Password"));

		invalidEmailValidation.setText(Localization.getString("MSG_ProvideValidEmail"));
		invalidPassword.setText(Localization.getString("MSG_WrongPassword"));

		dialog.setOkButtonDisabled(true);

		container.getSessionWindow().getChildren().add(dialog);
		// On every edit of either field, OK stays disabled until the password is non-empty and
		// FxmlLoader accepts the email. The email hint shows whenever the address is invalid.
		ChangeListener changeListener = (value, oldValue, newValue) -> {
            dialog.setOkButtonDisabled(emailPasswordField.getText().equals("") || !FxmlLoader.isValidEmail(newEmailField.getText()));
            invalidEmailValidation.setVisible(!FxmlLoader.isValidEmail(newEmailField.getText()));
        };

		newEmailField.textProperty().addListener(changeListener);
		emailPasswordField.textProperty().addListener(changeListener);

		dialog.setEventHandler(event -> {
            // Both hints are hidden before the attempt, so only the error from this attempt is
            // shown.
            invalidPassword.setVisible(false);
            invalidEmailValidation.setVisible(false);

            try {
                ZenrodorApp.CORE().getAccountService().changeEmail(newEmailField.getText(), emailPasswordField.getText(), new CancelToken());
                setUserInfo();
                dialog.hide();
                container.refreshSidebar();
            } catch (ValidationException e) {
                invalidPassword.setVisible(true);
            } catch (ConnectionException | ServerException e) {
                Popup.show(container.getSessionWindow(), Popup.Type.ERROR,
                        Localization.getString("LAB_Error"),
                        Localization.getString("MSG_InternalServerError"));
            } catch (CancelledException e) {
            }
        });

		dialog.show();
		newEmailField.requestFocus();
	}

	@FXML
	public void changeMasterKey() {
		// An unlocked master key gets a confirmation dialog that locks it. A locked key instead
		// goes through the password dialog from DialogFactory.
		if(ZenrodorApp.CORE().getUser().isMasterKeyUnlocked()) {
			final CustomDialog dialog = new CustomDialog(container.getSessionLayout(), Localization.getString("LAB_LockMasterKey"));

			dialog.addContent(new Text(Localization.getString("MSG_AreYouSureLockMasterKex")));

			dialog.setEventHandler(event -> {
                ZenrodorApp.CORE().getAccountService().lockMasterKey();
                setUserInfo();
                dialog.hide();
            });

			container.getSessionWindow().getChildren().add(dialog);
			dialog.show();
		} else {
			DialogFactory.showPasswordDialog(container.getSessionLayout(), container.getSessionWindow(), this);
		}
	}

	/**
	 * Reads every user-facing value fresh from the core, the logger, the proxy configuration and
	 * the cache store. It is safe to call after any change, as the dialogs, deleteCache and the
	 * user-change handler do.
	 */
	public void setUserInfo() {
		
		firstName.setText(ZenrodorApp.CORE().getUser().getFirstname());
		lastName.setText(ZenrodorApp.CORE().getUser().getLastname());
		email.setText(ZenrodorApp.CORE().getUser().getEmail());
		
		if (ZenrodorApp.CORE().getUser().isMasterKeyUnlocked()) {
			masterKey.setText(Localization.getString("LAB_Unlocked"));
		} else {
			masterKey.setText(Localization.getString("LAB_Locked"));
		}

		license.setText(ZenrodorApp.CORE().getUser().getLicense().getDisplayName());
		
		// Free licenses cannot change the filename encryption option.
		LicenseType currentLicense = ZenrodorApp.CORE().getUser().getLicense();
		
		// FREE and LOCAL_FREE both disable the checkbox. This method does not enable it for other
		// licenses.
		if (currentLicense.equals(LicenseType.FREE) || currentLicense.equals(LicenseType.LOCAL_FREE))
			filenameEncrypBox.setDisable(true);
		
		filenameEncrypBox.setSelected(ZenrodorApp.CORE().getSettings().getEncryptionSettings().isFilenameEncryptionEnabled());
		loggingBox.setSelected(Logger.isEnabled());
		
		// The proxy label only reports whether a proxy is set in the certificate pinning
		// configuration. It does not show the proxy's address.
		if(CertificatePinning.getInstance().getConfiguration().getProxy() != null) {
			proxy.setText(Localization.getString("LAB_ProxyActive"));
		} else {
			proxy.setText(Localization.getString("LAB_ProxyInactive"));
		}

		// Shows the cache's current size as formatted by FileUtils, not the limit set by the
		// slider.
		String fileSize = FileUtils.formatSize(ZenrodorApp.MOBILE_LOCATIONS().getCacheSize());
		currentCacheSizeLabel.setText(Localization.getString("LAB_CurrentSize_COLON") + " " + fileSize);
	}

	/**
	 * Maps a combo box index back to a density. Index 0 always stores MEDIUM, even when LOW was
	 * selected on load, and out-of-range indexes change nothing.
	 */
	private void dpiSettings(int index) {
		// Checks to see what the user has switched the DPI settings to.
		switch(index) {
			// Regular DPI
			case 0:
				ZenrodorApp.APPLICATION_SETTINGS().setDensity(Density.MEDIUM);
				break;
			// High DPI
			case 1:
				ZenrodorApp.APPLICATION_SETTINGS().setDensity(Density.HIGH);
				break;
			// Extra High DPI 
			case 2:
				ZenrodorApp.APPLICATION_SETTINGS().setDensity(Density.X_HIGH);
				break;
			// Ultra High DPI 
			case 3:
				ZenrodorApp.APPLICATION_SETTINGS().setDensity(Density.XX_HIGH);
				break;
			// Extra Ultra High DPI
			case 4:
				ZenrodorApp.APPLICATION_SETTINGS().setDensity(Density.XXX_HIGH);
				break;
			default:
				break;
		}

		// Style sheets are reapplied first, and then the sidebar and this page are rebuilt so they
		// pick up the new density's sizes.
		ZenrodorApp.getInstance().setStyleSheets();
		
		// Refresh everything.
		container.refreshSidebar();
		container.refreshContent(this);
	}

	/**
	 * Builds a JSON string of the form {"app":{...},"user":...}. The user part is the user's
	 * toString output, or {} when there is no user. Any exception during collection or
	 * serialization returns a plain fallback string instead.
	 */
	private String writeAppInfo() {
		try {
			Map<String, Object> appInfo = new HashMap<>();
			// These fields describe the app version, operating system and device. They are written
			// to the diagnostics log when logging is turned on.
			appInfo.put("appVersionCode", AppInfo.getVersionCode());
			appInfo.put("appVersionName", AppInfo.getVersion());
			appInfo.put("systemInfo", AppInfo.getSystemInfo());
			appInfo.put("windows", AppInfo.isWindows());
			appInfo.put("linux", AppInfo.isLinux());
			appInfo.put("mac", AppInfo.isMac());
			appInfo.put("deviceName", AppInfo.getDeviceName());
			appInfo.put("hardwareId", AppInfo.getHardwareId());
			String appInfoJson = JsonSerializer.serialize(appInfo);

			String userJson = "{}";
			if (ZenrodorApp.CORE().hasUser()) {
				userJson = ZenrodorApp.CORE().getUser().toString();
			}

			return "{\"app\":" + appInfoJson + ",\"user\":" + userJson + "}";
		} catch (Exception ignored) { }

		// Reached only when an exception was thrown above. It is still a usable value for the
		// diagnostics log call.
		return "No app or user info";
	}
}
