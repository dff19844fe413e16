/*
 * Runs the "add provider" panel: it loads its FXML layout, puts an icon on each provider tile and
 * subscribes itself to the StorageEventBus. A tile click calls startStorageAuthentication, which
 * records the chosen StorageType and, if the provider limit allows, asks the app's mobile object
 * to open that storage. The storage layer then posts provider events, and each @Handler passes its
 * event through Platform2.runAsync to a helper task built with this controller; the show methods
 * build a CustomDialog, add it to dialogList and overviewGroundPane, and wire listeners that feed
 * the user's input back to the callback. On success every tracked dialog is hidden and cleared.
 * The fields storageAdding, dialogList, zenrodorSpinner and localFolder carry state between these
 * steps.
 */
package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.storage.event.ProviderResultEventFilter;
import com.zenrodor.java.storage.event.StorageEventBus;
import com.zenrodor.java.storage.event.ProviderCertificateEventFilter;
import com.zenrodor.java.storage.event.ProviderInputFieldEventFilter;
import com.zenrodor.java.storage.event.ProviderPathsEventFilter;
import com.zenrodor.java.storage.event.ProviderServerUserPasswordEventFilter;
import com.zenrodor.java.storage.event.ProviderUserPasswordEventFilter;
import com.zenrodor.java.storage.event.ProviderUriEventFilter;
import com.zenrodor.java.storage.event.ProviderDataEventFilter;
import com.zenrodor.java.storage.event.provider.ProviderDataEvent;
import com.zenrodor.java.storage.event.provider.ProviderCertificateEvent;
import com.zenrodor.java.storage.event.provider.ProviderResultEvent;
import com.zenrodor.java.storage.event.provider.ProviderInputFieldEvent;
import com.zenrodor.java.storage.event.provider.ProviderPathsEvent;
import com.zenrodor.java.storage.event.provider.ProviderServerUserPasswordEvent;
import com.zenrodor.java.storage.event.provider.ProviderUserPasswordEvent;
import com.zenrodor.java.storage.event.provider.ProviderUriEvent;
import com.zenrodor.java.callbacks.CustomCertificateCallback;
import com.zenrodor.java.callbacks.InputFieldCallback;
import com.zenrodor.java.callbacks.ListSelectionCallback;
import com.zenrodor.java.callbacks.RedirectUriListener;
import com.zenrodor.java.callbacks.ServerUserPasswordCallback;
import com.zenrodor.java.callbacks.UserPasswordCallback;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.support.Platform2;
import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.network.CertificateInfo;
import com.zenrodor.java.ui.AppContext;
import com.zenrodor.java.ui.countries.ProviderLabels;
import com.zenrodor.java.ui.controller.dialog.ZenrodorSpinner;
import com.zenrodor.java.ui.controller.dialog.CustomDialog;
import com.zenrodor.java.ui.controller.overview.OverviewController;
import com.zenrodor.java.ui.controller.popup.ErrorPopup;
import com.zenrodor.java.ui.controller.popup.SuccessPopup;
import com.zenrodor.java.ui.util.platform.StringResources;
import com.zenrodor.java.ui.util.platform.UiResources;
import com.zenrodor.java.ui.util.ui.AdvancedPasswordField;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import net.engio.mbassy.listener.Filter;
import net.engio.mbassy.listener.Handler;

public class AddProviderController extends GridPane {

    @FXML
    ScrollPane providerScrollPane;
    @FXML
    AnchorPane providerAnchorPane;
    @FXML
    FlowPane providerFlowPane;
    @FXML
    ImageView amazonCloudDriveView;
    @FXML
    ImageView amazonS3View;
    @FXML
    ImageView boxView;
    @FXML
    ImageView cloudmeView;
    @FXML
    ImageView cubbyView;
    @FXML
    ImageView dropboxView;
    @FXML
    ImageView egnyteView;
    @FXML
    ImageView googledriveView;
    @FXML
    ImageView gmxView;
    @FXML
    ImageView graudataView;
    @FXML
    ImageView livedriveView;
    @FXML
    ImageView mailboxView;
    @FXML
    ImageView onedriveView;
    @FXML
    ImageView psmailView;
    @FXML
    ImageView storegateView;
    @FXML
    ImageView sugarsyncView;
    @FXML
    ImageView magentaCloudView;
    @FXML
    ImageView webdavView;
    @FXML
    ImageView smartdriveView;
    @FXML
    ImageView localView;
    @FXML
    ImageView onedrivebusinessView;
    @FXML
    ImageView stratoView;
    @FXML
    ImageView yandexView;
    @FXML
    ImageView hubicView;

    /**
     * Parent pane passed to every CustomDialog constructor in this class; it is kept apart from
     * overviewGroundPane, which is where the dialogs are actually added as children.
     */
    private Pane overviewPane;
    /**
     * Pane that receives every dialog and popup built here, including success and error popups;
     * package-visible so helper classes in this package can reach it.
     */
    Pane overviewGroundPane;
    private OverviewController overviewController;
    /**
     * Every dialog made by a show method is appended here; within this class entries are removed
     * only in onAuthenticationSuccess, which hides and clears all of them at once.
     */
    ArrayList<CustomDialog> dialogList = new ArrayList<>();
    /**
     * Holds only the most recent spinner: startSpin replaces it each time, so stopSpin removes
     * whichever spinner was created last.
     */
    private ZenrodorSpinner zenrodorSpinner;
    private AppContext zenrodorApp;
    private StringResources resourceHelper = new StringResources();
    /**
     * Set by startStorageAuthentication before the storage is opened, and read later by
     * onAuthenticationSuccess for the popup text and the log line.
     */
    private StorageType storageAdding;
    private String fxmlpath = "/views/overview/overviewContent/addProvider.fxml";
    /**
     * An empty string selects the generic success message in onAuthenticationSuccess; any other
     * value is shown as the local folder path. Package-visible, so other classes in this package
     * can set it.
     */
    String localFolder = "";

    public AddProviderController(Pane overviewPane, Pane overviewGroundPane, OverviewController overviewController, AppContext zenrodorApp) {
        UiResources.loadFxml(fxmlpath, this);
        this.zenrodorApp = zenrodorApp;
        this.overviewGroundPane = overviewGroundPane;
        this.overviewPane = overviewPane;
        this.overviewController = overviewController;

        amazonCloudDriveView.setImage(UiResources.loadImage("Provider/ic_provider_amazon_clouddrive.png"));
        amazonS3View.setImage(UiResources.loadImage("Provider/ic_provider_amazon_s3.png"));
        boxView.setImage(UiResources.loadImage("Provider/ic_provider_box.png"));
        cloudmeView.setImage(UiResources.loadImage("Provider/ic_provider_cloudme.png"));
        cubbyView.setImage(UiResources.loadImage("Provider/ic_provider_cubby.png"));
        dropboxView.setImage(UiResources.loadImage("Provider/ic_provider_dropbox.png"));
        egnyteView.setImage(UiResources.loadImage("Provider/ic_provider_egnyte.png"));
        googledriveView.setImage(UiResources.loadImage("Provider/ic_provider_gdrive.png"));
        gmxView.setImage(UiResources.loadImage("Provider/ic_provider_gmx.png"));
        graudataView.setImage(UiResources.loadImage("Provider/ic_provider_grau.png"));
        livedriveView.setImage(UiResources.loadImage("Provider/ic_provider_livedrive.png"));
        mailboxView.setImage(UiResources.loadImage("Provider/ic_provider_mailbox.png"));
        onedriveView.setImage(UiResources.loadImage("Provider/ic_provider_onedrive.png"));
        psmailView.setImage(UiResources.loadImage("Provider/ic_provider_psmail.png"));
        storegateView.setImage(UiResources.loadImage("Provider/ic_provider_storegate.png"));
        sugarsyncView.setImage(UiResources.loadImage("Provider/ic_provider_sugarsync.png"));
        magentaCloudView.setImage(UiResources.loadImage("Provider/ic_provider_magentacloud.png"));
        webdavView.setImage(UiResources.loadImage("Provider/ic_provider_webdav.png"));
        yandexView.setImage(UiResources.loadImage("Provider/ic_provider_yandex.png"));
        smartdriveView.setImage(UiResources.loadImage("Provider/ic_provider_web.png"));
        localView.setImage(UiResources.loadImage("Provider/ic_provider_local.png"));
        stratoView.setImage(UiResources.loadImage("Provider/ic_provider_hidrive.png"));
        // The OneDrive Business tile uses the same image file as the OneDrive tile.
        onedrivebusinessView.setImage(UiResources.loadImage("Provider/ic_provider_onedrive.png"));
        hubicView.setImage(UiResources.loadImage("Provider/ic_provider_hubic.png"));

        // Horizontal scrolling is turned off, and a width listener, given this controller, reacts
        // each time the scroll pane changes width.
        providerScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        providerScrollPane.widthProperty().addListener(new ProviderPaneWidthListener(this));

        // Subscribing last means bus events can only arrive once all fields are set; each
        // @Handler's @Filter class decides which events reach that method.
        StorageEventBus.getBus().subscribe(this);
    }

    /**
     * A result event ends an authentication flow; the work is not done in the bus callback but
     * handed to a task through Platform2.runAsync.
     */
    @Handler(filters = @Filter(ProviderResultEventFilter.class))
    public void onStorageAuthCompletionEvent(ProviderResultEvent e) {
        Platform2.runAsync(new AuthCompletionTask(this, e));
    }

    /**
     * Example: with storageAdding = DROPBOX and localFolder "", the message uses Dropbox's display
     * name; with localFolder "/data", it uses LOCAL's display name followed by ": /data", whatever
     * storageAdding holds.
     */
    final void onAuthenticationSuccess() {
        if (localFolder.equals(""))
            new SuccessPopup(StringUtils.getString("LAB_Congratulations"), //$NON-NLS-1$
                    resourceHelper.getString("MSG_ProviderXAdded", ProviderLabels.getDisplayName(storageAdding)), //$NON-NLS-1$
                    overviewGroundPane);
        else {
            new SuccessPopup(StringUtils.getString("LAB_Congratulations"), resourceHelper.getString("MSG_ProviderXAdded", ProviderLabels.getDisplayName(StorageType.LOCAL) + ": " + localFolder), overviewGroundPane);
        }
        // Hides every dialog still tracked, including those opened by earlier steps of the same
        // flow such as a certificate prompt followed by a login page.
        for (CustomDialog dialog : dialogList) {
            dialog.hide();
        }
        // Clearing keeps finished dialogs from being hidden again by the next successful flow.
        dialogList.clear();
        // After the dialogs are gone, the overview controller is asked to show its provider menu
        // again and then the newly added provider.
        overviewController.showProviderMenuElements();
        overviewController.showAddedProvider();
        Logger.getUi().info("add-provider-controller on-authentication-success | added %s as provider", ProviderLabels.getDisplayName(storageAdding));
    }

    /**
     * Each tile handler passes one fixed StorageType to startStorageAuthentication; none of them
     * touches the UI directly.
     */
    public void amazonCloudDriveLinkPressed() {
        startStorageAuthentication(StorageType.AMAZONCLOUDDRIVE);
    }

    public void amazonS3LinkPressed() {
        startStorageAuthentication(StorageType.AMAZONS3);
    }

    public void dropboxLinkPressed() {
        startStorageAuthentication(StorageType.DROPBOX);
    }

    public void boxLinkPressed() {
        startStorageAuthentication(StorageType.BOX);
    }

    public void cloudmeLinkPressed() {
        startStorageAuthentication(StorageType.CLOUDME);
    }

    public void smartdriveLinkPressed() {
        startStorageAuthentication(StorageType.SMARTDRIVE);
    }

    public void cubbyLinkPressed() {
        startStorageAuthentication(StorageType.CUBBY);
    }

    public void egnyteLinkPressed() {
        startStorageAuthentication(StorageType.EGNYTE);
    }

    public void googledriveLinkPressed() {
        startStorageAuthentication(StorageType.GOOGLEDRIVE);
    }

    public void gmxLinkPressed() {
        startStorageAuthentication(StorageType.GMX);
    }

    public void graudataLinkPressed() {
        startStorageAuthentication(StorageType.GRAUDATA);
    }

    public void stratoLinkPressed() {
        startStorageAuthentication(StorageType.STRATO);
    }

    public void livedriveLinkPressed() {
        startStorageAuthentication(StorageType.LIVEDRIVE);
    }

    /**
     * The "localadv" tile maps to StorageType.LOCAL, which is the case where
     * onAuthenticationSuccess may show a folder path.
     */
    public void localadvLinkPressed() {
        startStorageAuthentication(StorageType.LOCAL);
    }

    public void onedriveLinkPressed() {
        startStorageAuthentication(StorageType.ONEDRIVE);
    }

    public void onedrivebusinessLinkPressed() {
        startStorageAuthentication(StorageType.ONEDRIVE_BUSINESS);
    }

    public void sugarsyncLinkPressed() {
        startStorageAuthentication(StorageType.SUGARSYNC);
    }

    public void magentaCloudLinkPressed() {
        startStorageAuthentication(StorageType.MAGENTACLOUD);
    }

    public void webdavLinkPressed() {
        startStorageAuthentication(StorageType.WEBDAV);
    }

    public void yandexLinkPressed() {
        startStorageAuthentication(StorageType.YANDEX);
    }

    public void mailboxLinkPressed() {
        startStorageAuthentication(StorageType.MAILBOX);
    }

    public void storegateLinkPressed() {
        startStorageAuthentication(StorageType.STOREGATE);
    }

    public void psmailLinkPressed() {
        startStorageAuthentication(StorageType.PSMAIL);
    }

    /**
     * The handlers from here on follow one pattern: the storage layer asks for a kind of input,
     * and a matching task, given this controller and the event, is run through Platform2.runAsync.
     */
    @Handler(filters = @Filter(ProviderDataEventFilter.class))
    public void onAppAuthCredentials(ProviderDataEvent event) {
        Platform2.runAsync(new EmptyAppCredentialsResponseTask(this, event));
    }

    @Handler(filters = @Filter(ProviderCertificateEventFilter.class))
    public void onCheckCustomCertificateCredentialsEvent(ProviderCertificateEvent event) {
        Platform2.runAsync(new ShowCheckCustomCertificateTask(this, event));
    }

    @Handler(filters = @Filter(ProviderInputFieldEventFilter.class))
    public void onInputFieldCredentialsEvent(ProviderInputFieldEvent event) {
        Platform2.runAsync(new ShowInputFieldTask(this, event));
    }

    @Handler(filters = @Filter(ProviderPathsEventFilter.class))
    public void onListSelectionCredentialsEvent(ProviderPathsEvent event) {
        Platform2.runAsync(new ShowListSelectionTask(this, event));
    }

    @Handler(filters = @Filter(ProviderServerUserPasswordEventFilter.class))
    public void onServerUserPasswordInputCredentialsEvent(ProviderServerUserPasswordEvent event) {
        Platform2.runAsync(new ShowServerUserPasswordInputTask(this, event));
    }

    @Handler(filters = @Filter(ProviderUserPasswordEventFilter.class))
    public void onUserPasswordInputCredentialsEvent(ProviderUserPasswordEvent event) {
        Platform2.runAsync(new ShowUserPasswordInputTask(this, event));
    }

    @Handler(filters = @Filter(ProviderUriEventFilter.class))
    public void onWebViewCredentialsEvent(ProviderUriEvent event) {
        Platform2.runAsync(new ShowWebViewTask(this, event));
    }

    /**
     * Unlike the other tile handlers it sits after the event handlers, but it works the same way.
     */
    public void hubicLinkPressed() {
        startStorageAuthentication(StorageType.HUBIC);
    }

    /**
     * Builds a username/password dialog for the given storage, with its title and icon taken from
     * ProviderLabels, and passes the typed values to callback when OK is pressed.
     */
    public void showUserPasswordInput(StorageType storageType, UserPasswordCallback callback) {
        CustomDialog userPasswordPopup = new CustomDialog(overviewPane, resourceHelper.getString("LAB_AddX", ProviderLabels.getDisplayName(storageType)));
        userPasswordPopup.setIcon("Provider" + File.separator + ProviderLabels.getLogo(storageType) + ".png");
        dialogList.add(userPasswordPopup);
        TextFlow textThou = new TextFlow(new Text(StringUtils.getString("DESC_EnterUsernamePassword")));
        userPasswordPopup.addContent(textThou);

        TextField addCloudPop_userTextField = new TextField();
        addCloudPop_userTextField.setPromptText(StringUtils.getString("LAB_Username"));
        userPasswordPopup.addContent(addCloudPop_userTextField);

        AdvancedPasswordField addCloudPop_passwordTextField = new AdvancedPasswordField();
        addCloudPop_passwordTextField.setPromptText(StringUtils.getString("LAB_Password"));
        userPasswordPopup.addContent(addCloudPop_passwordTextField);

        // The dialog is added to overviewGroundPane before show(), so it is in the scene when it
        // appears.
        overviewGroundPane.getChildren().add(userPasswordPopup);
        // OK starts disabled; the listener below is attached to both fields and re-checks them on
        // every edit, so an edit to either field can change whether OK is enabled.
        userPasswordPopup.setOkButtonDisabled(true);
        UserPasswordInputListener listener = new UserPasswordInputListener(this, userPasswordPopup, addCloudPop_userTextField, addCloudPop_passwordTextField);
        addCloudPop_userTextField.textProperty().addListener(listener);
        addCloudPop_passwordTextField.textProperty().addListener(listener);

        // The OK handler gets the field objects rather than their current text, so it reads
        // whatever the user has typed when OK is actually pressed.
        userPasswordPopup.setEventHandler(new UserPasswordOkHandler(this, callback, addCloudPop_userTextField, addCloudPop_passwordTextField));
        userPasswordPopup.show();
    }

    /**
     * Same flow as showUserPasswordInput with a third field for the server address; one listener
     * watches all three fields.
     */
    public void showServerUserPasswordInput(StorageType storageType, ServerUserPasswordCallback callback) {
        CustomDialog userPasswordPopup = new CustomDialog(overviewPane, resourceHelper.getString("LAB_AddX", ProviderLabels.getDisplayName(storageType)));
        userPasswordPopup.setIcon("Provider" + File.separator + ProviderLabels.getLogo(storageType) + ".png");
        dialogList.add(userPasswordPopup);
        TextFlow textThou = new TextFlow(new Text(StringUtils.getString("DESC_EnterUsernamePasswordServeraddress")));
        userPasswordPopup.addContent(textThou);

        TextField addCloudPop_userTextField = new TextField();
        addCloudPop_userTextField.setPromptText(StringUtils.getString("LAB_Username"));
        userPasswordPopup.addContent(addCloudPop_userTextField);

        AdvancedPasswordField addCloudPop_passwordTextField = new AdvancedPasswordField();
        addCloudPop_passwordTextField.setPromptText(StringUtils.getString("LAB_Password"));
        userPasswordPopup.addContent(addCloudPop_passwordTextField);

        TextField addCloudPop_serverUrlTextField = new TextField();

        // The check compares display names rather than StorageType values. GRAUDATA gets a
        // prefilled address; any other type gets only a prompt.
        if (ProviderLabels.getDisplayName(storageType).equals(ProviderLabels.getDisplayName(StorageType.GRAUDATA))) {
            // This text is set before the listener is attached in the lines below, so it does not
            // trigger the listener; OK stays disabled until the user edits a field.
            addCloudPop_serverUrlTextField.setText("https:///webdav/private/dataspace");
        } else {
            addCloudPop_serverUrlTextField.setPromptText(StringUtils.getString("LAB_Serveraddress"));
        }
        userPasswordPopup.addContent(addCloudPop_serverUrlTextField);

        overviewGroundPane.getChildren().add(userPasswordPopup);
        userPasswordPopup.setOkButtonDisabled(true);
        // The listener gets the fields in the order server, password, user, while the OK handler
        // below takes server, user, password; the two orders must match each constructor.
        ServerUserPasswordInputListener listener = new ServerUserPasswordInputListener(this, userPasswordPopup, addCloudPop_serverUrlTextField, addCloudPop_passwordTextField, addCloudPop_userTextField);
        addCloudPop_serverUrlTextField.textProperty().addListener(listener);
        addCloudPop_passwordTextField.textProperty().addListener(listener);
        addCloudPop_userTextField.textProperty().addListener(listener);

        userPasswordPopup.setEventHandler(new ServerUserPasswordOkHandler(this, callback, addCloudPop_serverUrlTextField, addCloudPop_userTextField, addCloudPop_passwordTextField));
        userPasswordPopup.show();
    }

    /**
     * Builds a one-field dialog whose wording and prefill depend on the storage type; the entered
     * text goes to callback through InputFieldOkHandler.
     */
    public void showInputField(StorageType storageType, InputFieldCallback callback) {
        String provider = ProviderLabels.getDisplayName(storageType);
        String logo = ProviderLabels.getLogo(storageType);
        CustomDialog inputFieldPopup = new CustomDialog(overviewPane, resourceHelper.getString("LAB_AddX", provider)); //$NON-NLS-1$
        inputFieldPopup.setIcon("Provider" + File.separator + logo + ".png");
        dialogList.add(inputFieldPopup);
        TextField inputField = new TextField();
        Text text;
        // Three cases: LOCAL gets a path prompt and a Browse button; ONEDRIVE_BUSINESS gets a
        // prefilled server URL; every other type falls to the domain text with an Egnyte URL
        // prefilled.
        if (ProviderLabels.getDisplayName(storageType).equals(ProviderLabels.getDisplayName(StorageType.LOCAL))) {
            text = new Text(StringUtils.getString("DESC_EnterFavoredPath"));
            inputField.setPromptText(StringUtils.getString("LAB_FavoredPath")); //$NON-NLS-1$
        } else {
            if (ProviderLabels.getDisplayName(storageType).equals(ProviderLabels.getDisplayName(StorageType.ONEDRIVE_BUSINESS))) {
                text = new Text(StringUtils.getString("DESC_EnterServerURL"));
                // The prefilled URL is set before the listener is attached further down, so it
                // does not trigger the listener; OK stays disabled until the user edits the text.
                inputField.setText("https://-my.sharepoint.com/personal/"); //$NON-NLS-1$
            } else {
                text = new Text(StringUtils.getString("DESC_EnterDomain"));
                inputField.setText("https://.egnyte.com"); //$NON-NLS-1$
            }
        }
        inputFieldPopup.addContent(new TextFlow(text));
        if (ProviderLabels.getDisplayName(storageType).equals(ProviderLabels.getDisplayName(StorageType.LOCAL))) {
            Button button = new Button(StringUtils.getString("LAB_Browse"));
            // The browse handler gets the text field and the popup, so a chosen folder can be
            // written into the same field that the listener and the OK handler read.
            button.setOnAction(new BrowseFolderHandler(this, inputField, inputFieldPopup));
            button.getStyleClass().add("white-button");
            HBox hbox = new HBox(5, inputField, button);
            // Lets the text field take the spare width of the row, leaving the Browse button at
            // its natural size.
            HBox.setHgrow(inputField, Priority.ALWAYS);
            inputFieldPopup.addContent(hbox);
        } else {
            inputFieldPopup.addContent(inputField);
        }
        overviewGroundPane.getChildren().add(inputFieldPopup);
        // OK starts disabled and is re-checked on each change to the field by InputFieldListener.
        inputFieldPopup.setOkButtonDisabled(true);
        InputFieldListener listener = new InputFieldListener(this, inputFieldPopup, inputField);
        inputField.textProperty().addListener(listener);
        inputFieldPopup.setEventHandler(new InputFieldOkHandler(this, inputField, callback));
        inputFieldPopup.show();
    }

    /**
     * Shows the certificate details and replaces the dialog's OK button with Accept and Decline
     * buttons, each of which reports back through callback.
     */
    public void showCheckCustomCertificate(StorageType storageType, CertificateInfo content, CustomCertificateCallback callback) {
        CustomDialog customCertificatePopup = new CustomDialog(overviewPane, resourceHelper.getString("LAB_AddX", ProviderLabels.getDisplayName(storageType)));
        customCertificatePopup.setIcon("Provider" + File.separator + ProviderLabels.getLogo(storageType) + ".png");
        // OK is disabled and later hidden as well, so this dialog can only be completed through
        // Accept, Decline or Cancel.
        customCertificatePopup.setOkButtonDisabled(true);
        dialogList.add(customCertificatePopup);
        // An empty label used as a spacer above the warning text.
        customCertificatePopup.addContent(new Label(""));
        TextFlow textThou = new TextFlow(new Text(StringUtils.getString("TEXT_CustomCertificateWarning"))); //$NON-NLS-1$
        customCertificatePopup.addContent(textThou);

        // Two columns, labels in column 0 and values in column 1, with rows 0 to 4 holding issuer,
        // subject, valid-from, valid-to and SHA-1 thumbprint.
        GridPane grid = new GridPane();
        grid.setGridLinesVisible(false);
        grid.addColumn(0);
        grid.setHgap(10);
        grid.addColumn(1);

        grid.addRow(0, new Label(StringUtils.getString("DESC_Issuer_COLON")), new TextFlow(new Text(content.getIssuer()))); //$NON-NLS-1$
        grid.addRow(1, new Label(StringUtils.getString("DESC_Subject_COLON")), new TextFlow(new Text(content.getSubject()))); //$NON-NLS-1$

        Label validFromLabel = new Label(StringUtils.getString("DESC_ValidFrom_COLON"));
        // Setting a minimum width on one label widens column 0, and so every label in that column
        // gets the same space.
        validFromLabel.setMinWidth(100);
        grid.addRow(2, validFromLabel, new TextFlow(new TextFlow(new Text(content.getValidFrom().toString())))); //$NON-NLS-1$
        grid.addRow(3, new Label(StringUtils.getString("DESC_ValidTo_COLON")), new TextFlow(new Text(content.getValidTo().toString()))); //$NON-NLS-1$
        grid.addRow(4, new Label(StringUtils.getString("DESC_SHA1Thumbprint_COLON")), new TextFlow(new Text(content.getSha1Thumbprint()))); //$NON-NLS-1$

        customCertificatePopup.addContent(grid);

        Button acceptButton = new Button(StringUtils.getString("LAB_Accept"));
        acceptButton.getStyleClass().add("green-button");
        acceptButton.setMinWidth(100);
        // Accept starts disabled; the risk checkbox listener below is given this button and
        // switches it as the box is ticked.
        acceptButton.setDisable(true);
        acceptButton.setOnAction(new CertificateAcceptHandler(this, callback, customCertificatePopup));

        Button declineButton = new Button(StringUtils.getString("LAB_Decline"));
        declineButton.getStyleClass().add("white-button");
        declineButton.setMinWidth(100);
        declineButton.setOnAction(new CertificateDeclineHandler(this, callback, customCertificatePopup));

        CheckBox checkBox = new CheckBox(StringUtils.getString("DESC_UnderstandRisk"));
        checkBox.selectedProperty().addListener(new CertificateRiskCheckBoxListener(this, acceptButton));

        customCertificatePopup.addContent(checkBox);

        HBox hbox = new HBox(10, acceptButton, declineButton);
        hbox.setAlignment(Pos.CENTER);

        customCertificatePopup.addContent(hbox);

        customCertificatePopup.hideOkButton(true);
        // The dialog's own Cancel button is rewired so that closing it also reaches the
        // certificate callback, not just the dialog.
        customCertificatePopup.getCancelButton().setOnAction(new CertificateCancelHandler(this, callback, customCertificatePopup));
        overviewGroundPane.getChildren().add(customCertificatePopup);
        customCertificatePopup.show();
    }

    /**
     * Opens a browser login page in a dialog and reports redirects to callback. The storage shown
     * in the title is guessed from substrings of the url.
     */
    public void showWebView(String url, RedirectUriListener callback) {
        StorageType currentStorage;

        if (url.contains("dropbox"))
            currentStorage = StorageType.DROPBOX;
        else if (url.contains("google"))
            currentStorage = StorageType.GOOGLEDRIVE;
        else if (url.contains("login.live"))
            currentStorage = StorageType.ONEDRIVE;
        else if (url.contains("box.com"))
            currentStorage = StorageType.BOX;
        else if (url.contains("egnyte"))
            currentStorage = StorageType.EGNYTE;
        else if (url.contains("amazon"))
            currentStorage = StorageType.AMAZONCLOUDDRIVE;
        else if (url.contains("strato"))
            currentStorage = StorageType.STRATO;
        else if (url.contains("hubic"))
            currentStorage = StorageType.HUBIC;
        else if (url.contains("telekom") || url.contains("t-online"))
            currentStorage = StorageType.MAGENTACLOUD;
        else
            currentStorage = StorageType.ONEDRIVE_BUSINESS;

        final CustomDialog authPopup = new CustomDialog(overviewPane, resourceHelper.getString("LAB_AddX", ProviderLabels.getDisplayName(currentStorage))); //$NON-NLS-1$
        authPopup.setIcon("Provider" + File.separator + ProviderLabels.getLogo(currentStorage) + ".png");

        dialogList.add(authPopup);
        // There is no OK button here; the flow is driven only by page navigation seen by the
        // location listener.
        authPopup.hideOkButton(true);

        // drop cookies from earlier logins before showing the login page
        CookieHandler cookieHandler = CookieHandler.getDefault();

        // A JDK CookieManager has its store emptied; a WebKit CookieManager is replaced by a fresh
        // one; any other handler, or none, is left as it is.
        if (cookieHandler instanceof CookieManager) {
            ((CookieManager) cookieHandler).getCookieStore().removeAll();
        } else if (cookieHandler instanceof com.sun.webkit.network.CookieManager) {
            CookieHandler.setDefault(new com.sun.webkit.network.CookieManager());
        }

        WebView webView = new WebView();

        final WebEngine webEngine = webView.getEngine();

        // On Windows one substring of the default user agent is swapped for another; on Linux that
        // substring is removed; other platforms keep the default. If the substring is not present,
        // replace leaves the agent unchanged.
        if (Platform2.isWindows()) {
            String userAgent = webEngine.getUserAgent();
            userAgent = userAgent.replace("JavaFX/8.0 Safari/538.19", "Chrome/42.0.2311.135 Safari/537.36 Edge/12.10136");
            webEngine.setUserAgent(userAgent);
        } else if (Platform2.isLinux()) {
            String userAgent = webEngine.getUserAgent();
            userAgent = userAgent.replace(" JavaFX/8.0 Safari/538.19", "");
            webEngine.setUserAgent(userAgent);
        }

        webEngine.setJavaScriptEnabled(true);

        // The spinner is added before the page starts loading; the progress listener is given the
        // same popup so it can act on it as loading goes on.
        startSpin(authPopup);

        // One AtomicBoolean is shared by the error listener and the location listener, so both see
        // the same flag for this page load.
        AtomicBoolean runOnce = new AtomicBoolean(false);
        WebViewErrorListener exceptionListener = new WebViewErrorListener(this, authPopup, runOnce);
        WebViewProgressListener progressListener = new WebViewProgressListener(this, authPopup);
        WebViewLocationListener locationListener = new WebViewLocationListener(this, callback, webEngine, runOnce);
        webEngine.getLoadWorker().exceptionProperty().addListener(exceptionListener);
        webEngine.getLoadWorker().progressProperty().addListener(progressListener);
        webEngine.locationProperty().addListener(locationListener);

        // load starts the navigation; the listeners are attached just above so that the first
        // location change and any early error are not missed.
        webEngine.load(url);
        authPopup.addContent(webView);
        // Width is the scroll pane's width, with a floor of 400: a 350-pixel pane gives 400, a
        // 900-pixel pane gives 900.
        if (providerScrollPane.getWidth() < 400) {
            authPopup.setNewMaxWidth(400);
        } else {
            authPopup.setNewMaxWidth(providerScrollPane.getWidth());
        }
        // Height has a floor of 300; when the pane is shorter than that, the page is also zoomed
        // to 0.8 so more of it fits in the small dialog.
        if (providerScrollPane.getHeight() < 300) {
            authPopup.setNewMaxHeight(300);
            webView.setZoom(0.8);
        } else {
            authPopup.setNewMaxHeight(providerScrollPane.getHeight());
        }
        overviewGroundPane.getChildren().add(authPopup);
        authPopup.show();
    }

    /**
     * The warning is suppressed because ObservableList and ComboBox are used as raw types here.
     */
    @SuppressWarnings("unchecked")
    public void showListSelection(StorageType storageType, List<String> content, ListSelectionCallback callback) {
        // Unlike the other dialogs, no icon is set on this one.
        CustomDialog pathSelectionPopup = new CustomDialog(overviewPane, resourceHelper.getString("LAB_AddX", ProviderLabels.getDisplayName(storageType))); //$NON-NLS-1$
        dialogList.add(pathSelectionPopup);

        pathSelectionPopup.addContent(new Label(StringUtils.getString("DESC_ChooseSomething")));
        // OK stays disabled until a choice is made; PathComboBoxHandler is given the popup and the
        // combo box so it can enable OK.
        pathSelectionPopup.setOkButtonDisabled(true);

        // The list of strings becomes the combo box options; an empty list gives a combo box with
        // nothing to pick, so OK stays disabled.
        final ObservableList options = FXCollections.observableArrayList(content);
        ComboBox selectPathComboBox = new ComboBox(options);
        selectPathComboBox.setPrefWidth(200);
        selectPathComboBox.setOnAction(new PathComboBoxHandler(this, pathSelectionPopup, selectPathComboBox));

        // The OK handler reads the combo box selection when OK is pressed and passes it to
        // callback.
        pathSelectionPopup.setEventHandler(new PathSelectionOkHandler(this, callback, selectPathComboBox));

        pathSelectionPopup.addContent(selectPathComboBox);
        overviewGroundPane.getChildren().add(pathSelectionPopup);
        pathSelectionPopup.show();
    }

    /**
     * Creates a new spinner for each call and stores it in zenrodorSpinner, replacing any earlier
     * reference.
     */
    private void startSpin(CustomDialog dialog) {
        zenrodorSpinner = new ZenrodorSpinner();
        dialog.addContent(zenrodorSpinner);
        zenrodorSpinner.setVisible(true);
    }

    /**
     * Removes the spinner held in zenrodorSpinner from the given dialog; it is package-visible so
     * the web-view listeners, which are given this controller, can call it.
     */
    final void stopSpin(CustomDialog dialog) {
        dialog.removeContent(zenrodorSpinner);
    }

    /**
     * storageAdding is set even when the limit stops the flow. Example: with a maximum of 5
     * providers, 4 saved locations opens the storage, while 5 shows the MSG_MaxAmountProvider
     * error instead.
     */
    public void startStorageAuthentication(StorageType storageType) {
        storageAdding = storageType;
        if (zenrodorApp.MOBILE_LOCATIONS().getAll().size() < zenrodorApp.SDK().getLimits().getMaxProviderCount()) {
            // Each attempt gets a new CancellationToken, so one flow's token is never reused by
            // the next.
            zenrodorApp.getZenrodorMobile().open(storageAdding, new CancellationToken());
        } else {
            new ErrorPopup(StringUtils.getString("LAB_Error"), StringUtils.getString("MSG_MaxAmountProvider"), overviewGroundPane);
        }
    }
}
