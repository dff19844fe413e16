/*
 * Builds the settings page as a self-loading FXML pane, fills it from the SDK user and application
 * settings, and turns each control action into an SDK call, a link, or a modal dialog. The
 * constructor loads the FXML, stores the shared app context and panes, loads the icons, and calls
 * setUserInfo. It then wires listeners for DPI, window width and the cache slider, and subscribes
 * to the event bus. Every edit action builds a CustomDialog over overviewGroundPane and hands its
 * fields to a listener and an OK handler. setUserInfo is the single refresh path, re-run after a
 * cache delete and on each bus event.
 */
package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.support.FileHelper;
import com.zenrodor.java.support.Platform2;
import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.exception.CryptoAbortException;
import com.zenrodor.java.exception.InvalidHeaderException;
import com.zenrodor.java.c.e.errors.ApiException;
import com.zenrodor.java.keyserver.membership.SubscriptionType;
import com.zenrodor.java.crypto.errors.CryptoException2;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.ui.eventbus.MobileEventBus;
import com.zenrodor.java.ui.eventbus.SearchClearedEventFilter;
import com.zenrodor.java.ui.eventbus.event.types.SearchClearedEvent;
import com.zenrodor.java.ui.AppContext;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.util.LinkTarget;
import com.zenrodor.java.ui.controller.NavigationController;
import com.zenrodor.java.ui.controller.dialog.CustomDialog;
import com.zenrodor.java.ui.controller.overview.OverviewController;
import com.zenrodor.java.ui.controller.popup.ErrorPopup;
import com.zenrodor.java.ui.controller.popup.SuccessPopup;
import com.zenrodor.java.ui.util.helper.DialogHelper;
import com.zenrodor.java.ui.util.platform.UiResources;
import com.zenrodor.java.ui.util.ui.AdvancedPasswordField;
import com.zenrodor.java.ui.util.ui.EmailValidation;
import com.zenrodor.java.ui.util.ui.LanguageChoice;
import com.zenrodor.java.ui.util.ui.Multilanguage;
import com.zenrodor.java.ui.util.ui.StrengthIndicator;
import com.zenrodor.java.ui.util.ui.ValidationController;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import net.engio.mbassy.listener.Filter;
import net.engio.mbassy.listener.Handler;

public class SettingsController extends AnchorPane implements Initializable {

	// Cache Slider Values
	private static final int SETTING_500MB = 500*1024*1024;
	private static final int SETTING_1GB = 1000*1024*1024;
	private static final int SETTING_1_5GB = 1500*1024*1024;
	private static final int SETTING_2GB = 2000*1024*1024;

	// // //
	// General Accordion Box
	// // //
	@FXML
	ScrollPane settingsScrollPane;
	@FXML
	AnchorPane accountSettingsPane, advancedSettingsPane, usefulLinksPane, miscellaneousPane; 
	@FXML
	AnchorPane settingsAnchorPane;
	@FXML
	FlowPane settingsFlowPane;
	@FXML
	GridPane masterKeyPane;
	@FXML
	VBox accountVBox;

	// // //
	// Misc
	// // //
	@FXML
	LanguageChoice languageChoice;
	@FXML
	ComboBox dpiComboBox;
	@FXML
	CheckBox filenameEncrypBox, loggingBox, rememberPasswordBox;
	@FXML
	ImageView firstNameView, lastNameView, emailView, masterKeyView, licenseView, passwordView, proxyView, deleteCacheView;
	@FXML
	Label firstName, lastName, license, email ,masterKey, passwordLabel, proxy, currentCacheSizeLabel ;
	@FXML
	Slider cacheSizeSlider;

	// // //
	// Logout
	// // //
	@FXML
	Button logout;

	// // //
	// Settings and links boxes
	// // //
	@FXML
	VBox advancedSettingsBox;
	@FXML	
	VBox usefulLinksBox;

	// // //
	// Pane objects for mainBorderPane and other useful appVariables
	// // //
	Pane overviewGroundPane;
	private Pane overviewPane;
	AppContext zenrodorApp;
	/**
	 * Owner of the menu; the language and DPI listeners use it to redraw menus and reopen this
	 * page.
	 */
	OverviewController overviewController;

	// fxml path
	private String fxmlpath = "/views/overview/overviewContent/settings.fxml";
	private final NavigationController navigationController;

	// style related
	final String normalDPI = "styles/normalDPI.css";
	final String highDPI = "styles/highDPI.css";
	final String extraHighDPI = "styles/extraHighDPI.css";
	final String ultraHighDPI = "styles/ultraHighDPI.css";
	final String extraUltraHighDPI = "styles/extraUltraHighDPI.css";

	/**
	 * True until the first selection index change after construction. That first change, normally
	 * the constructor's own preselect, only clears the flag instead of swapping stylesheets.
	 */
	private boolean initialLoad=true;

	/** 
	 * Constructor for the Settings pane
	 * @param overviewController 
	 * @param overviewPane
	 * @param overviewGroundPane
	 * @param zenrodorApp
	 */
	public SettingsController(OverviewController overviewController, NavigationController navigationController, AppContext zenrodorApp, Pane overviewPane, Pane overviewGroundPane) {
		// Must run first because it injects the @FXML fields that every following line
		// dereferences.
		UiResources.loadFxml(fxmlpath, this);

		// // //
		// Setup variables
		// // //
		this.zenrodorApp = zenrodorApp;
		this.navigationController = navigationController;
		this.overviewGroundPane = overviewGroundPane;
		this.overviewPane = overviewPane;
		this.overviewController = overviewController;

		// // //
		// Setup edit icon images
		// // //
		this.firstNameView.setImage(UiResources.loadImage("drawable-hdpi/edit_pen.png"));
		this.lastNameView.setImage(UiResources.loadImage("drawable-hdpi/edit_pen.png"));
		this.emailView.setImage(UiResources.loadImage("drawable-hdpi/edit_pen.png"));
		this.masterKeyView.setImage(UiResources.loadImage("drawable-hdpi/edit_pen.png"));
		this.licenseView.setImage(UiResources.loadImage("drawable-hdpi/edit_pen.png"));
		this.passwordView.setImage(UiResources.loadImage("drawable-hdpi/edit_pen.png"));
		this.proxyView.setImage(UiResources.loadImage("drawable-hdpi/edit_pen.png"));
		this.deleteCacheView.setImage(UiResources.loadImage("drawable-hdpi/delete_icon.png"));

		// Setup logout button style
		logout.getStyleClass().add("white-button");
		// Setup the scrollPane so it only scrolls vertically
		settingsScrollPane.setHbarPolicy(ScrollBarPolicy.NEVER);
		// listener provides resize ability
		settingsScrollPane.widthProperty().addListener( (observable, oldValue, newValue) ->{ 
			// Keeps content 10 px narrower than the viewport so that, with the horizontal bar
			// disabled, nothing is clipped at the right edge.
			settingsAnchorPane.setPrefWidth((double)newValue-10);
			settingsFlowPane.setPrefWidth((double)newValue-10);
		});

		// Removes the masterKey pane if not allowed
		if (!zenrodorApp.SDK().getUser().isMasterKeyEnabled()){
			// Removing the pane drops the whole master key row, so changeMasterKey is unreachable
			// from this page when the feature is off.
			accountVBox.getChildren().remove(masterKeyPane);
		}

		// Adds an upgrade tooltip to the filename encryption checkbox if it is not enabled
		if(!zenrodorApp.SDK().isFilenameEncryptionEnabled()){
			Platform2.runAsync(()->{
				Tooltip upgradeTT = new Tooltip(StringUtils.getString("MSG_UpradeForFilenameEncryption"));
				Tooltip.install(filenameEncrypBox, upgradeTT);
			});
		}

		// Filled before the DPI listeners are wired, so user data is already shown when the
		// stylesheet preselection below fires the index listener.
		setUserInfo();

		// DPI ComboBox
		dpiComboBox.getItems().addAll(FXCollections.observableArrayList(StringUtils.getString("LAB_NormalDPI"), StringUtils.getString("LAB_HighDPI"), StringUtils.getString("LAB_ExtraHighDPI"), StringUtils.getString("LAB_UltraHighDPI"),StringUtils.getString("LAB_ExtraUltraHighDPI")));
		// ChoiceButton listener
		dpiComboBox.getSelectionModel().selectedIndexProperty().addListener(
				(observable, oldValue,  newValue) -> 
				{ if(initialLoad==false && oldValue != newValue) {
					// Applies the style only for later changes. If no "dpi" stylesheet matched
					// during construction, nothing was preselected, so the user's first pick only
					// clears initialLoad and is not applied.
					dpiSettings((int)newValue);
				}
				else{
					initialLoad=false;
				}
				});

		// Selects the appropriate DPI on init from stylesheet
		for ( String stylesheet : ZenrodorApp.getInstance().getScene().getStylesheets())
		{
			// Matching is case-insensitive here, but the extracted name keeps its case and is
			// compared case-sensitively in the switch. For example, ".../styles/extraHighDPI.css"
			// becomes ".../styles/extraHigh", then "extraHigh", which selects index 2.
			if (stylesheet.toLowerCase().contains("dpi"))
			{
				String style= stylesheet.substring(0, stylesheet.toLowerCase().indexOf("dpi"));
				String stylename=style.substring(style.lastIndexOf("/") + 1);
				switch (stylename)
				{
				case "normal":
					dpiComboBox.getSelectionModel().select(0);
					break;
				case "high":
					dpiComboBox.getSelectionModel().select(1);
					break;

				case "extraHigh":
					dpiComboBox.getSelectionModel().select(2);
					break;
				case "ultraHigh":
					dpiComboBox.getSelectionModel().select(3);
					break;
				case "extraUltraHigh":
					dpiComboBox.getSelectionModel().select(4);
					break;
				// Stylesheets with an unrecognised prefix leave the selection empty and
				// initialLoad still true.
				default :

					break;
				}

			}                
		}
		// Register to listen to the events; user changes are handled in onUserDidChange()
		MobileEventBus.getBus().subscribe(this);
		
		// Stores the max cache size when the slider reaches one of the preset values
		cacheSizeSlider.valueProperty().addListener((observable, oldvalue, newvalue) ->
		{
			// Fires on every value change but persists only when the value lands exactly on a
			// preset. With a fractional value, intValue truncation must still equal the preset, so
			// intermediate drag values are ignored.
			if(newvalue.intValue()==SETTING_500MB||newvalue.intValue()==SETTING_1GB||newvalue.intValue()==SETTING_1_5GB||newvalue.intValue()==SETTING_2GB)	
			{ZenrodorApp.getInstance().getZenrodorMobile().getLocations().updateFileCacheMaxSize(newvalue.longValue());}
		});
		
		// Slider label formatter
		cacheSizeSlider.setLabelFormatter(new CacheSizeLabelConverter(this));

	}

	/**
	 * This method contains any code that must be ran after the fxml file has been fully processed.
	 */
	@Override
	public void initialize(final URL url, final ResourceBundle resource) {
		// // //
		// // SetMax width of components due to some layout not working in the same way on mac vs pc
		// // //
		firstName.setMaxWidth(Double.MAX_VALUE);
		// Letting the labels and choice boxes grow to any width lets them fill their grid cells
		// instead of stopping at their preferred size.
		lastName.setMaxWidth(Double.MAX_VALUE);
		license.setMaxWidth(Double.MAX_VALUE);
		email.setMaxWidth(Double.MAX_VALUE);
		masterKey.setMaxWidth(Double.MAX_VALUE);
		passwordLabel.setMaxWidth(Double.MAX_VALUE);
		proxy.setMaxWidth(Double.MAX_VALUE);
		dpiComboBox.setMaxWidth(Double.MAX_VALUE);
		currentCacheSizeLabel.setMaxWidth(Double.MAX_VALUE);
		languageChoice.setMaxWidth(Double.MAX_VALUE);
		languageChoice.toBack();

		// // //
		// Listener to refresh the menus and store the language if it was changed.
		// // //
		languageChoice.changed.addListener((observable,  oldValue,  newValue) ->{
			// Reopening the settings page rebuilds it in the new language. The Mac menu is then
			// refreshed and reactivated, and the chosen locale tag is saved so the language
			// persists.
			overviewController.menuClicked("settings");

			overviewController.changeMenuLanguage();
			overviewController.getMacMenuHelper().updateMenu(ZenrodorApp.getInstance(), null);
			overviewController.getMacMenuHelper().setActive(true);
			zenrodorApp.APPLICATION_SETTINGS().setLanguage(Multilanguage.instance().getCurrentLocale().toLanguageTag());
		});

		// // //
		// Changes div sizes with windows resize
		// // //
		settingsScrollPane.widthProperty().addListener( (observable, oldValue, newValue) ->{ 
			// Two columns when the viewport is wider than 800 px, otherwise one. Width 1000 gives
			// 1000/2 - 60 = 440 per box, and width 700 gives 700 - 60 = 640. Min and max are set
			// equal so the FlowPane cannot stretch or shrink the boxes.
			double boxSize = 0;
			if((double)newValue/2.0 > 400.0){
				boxSize = (double)newValue/2.0  -60.0 ;
				accountSettingsPane.setMinWidth(boxSize);
				accountSettingsPane.setMaxWidth(boxSize);
				usefulLinksPane.setMinWidth(boxSize);
				usefulLinksPane.setMaxWidth(boxSize);
				advancedSettingsPane.setMinWidth(boxSize);
				advancedSettingsPane.setMaxWidth(boxSize);
				miscellaneousPane.setMinWidth(boxSize);
				miscellaneousPane.setMaxWidth(boxSize);

			}else{
				boxSize = (double)newValue  -60.0;
			}
			accountSettingsPane.setMinWidth(boxSize);
			accountSettingsPane.setMaxWidth(boxSize);
			usefulLinksPane.setMinWidth(boxSize);
			usefulLinksPane.setMaxWidth(boxSize);
			advancedSettingsPane.setMinWidth(boxSize);
			advancedSettingsPane.setMaxWidth(boxSize);
			miscellaneousPane.setMinWidth(boxSize);
			miscellaneousPane.setMaxWidth(boxSize);

		});
		// // //
		// Bind advanced Settings and Links boxes to the max width of their panes
		// // //

		advancedSettingsBox.maxWidthProperty().bind(advancedSettingsPane.maxWidthProperty());
		usefulLinksBox.maxWidthProperty().bind(usefulLinksPane.maxWidthProperty());
		
		// Sets slider value from the stored max cache size
		cacheSizeSlider.setValue(ZenrodorApp.getInstance().getZenrodorMobile().getLocations().getMaxCacheSize());

	}

	/**
	 * Fills the settings with the current user info.
	 * Is also called from onUserDidChange so that changes are refreshed.
	 */
	public void setUserInfo() {
		// Fills Labels with the appropriate user info.
		this.firstName.setText(zenrodorApp.SDK().getUser().getFirstname());
		// Each call queries the SDK user again, so the labels reflect whatever the SDK holds at
		// that moment.
		this.lastName.setText(zenrodorApp.SDK().getUser().getLastname());
		this.email.setText(zenrodorApp.SDK().getUser().getEmail());

		// The label text comes from the unlocked state only; changeMasterKey branches on the same
		// flag.
		if(zenrodorApp.SDK().getUser().isMasterKeyUnlocked())this.masterKey.setText(StringUtils.getString("LAB_Unlocked"));
		else this.masterKey.setText(StringUtils.getString("LAB_Locked"));

		this.license.setText(zenrodorApp.SDK().getUser().getAccountType().getDisplayName());

		this.rememberPasswordBox.setSelected(zenrodorApp.SDK().isPasswordRemembered());

		//disables encryption checkbox if not available
		SubscriptionType type = zenrodorApp.SDK().getUser().getAccountType();
		// Only FREE and LOCAL_FREE disable the checkbox. Nothing in this method enables it again,
		// so once disabled it stays disabled across refreshes.
		if (type.equals(SubscriptionType.FREE) || type.equals(SubscriptionType.LOCAL_FREE)) {
			this.filenameEncrypBox.setDisable(true);
		}
		// The checkbox is still set from the SDK when disabled, so the current state is shown but
		// cannot be toggled.
		this.filenameEncrypBox.setSelected(zenrodorApp.SDK().isFilenameEncryptionEnabled());
		// Sets the checkbox to true if logging is enabled
		Logger.getInstance();
		// Logger.isEnabled is static, and the getInstance call is made before reading it.
		this.loggingBox.setSelected(Logger.isEnabled());

		if(zenrodorApp.APPLICATION_SETTINGS().getProxy()!=null)proxy.setText(StringUtils.getString("LAB_ProxyActive"));
		else proxy.setText(StringUtils.getString("LAB_ProxyInactive"));

		// Gets the appropriate value for the current cache size label
		String size = FileHelper.formatFileSize(ZenrodorApp.getInstance().getZenrodorMobile().getLocations().getPresentationCacheSize());	
		// The size is queried fresh each time, which is why deleteCache calls this method to
		// update the label.
		this.currentCacheSizeLabel.setText(StringUtils.getString("LAB_CurrentSize_COLON") +" "+ size);
	}	

	// // //
	// Action methods for settings options
	// // //
	/**
	 ****************************************************************************************************************
	 * LINK ACTIONS
	 ****************************************************************************************************************
	 */
	public void detailsChangeLinkPressed() {
		// Link actions delegate to the app context with a LinkTarget; what a target opens is
		// decided there.
		zenrodorApp.linkPressed(LinkTarget.ACCOUNT_DETAILS);
	}

	public void exportKeysLinkPressed() {
		// Uses the same target as detailsChangeLinkPressed.
		zenrodorApp.linkPressed(LinkTarget.ACCOUNT_DETAILS);
	}

	public void changeLicenseLinkPressed() {
		// Local accounts change their licence in an in-app dialog; other accounts are sent to the
		// upgrade link.
		if(zenrodorApp.SDK().isLocal()){
			DialogHelper.showLicenseDialog(overviewPane, overviewGroundPane, zenrodorApp, this);
		} else {
			zenrodorApp.linkPressed(LinkTarget.UPGRADE);
		}
	}

	public void upgradeLinkPressed() {
		zenrodorApp.linkPressed(LinkTarget.UPGRADE);
	}

	public void aboutLinkPressed() {
		((BorderPane) this.overviewPane).setCenter(new AboutController(ZenrodorApp.getInstance(), this.overviewGroundPane));
	}

	public void manualLinkPressed() {
		zenrodorApp.linkPressed(LinkTarget.MANUAL);
	}

	/**
	 * Clears the stored password before logging out. The button stays disabled until
	 * onUserDidChange runs, so a second click cannot start another logout.
	 */
	public void logoutLinkPressed() {
		zenrodorApp.SDK().clearStoredPassword();
		navigationController.logout();
		logout.setDisable(true);
	}

	public void blogLinkPressed() {
		zenrodorApp.linkPressed(LinkTarget.BLOG);
	}

	public void emailUsLinkPressed() {
		zenrodorApp.linkPressed(LinkTarget.EMAIL_US);
	}

	public void forumsLinkPressed() {
		zenrodorApp.linkPressed(LinkTarget.FORUMS);
	}

	public void knowledgeBaseLinkPressed() {
		zenrodorApp.linkPressed(LinkTarget.KNOWLEDGE_BASE);
	}

	/**
	 ****************************************************************************************************************
	 * REMEMBER PASSWORD
	 ****************************************************************************************************************
	 */
	public void passwordSettings()
	{
		// The checkbox state has already toggled when this runs. Checked means the password must
		// be confirmed in a dialog, and unchecked simply drops the stored password.
		if(rememberPasswordBox.isSelected())
		{
			// // //
			// Setup dialog, the textfields and errorControllers
			// // //
			final CustomDialog dialog = new CustomDialog(this.overviewPane, StringUtils.getString("LAB_RememberPassword"));
			dialog.addContent(new Label (StringUtils.getString("MSG_PleaseEnterYourPassword")));

			final AdvancedPasswordField passwordField  =new AdvancedPasswordField();
			passwordField.setPromptText(StringUtils.getString("LAB_Password"));

			final ValidationController errorController = new ValidationController();
			errorController.setText(StringUtils.getString("MSG_WrongPassword"));
			errorController.setTranslateY(-10);
			errorController.setMaxWidth(300);
			dialog.addContent(passwordField);
			dialog.addContent(errorController);
			// OK starts disabled. The text listener, which is given the dialog, is the only code
			// wired here that can change that.
			dialog.setOkButtonDisabled(true);
			this.overviewGroundPane.getChildren().add(dialog);
			// // //
			// Setup listeners - the dialog event and the passwordField listener
			// // //
			final RememberPasswordInputListener passwordListener = new RememberPasswordInputListener(this, dialog, passwordField);
			passwordField.textProperty().addListener(passwordListener);

			// // //
			// Confirm EventHandler
			// // //
			dialog.setEventHandler(new RememberPasswordOkHandler(this, passwordField, dialog, errorController));
			dialog.getCancelButton().setOnAction(new RememberPasswordCancelHandler(this, dialog));
			dialog.show();
		}
		else{
			zenrodorApp.SDK().clearStoredPassword();
		}    	
	}

	/**
	 ****************************************************************************************************************
	 * FILENAME ENCRYPTION
	 ****************************************************************************************************************
	 */
	public void filenameEcrypSettings() {
		// Checks if the box was selected or not
		if (filenameEncrypBox.isSelected()){
			// Writes the checkbox state straight to the SDK with no confirmation. The box is
			// disabled for free plans by setUserInfo.
			zenrodorApp.SDK().setFilenameEncryptionEnabled(true);
		}
		else{
			zenrodorApp.SDK().setFilenameEncryptionEnabled(false);
		}  	
	}

	/**
	 ****************************************************************************************************************
	 * LOGGING METHODS
	 ****************************************************************************************************************
	 */
	public void loggingSettings() {
		// Checks if the box was selected or not
		if (loggingBox.isSelected()){
			// Logging is enabled before the app info is logged, so that first entry is written.
			Logger.setEnabled(true);

			Logger.getAppInfo().log("settings-controller logging-settings", this.writeAppInfo());
		}
		else{
			Logger.setEnabled(false);
			// Turning logging off deletes the whole log directory recursively, not only the
			// current file.
			FileHelper.deleteRecursively(new File(Platform2.getLogDirectory()));
		}  	
	}

	// Generates App Information for logging tasks
	private String writeAppInfo() {
		// Any exception, for example from JSON serialisation or the SDK user, collapses to the
		// fixed fallback text, so logging never fails here.
		try {
			final Map<String, Object> appInfos = new HashMap<>();
			appInfos.put("appVersionCode", Platform2.getVersion());
			appInfos.put("appVersionName", Platform2.getBuildNumber());
			appInfos.put("windows", Platform2.isWindows());
			appInfos.put("linux", Platform2.isLinux());
			appInfos.put("mac", Platform2.isMac());
			appInfos.put("deviceName", Platform2.getOsVersion());
			appInfos.put("hardwareId", Platform2.getArchitecture());
			
			final String app = Parsers.json.serialize(appInfos);

			// "{}" stands in for the user when logged out, keeping the outer object's shape the
			// same.
			String user = "{}";
			if (this.zenrodorApp.SDK().isLoggedIn()) {
				user = this.zenrodorApp.SDK().getUser().toString();
			}

			// Wraps both parts as {"app":...,"user":...}. The user part is the user's toString
			// output, inserted as is.
			return "{\"app\":" + app + ",\"user\":" + user + "}";
		} catch (final Exception exception) {
			return "No app or user info";
		}
	}
	
	
	/**
	 ****************************************************************************************************************
	 * DPI SETTINGS
	 ****************************************************************************************************************
	 */
	public void dpiSettings(int DPIselected) { 
		Scene scene = ZenrodorApp.getInstance().getScene();
		String oldsheet = "";

		// Each case first remembers the last stylesheet containing "dpi", then adds the new one,
		// so the lookup cannot pick the sheet just added. It also sets the rem factor: 1, 1.6,
		// 1.8, 2.2 or 2.6 for indices 0 to 4.
		switch (DPIselected){
		case 0:
			for ( String stylesheet : scene.getStylesheets()){
				if (stylesheet.toLowerCase().contains("dpi")){
					oldsheet = stylesheet;
				}
			}
			scene.getStylesheets().add(UiResources.getResource(normalDPI).toString());
			ZenrodorApp.setRem(1);
			break;
		case 1:
			for ( String stylesheet : scene.getStylesheets()){
				if (stylesheet.toLowerCase().contains("dpi")){
					oldsheet = stylesheet;
				}
			}
			scene.getStylesheets().add(UiResources.getResource(highDPI).toString());
			ZenrodorApp.setRem(1.6);
			break;
		case 2:
			for ( String stylesheet : scene.getStylesheets()){
				if (stylesheet.toLowerCase().contains("dpi")){
					oldsheet = stylesheet;
				}
			}
			scene.getStylesheets().add(UiResources.getResource(extraHighDPI).toString());
			ZenrodorApp.setRem(1.8);
			break;
		case 3:
			for ( String stylesheet : scene.getStylesheets()){
				if (stylesheet.toLowerCase().contains("dpi")){
					oldsheet = stylesheet;
				}
			}
			scene.getStylesheets().add(UiResources.getResource(ultraHighDPI).toString());
			ZenrodorApp.setRem(2.2);
			break;
		case 4:
			for ( String stylesheet : scene.getStylesheets()){
				if (stylesheet.toLowerCase().contains("dpi")){
					oldsheet = stylesheet;
				}
			}
			scene.getStylesheets().add(UiResources.getResource(extraUltraHighDPI).toString());
			ZenrodorApp.setRem(2.6);
			break;
		// Any other index adds nothing and sets no rem factor, so oldsheet keeps its empty initial
		// value.
		default : 
			break;
		}
		if (oldsheet != null){
			// Removed after the new sheet is added, so the scene is never left without a DPI
			// stylesheet in between.
			scene.getStylesheets().remove(oldsheet);
		}

		// The menu is redrawn and the settings page reopened so the controls are rebuilt with the
		// new stylesheet and rem factor.
		this.overviewController.redrawMenu();
		this.overviewController.showSettingsPage();
	}
	/**
	 ****************************************************************************************************************
	 * EDIT PROXY SETTINGS
	 ****************************************************************************************************************
	 */
	public void editProxySettings(){
		// The dialog helper receives this controller, as it does for the licence and master key
		// dialogs.
		this.overviewGroundPane.getChildren().add(DialogHelper.createProxyDialog( this.overviewPane, this.overviewGroundPane,this.zenrodorApp, this));
	}

	/**
	 ****************************************************************************************************************
	 * DELETE CACHE
	 ****************************************************************************************************************
	 */
	public void deleteCache(){
		// Invalidates the cache first so the size label refilled by setUserInfo shows the reduced
		// size.
		ZenrodorApp.getInstance().getZenrodorMobile().getLocations().invalidatePresentationCache();
		this.setUserInfo(); 
	}
	/**
	 ****************************************************************************************************************
	 * PASSWORD CHANGE
	 ****************************************************************************************************************
	 */
	public void changePassword()
	{
		// // //
		// Initialise Dialog
		// // //
		final CustomDialog dialog = new CustomDialog(this.overviewPane, StringUtils.getString("LAB_ChangePassword"));
		// // //
		// Password Confirmation Error User Interface
		// // //
		final ValidationController oldPasswordErrorController = new ValidationController();
		// Both error views are created up front but are only inserted into the box when an OK
		// press fails.
		oldPasswordErrorController.setText(StringUtils.getString("MSG_WrongPassword"));
		oldPasswordErrorController.setVisible(true);
		oldPasswordErrorController.setTranslateY(-15);

		// // //
		// New Password Error User Interface
		// // //
		final ValidationController newPasswordErrorController = new ValidationController();
		newPasswordErrorController.setVisible(true);
		newPasswordErrorController.setTranslateY(-15);

		// // //
		// VBox with all Controls for Dialog and password textFields listeners
		// // //
		Label text = new Label(StringUtils.getString("MSG_EnterNewPasswordTwice"));
		final AdvancedPasswordField oldPasswordField = new AdvancedPasswordField();
		oldPasswordField.setPromptText(StringUtils.getString("LAB_Password"));
		final AdvancedPasswordField newPasswordField = new AdvancedPasswordField();
		newPasswordField.setPromptText(StringUtils.getString("LAB_NewPassword"));
		final StrengthIndicator strengthIndicator = new StrengthIndicator();
		final AdvancedPasswordField confirmNewPassword = new AdvancedPasswordField();
		confirmNewPassword.setPromptText(StringUtils.getString("LAB_ConfirmPassword"));
		// The new-password field gets its own listener, which also receives the strength
		// indicator. The old and confirm fields share a second listener; both are given all three
		// fields and the dialog.
		final NewPasswordInputListener newPasswordListener = new NewPasswordInputListener(this, dialog, oldPasswordField, newPasswordField, confirmNewPassword, strengthIndicator);
		newPasswordField.textProperty().addListener(newPasswordListener);

		final ChangePasswordInputListener currentPasswordListener = new ChangePasswordInputListener(this, dialog, oldPasswordField, newPasswordField, confirmNewPassword);
		oldPasswordField.textProperty().addListener(currentPasswordListener);
		confirmNewPassword.textProperty().addListener(currentPasswordListener);

		// // //
		// VBox with all the dialogue items present
		// // //
		final VBox changePasswordBox = new VBox(5,text, oldPasswordField, newPasswordField, strengthIndicator,confirmNewPassword);
		// Error text wraps within the dialog's box width rather than widening it.
		oldPasswordErrorController.maxWidthProperty().bind(changePasswordBox.widthProperty());
		newPasswordErrorController.maxWidthProperty().bind(changePasswordBox.widthProperty());

		// // //
		// Action for confirmation of password, changes the password with try/catch for errors
		// // //
		dialog.setEventHandler(event -> {
			// Removing both error views first keeps each OK press showing only the latest error.
			// It also stops the same node being added twice, which JavaFX rejects with an
			// exception.
			if (changePasswordBox.getChildren().contains(oldPasswordErrorController)) changePasswordBox.getChildren().remove(oldPasswordErrorController);
			if (changePasswordBox.getChildren().contains(newPasswordErrorController)) changePasswordBox.getChildren().remove(newPasswordErrorController);

			//Checks first that the two new password text fields match before attempting to update the current password.
			if(newPasswordField.getText().equals(confirmNewPassword.getText())){
				try {
					// Runs synchronously on the calling thread with a fresh token that nothing
					// here cancels. Only success hides the dialog.
					zenrodorApp.SDK().changePassword(oldPasswordField.getText(), newPasswordField.getText(), new CancellationToken());
					new SuccessPopup(StringUtils.getString("LAB_Congratulations"),StringUtils.getString("MSG_ChangePasswordSuccess"),overviewGroundPane);
					dialog.hide();
				} catch (InvalidHeaderException exception) {
					newPasswordErrorController.setText(StringUtils.getString("MSG_PasswordEnteredTooShort"));
					// Index 5 is just after the five starting children (text, old, new, strength
					// indicator, confirm), which puts the message below the confirm field.
					changePasswordBox.getChildren().add(5, newPasswordErrorController);
					newPasswordField.requestFocus(); 
				} catch (CryptoAbortException exception) {
					// Index 2 places the wrong-password message directly under the old-password
					// field, after the text at 0 and the field at 1.
					changePasswordBox.getChildren().add(2, oldPasswordErrorController);
					oldPasswordField.requestFocus();
				} catch (CryptoException2 | ApiException e) {
					// Server or crypto failures show a popup but keep the dialog open so the user
					// can retry.
					new ErrorPopup(StringUtils.getString("LAB_Error"),StringUtils.getString("MSG_InternalServerError"),overviewGroundPane);
					e.printStackTrace();
				} catch (CancelledException e) {
					// A cancellation only prints the stack trace; no message is shown and the
					// dialog stays open.
					e.printStackTrace();
				}   
			}
			else{   
				newPasswordErrorController.setText(StringUtils.getString("MSG_PasswordNEConfirmation"));
				changePasswordBox.getChildren().add(5, newPasswordErrorController);
				newPasswordField.requestFocus();
			}
		});

		dialog.addContent(changePasswordBox);
		// The dialog is added to the ground pane before show, the same order used by every dialog
		// here.
		this.overviewGroundPane.getChildren().add(dialog);
		dialog.show();
	}

	/**
	 ****************************************************************************************************************
	 * CHANGE FIRST NAME
	 ****************************************************************************************************************
	 */
	public void changeFirstName()
	{
		// // //
		// Initialise dialog, label and textfield
		// // //
		final CustomDialog dialog = new CustomDialog(this.overviewPane, StringUtils.getString("LAB_ChangeFirstname"));
		final Label text = new Label(StringUtils.getString("DESC_PleaseEnterFirstname_COLON"));
		dialog.addContent(text);
		final TextField nameField = new TextField();
		nameField.setPromptText(StringUtils.getString("LAB_NewFirstname"));
		dialog.addContent(nameField);
		// OK starts disabled; the name listener is given the dialog and the field.
		dialog.setOkButtonDisabled(true);
		this.overviewGroundPane.getChildren().add(dialog);
		// listener to textfield and its EventHandler
		final FirstNameInputListener nameChangeListener = new FirstNameInputListener(this, dialog, nameField);
		nameField.textProperty().addListener(nameChangeListener);
		// The handler receives this controller, the field and the dialog.
		dialog.setEventHandler(new ChangeFirstNameHandler(this, nameField, dialog));
		dialog.show();
	}

	/**
	 ****************************************************************************************************************
	 * CHANGE LAST NAME
	 ****************************************************************************************************************
	 */
	public void changeLastName()
	{
		// // //
		// Initialise dialog, label and textfield
		// // //
		final CustomDialog dialog = new CustomDialog(this.overviewPane, StringUtils.getString("LAB_ChangeLastname"));
		final Label text = new Label(StringUtils.getString("DESC_PleaseEnterLastname_COLON"));
		dialog.addContent(text);
		final TextField nameField = new TextField();
		nameField.setPromptText(StringUtils.getString("LAB_NewLastname"));
		dialog.addContent(nameField);
		// Same flow as changeFirstName, using last-name strings and handlers.
		dialog.setOkButtonDisabled(true);
		this.overviewGroundPane.getChildren().add(dialog);
		//listener and its EventHandler
		final LastNameInputListener nameChangeListener = new LastNameInputListener(this, dialog, nameField);
		nameField.textProperty().addListener(nameChangeListener);
		dialog.setEventHandler(new ChangeLastNameHandler(this, nameField, dialog));
		dialog.show();
	}

	/**
	 ****************************************************************************************************************
	 * CHANGE EMAIL DIALOGUE
	 ****************************************************************************************************************
	 */
	public void changeEmail()
	{
		final CustomDialog dialog = new CustomDialog(this.overviewPane, StringUtils.getString("LAB_EmailChange"));
		// // //
		// Controls for new email dialog
		// // //
		final AdvancedPasswordField passwordField = new AdvancedPasswordField();
		final ValidationController errorControllerPassword = new ValidationController();
		errorControllerPassword.setMaxWidth(300);
		final TextField emailField = new TextField();
		final EmailValidation emailValidation = new EmailValidation();
		final ValidationController errorControllerEmail = new ValidationController();
		errorControllerEmail.setMaxWidth(300);
		dialog.addContent(new Label(StringUtils.getString("DESC_EnterEmailPassword")));
		dialog.addContent(emailField);
		dialog.addContent(errorControllerEmail);
		// The negative translate and top margin pull the error line and password field up, closing
		// the gap left by the error views.
		errorControllerEmail.translateYProperty().setValue(-20);
		dialog.addContent(passwordField);
		VBox.setMargin(passwordField, new Insets(-30,0,0,0));
		dialog.addContent(errorControllerPassword);
		errorControllerPassword.translateYProperty().setValue(-20);

		// // //
		// Setup prompt text for controls
		// // //
		emailField.setPromptText(StringUtils.getString("LAB_NewEmail"));
		passwordField.setPromptText(StringUtils.getString("LAB_Password"));
		errorControllerEmail.setText(StringUtils.getString("MSG_ProvideValidEmail"));
		errorControllerPassword.setText(StringUtils.getString("MSG_WrongPassword"));

		dialog.setOkButtonDisabled(true);
		this.overviewGroundPane.getChildren().add(dialog);
		// // //
		// Define listener for when the ok button can be clicked
		// // //
		final EmailInputListener emailChangeListener = new EmailInputListener(this, dialog, passwordField, emailValidation, emailField, errorControllerEmail);
		// One listener watches both fields, so either edit re-evaluates the dialog with the email
		// validator and its error view.
		emailField.textProperty().addListener(emailChangeListener);
		passwordField.textProperty().addListener(emailChangeListener);
		// Gets both error views so it can flag the password or the email separately.
		dialog.setEventHandler(new ChangeEmailHandler(this, errorControllerPassword, errorControllerEmail, emailField, passwordField, dialog));
		dialog.show();
		// Focus is requested after show so the email field starts with the caret.
		emailField.requestFocus();
	}

	/**
	 ****************************************************************************************************************
	 * MASTER KEY
	 ****************************************************************************************************************
	 */
	public void changeMasterKey(){
		// Unlocked asks for confirmation before locking; locked opens the master key dialog to
		// unlock. setUserInfo reads the same flag for the label.
		if((zenrodorApp.SDK().getUser().isMasterKeyUnlocked()) == true){
			final CustomDialog dialog = new CustomDialog(this.overviewPane, StringUtils.getString("LAB_LockMasterKey"));
			dialog.addContent(new Text(StringUtils.getString("MSG_AreYouSureLockMasterKex")));
			dialog.setEventHandler(new LockMasterKeyHandler(this, dialog));
			this.overviewGroundPane.getChildren().add(dialog);
			dialog.show();

		}
		else{
			DialogHelper.showMasterKeyDialog(this.overviewPane, this.overviewGroundPane, this.zenrodorApp, this);
		}
	}

	/**
	 ****************************************************************************************************************
	 * builtin Methods
	 ****************************************************************************************************************
	 */
	// Refreshes the user info when the user changed
	@Handler(filters = {@Filter(value = SearchClearedEventFilter.class)})
	public void onUserDidChange(SearchClearedEvent event) {
		// Runs for each SearchClearedEvent that passes SearchClearedEventFilter after
		// subscribe(this) in the constructor. It refreshes all user fields and re-enables the
		// logout button that logoutLinkPressed disabled.
		this.setUserInfo();
		this.logout.setDisable(false);
	}
}
