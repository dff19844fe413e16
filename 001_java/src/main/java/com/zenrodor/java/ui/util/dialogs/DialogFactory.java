/*
 * Builds and shows the application's modal dialogs as static methods, with no state shared between
 * calls. Each method creates a CustomDialog or ProgressDialog over a blur pane, fills it with
 * localized text and controls, and wires button handlers that call controllers, the mobile
 * location, network settings or resolver callbacks. Some methods attach the dialog to a host pane
 * themselves, and a few return it so the caller can place or wire it. Slow work runs on new
 * threads: master-key unlock, unique-name lookups, and conflict or retry resolution. Results come
 * back to the UI through Task handlers or AppInfo.runOnUiThread, and CancelTokens let progress
 * dialogs stop lookups.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.common.operation.OperationCanceledException;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.Localization;
import com.zenrodor.java.network.CertificatePinning;
import com.zenrodor.java.network.proxy.ProxySettings;
import com.zenrodor.java.mobile.ConflictAction;
import com.zenrodor.java.mobile.ConflictResolver;
import com.zenrodor.java.mobile.FailedTaskHandler;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.mobile.AbstractMobileLocationTask;
import com.zenrodor.java.persist.RemoteFolder;
import com.zenrodor.java.e.e.task.CopyFromAnotherMobileLocationTask;
import com.zenrodor.java.e.e.task.CopyTask;
import com.zenrodor.java.e.e.task.CreateNewFolderTask;
import com.zenrodor.java.e.e.task.DeleteTask;
import com.zenrodor.java.e.e.task.DownloadTask;
import com.zenrodor.java.e.e.task.DownloadFileTask;
import com.zenrodor.java.e.e.task.CryptTask;
import com.zenrodor.java.e.e.task.MoveFromAnotherMobileLocationTask;
import com.zenrodor.java.e.e.task.MoveTask;
import com.zenrodor.java.e.e.task.RenameTask;
import com.zenrodor.java.e.e.task.UploadTask;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.extensions.AdvancedPasswordField;
import com.zenrodor.java.ui.extensions.ZenrodorSpinner;
import com.zenrodor.java.ui.extensions.CustomDialog;
import com.zenrodor.java.ui.extensions.Popup;
import com.zenrodor.java.ui.extensions.ProgressDialog;
import com.zenrodor.java.ui.lambdas.BrowserItem;
import com.zenrodor.java.ui.session.browser.AbstractBrowserController;
import com.zenrodor.java.ui.session.settings.SettingsController;
import com.zenrodor.java.ui.util.HyperlinkUrls;
import com.zenrodor.java.ui.util.enums.ButtonType;
import com.zenrodor.java.ui.util.update.UpdateInfo;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLAnchorElement;

/**
 * creates and shows the dialogs of the application.
 */
public class DialogFactory {

    /**
     * shows a dialog that allows the user to copy a refer-a-friend link.
     * 
     * @param blurAreaAnchestor
     *            the top-level pane in which the dialog is shown.
     * @param dialogHost
     *            the pane to which the built dialog is added.
     * @param eMailHash
     *            the email-hash
     */
    public static void showReferDialog(Pane blurAreaAnchestor, Pane dialogHost, String eMailHash) {
        // The dialog blurs blurAreaAnchestor but becomes a child of dialogHost only at the end of
        // the method, after its content is complete and show() has been called.
        CustomDialog dialog = new CustomDialog(blurAreaAnchestor, Localization.getString("LAB_Refer"));

        // The hash is appended as-is to the base refer URL. The same string is displayed in the
        // field and placed on the clipboard, so what the user sees is exactly what gets copied.
        String referUrl = HyperlinkUrls.REFER_URL + eMailHash;

        // create dialog content
        dialog.addContent(new Text(Localization.getString("DESC_Refer")));

        TextField urlTextField = new TextField(referUrl);
        // Read-only, so the link can be selected and copied by hand but not altered; the preferred
        // width of 400 keeps a typical link visible on one line.
        urlTextField.setEditable(false);
        urlTextField.setPrefWidth(400);
        urlTextField.requestFocus();
        // Pre-selecting the whole text means a keyboard copy shortcut takes the full link even
        // without the copy button.
        urlTextField.selectAll();

        dialog.addContent(urlTextField);

        Button copyButton = new Button(Localization.getString("LAB_CopyToClipboard"));
        // Each click builds a new ClipboardContent holding only the string and sets it on the
        // system clipboard, replacing whatever it held before. The dialog stays open after
        // copying.
        copyButton.setOnAction(event -> {
            Clipboard systemClipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString(referUrl);
            systemClipboard.setContent(content);
        });
        copyButton.getStyleClass().add("green-button");

        dialog.addContent(copyButton);
        // Only one button remains visible: the cancel button, relabelled with the LAB_Ok text, so
        // closing the dialog works through the cancel path.
        dialog.getOkButton().setVisible(false);
        dialog.getCancelButton().setText(Localization.getString("LAB_Ok"));
        dialog.show();

        // add dialog to host
        dialogHost.getChildren().add(dialog);
    }

    /**
     * shows a dialog that allows the user to update, if an update is available.
     * 
     * @param app
     *            the application the dialog belongs to.
     * @param blurAreaAnchestor
     *            the top-level pane in which the dialog is shown.
     * @param dialogHost
     *            the pane to which the built dialog is added.
     * @param updateInfo
     *            the info of the available update.
     */
    public static void showUpdateDialog(ZenrodorApp app, Pane blurAreaAnchestor, Pane dialogHost, UpdateInfo updateInfo) {
        // The title joins the application label and the update's version with a single space, so
        // one dialog names the exact version on offer.
        CustomDialog dialog = new CustomDialog(blurAreaAnchestor, Localization.getString("LAB_Zenrodor") + " "+ updateInfo.getVersion());
        dialog.addContent(new Text(Localization.getString("MSG_BcUpdateAvailabe")));

        Text downloadText = new Text(Localization.getString("LAB_Download"));
        // The OK button is relabelled Download. Its width is measured from an off-scene Text node
        // with the same string plus 20 px, so a 60 px label gives an 80 px button.
        dialog.getOkButton().setText(downloadText.getText());
        dialog.getOkButton().setPrefWidth(downloadText.getLayoutBounds().getWidth() + 20);
        // Download opens the update URL through the application's own hyperlink handler and then
        // hides the dialog. Cancel keeps CustomDialog's default behaviour, so declining does
        // nothing else.
        dialog.getOkButton().setOnAction(event -> {
            app.onHyperlinkClicked(updateInfo.getUrl());
            dialog.hide();
        });
        dialog.show();

        dialogHost.getChildren().add(dialog);
    }

    /**
     * shows a web view dialog.
     * @param url
     *            the url to run/show within the web view.
     */
    public static void showWebDialog(ZenrodorApp app, Pane blurAreaAnchestor, Pane dialogHost, String url) {
        // The web page supplies the visible content, so the dialog only wraps one WebView plus a
        // close button.
        CustomDialog dialog = new CustomDialog(blurAreaAnchestor, Localization.getString(""));
        WebView webView = new WebView();

        // fixed size of the web view
        webView.setMinSize(675, 495);
        // Equal min and max sizes pin the view at 675 by 495 whatever the page requests, so the
        // dialog layout does not follow the page size.
        webView.setMaxSize(675, 495);

        // A zoom of 0.9 renders the page at 90 percent, which fits more of it into the fixed area.
        webView.setZoom(0.9);
        WebEngine engine = webView.getEngine();
        engine.load(url);
        // The listener runs on every state change of the load worker but acts only when a load
        // finishes with SUCCEEDED, so failed or cancelled loads leave links untouched.
        engine.getLoadWorker().stateProperty().addListener((value, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                // links of the loaded page are opened by the application
                NodeList links = engine.getDocument().getElementsByTagName("a");
                for (int i = 0; i < links.getLength(); i++) {
                    ((EventTarget) links.item(i)).addEventListener("click", linkEvent -> {
                        // getCurrentTarget is the anchor the listener was registered on, so the
                        // href is read correctly even when the click lands on a child element such
                        // as an image inside the link.
                        String href = ((HTMLAnchorElement) linkEvent.getCurrentTarget()).getHref();
                        linkEvent.preventDefault();
                        app.onHyperlinkClicked(href);
                    }, false);
                }
            }
        });

        dialog.addContent(webView);
        dialog.getOkButton().setVisible(false);
        dialog.getCancelButton().setText(Localization.getString("LAB_Close"));
        dialog.show();

        // add dialog to host
        dialogHost.getChildren().add(dialog);
    }

    /**
     * Shows busy dialog that allows no action.
     * 
     * @param blurAreaAnchestor the top-level pane in which the dialog is shown.
     * @param dialogHost the pane to which the built dialog is added.
     * @return the shown dialog.
     */
    private static CustomDialog showBusyDialog(Pane blurAreaAnchestor, Pane dialogHost) {
        // The title key is the master-key unlocking text, so this busy dialog belongs to the
        // password flow. It shows a spinner and, with OK hidden, only the cancel button, whose
        // action the caller replaces.
        CustomDialog customDialog = new CustomDialog(blurAreaAnchestor, Localization.getString("BUSY_UnlockingMasterKey"));
        customDialog.addContent(new ZenrodorSpinner());
        customDialog.getOkButton().setVisible(false);
        customDialog.show();

        // add dialog to host
        dialogHost.getChildren().add(customDialog);
        // The caller keeps this reference to hide the busy dialog when the background work ends or
        // is cancelled.
        return customDialog;
    }

    /**
     * shows a dialog that asks the user for the master key password.
     * 
     * @param blurAreaAnchestor
     *            the top-level pane in which the dialog is shown.
     * @param dialogHost
     *            the pane to which the built dialog is added.
     * @param controller
     *            instance of the active settings contoller.
     */
    public static void showPasswordDialog(Pane blurAreaAnchestor, Pane dialogHost, SettingsController controller) {
        CustomDialog dialog = new CustomDialog(blurAreaAnchestor, Localization.getString("LAB_EnterPassword"));

        // create dialog content
        Text label = new Text(Localization.getString("DESC_EnterYourMasterKeyPassword"));
        AdvancedPasswordField passwordField = new AdvancedPasswordField();
        dialog.addContent(label);
        dialog.addContent(passwordField);
        // OK is enabled only while the trimmed text is non-empty, so a password of only spaces
        // cannot be submitted. The button also starts disabled further down, before any typing.
        passwordField.textProperty().addListener((value, oldValue, newValue) -> dialog.setOkButtonDisabled(newValue.trim().isEmpty()));

        // unlock the master key in the background while a busy dialog is shown
        dialog.setEventHandler(event -> {
            // Each confirmation creates a fresh CancelToken and a fresh busy dialog, so an earlier
            // cancelled attempt cannot affect a new one.
            CancelToken token = new CancelToken();
            CustomDialog busyDialog = showBusyDialog(blurAreaAnchestor, dialogHost);
            // Cancelling marks the token and hides only the busy dialog, leaving the password
            // dialog open for another try. Whether the running unlock actually stops depends on
            // MasterKeyUnlockTask checking the token.
            busyDialog.getCancelButton().setOnAction(cancelEvent -> {
                token.cancel();
                busyDialog.hide();
            });
            // The task reads the password from the field and the token; it runs on a plain new
            // thread, not an executor.
            Task task = new MasterKeyUnlockTask(passwordField, token);
            // JavaFX Task success handlers run on the FX application thread, so refreshing the
            // settings view and hiding both dialogs here is done on the UI thread. The user info
            // is refreshed before the dialogs close.
            task.setOnSucceeded(succeededEvent -> {
                controller.setUserInfo();
                busyDialog.hide();
                dialog.hide();
            });
            // Failures go to MasterKeyUnlockFailedHandler, which receives the host pane and busy
            // dialog; the password dialog itself is not hidden on this path.
            task.setOnFailed(new MasterKeyUnlockFailedHandler(dialogHost, busyDialog));
            new Thread(task).start();
        });

        // set defaults
        dialog.setOkButtonDisabled(true);
        
        // add dialog to host
        dialogHost.getChildren().add(dialog);
        dialog.show();
    }

    /**
     * shows a dialog that lets the user upgrade or import a license.
     * 
     * @param blurAreaAnchestor
     *            the top-level pane in which the dialog is shown.
     * @param dialogHost
     *            the pane to which the built dialog is added.
     * @param controller
     *            instance of the active settings contoller.
     */
    public static void showLicenseDialog(Pane blurAreaAnchestor, Pane dialogHost, SettingsController controller) {
        CustomDialog dialog = new CustomDialog(blurAreaAnchestor, Localization.getString("LAB_UpgradeOrImportLicense"));

        // create dialog content
        Text label = new Text(Localization.getString("MSG_UpgradeOrImportLicense"));
        
        // create upgrade license button
        ArrayList<Button> buttons = new ArrayList<>();
        Button upgradeLicenseButton = new Button(Localization.getString("LAB_UpgradeLicense"));
        buttons.add(upgradeLicenseButton);
        // Upgrading is delegated to the settings controller and leaves this dialog open.
        upgradeLicenseButton.setOnAction(event -> controller.upgradeLinkPressed());
        
        // create activate license button
        Button activateLicenseButton = new Button(Localization.getString("LAB_ImportLicense"));
        buttons.add(activateLicenseButton);
        activateLicenseButton.setOnAction(event -> {
            // The license-key dialog is opened before this one hides, so the user moves straight
            // from one dialog to the next.
            showLicenseKeyDialog(blurAreaAnchestor, dialogHost, controller);
            dialog.hide();
        });
        
        // adjust button style
        for (Button button : buttons) {
            button.getStyleClass().add("green-button");
            button.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(button, Priority.ALWAYS);
        }
        
        // add buttons to box
        HBox buttonBox = new HBox(upgradeLicenseButton, activateLicenseButton);
        buttonBox.setAlignment(Pos.CENTER);
        buttonBox.setSpacing(15);
        
        dialog.addContent(label);
        dialog.addContent(buttonBox);
        // Hiding OK leaves the two action buttons plus cancel as the only choices.
        dialog.hideOkButton(true);
        
        dialogHost.getChildren().add(dialog);
        dialog.show();
    }
    
    /**
     * shows a dialog that allows the user to enter a license key.
     * 
     * @param blurAreaAnchestor
     *            the top-level pane in which the dialog is shown.
     * @param dialogHost
     *            the pane to which the built dialog is added.
     * @param controller
     *            instance of the active settings contoller.
     */
    static void showLicenseKeyDialog(Pane blurAreaAnchestor, Pane dialogHost, SettingsController controller) {
        CustomDialog dialog = new CustomDialog(blurAreaAnchestor, Localization.getString("LAB_EnterLicenseKey"));

        // create dialog content
        Text infoLabel = new Text(Localization.getString("DESC_TypeLicenseKeyIntoThisTextbox_COLON"));
        infoLabel.setTextAlignment(TextAlignment.LEFT);

        // The text-field style class makes the area look like the application's single-line
        // inputs, and wrapping keeps a long key visible without horizontal scrolling.
        TextArea textArea = new TextArea();
        textArea.setPromptText(Localization.getString("prompt_text_license_key_placeholder"));
        textArea.setWrapText(true);
        textArea.getStyleClass().add("text-field");

        dialog.addContent(infoLabel);
        dialog.addContent(textArea);
        dialog.setEventHandler(event -> {
            // The trimmed key goes to the core import with its own new token, and subscribe()
            // starts it. The dialog hides and setUserInfo runs right after subscribe returns, not
            // from a completion callback.
            ZenrodorApp.CORE().importLicense(textArea.getText().trim(), new CancelToken()).subscribe();
            dialog.hide();
            controller.setUserInfo();
        });

        dialogHost.getChildren().add(dialog);

        dialog.show();
    }
    
    /**
     * shows a dialog that lets the user edit proxy settings.
     * 
     * @param blurAreaAnchestor
     *            the top-level pane in which the dialog is shown.
     * @param dialogHost
     *            the pane on which errors are shown.
     * @param controller
     *            the settings controller the dialog belongs to.
     */
    public static CustomDialog showProxyDialog(Pane blurAreaAnchestor, Pane dialogHost, SettingsController controller) {
        // Three content panes (PAC, manual host, no proxy) are stacked later, and the radio
        // selection decides which one is visible and what OK does.
        CustomDialog dialog = new CustomDialog(blurAreaAnchestor, Localization.getString("LAB_EditProxySettings"));
        
        VBox pacVBox = new VBox();
        VBox noProxyVBox = new VBox();
        VBox manualHostVBox = new VBox();
        
        // create custom radio buttons
        ToggleGroup group = new ToggleGroup();
        RadioButton pacRadioButton = new RadioButton(Localization.getString("LAB_PAC"));
        RadioButton httpRadioButton = new RadioButton(Localization.getString("LAB_HTTP"));
        RadioButton httpsRadioButton = new RadioButton(Localization.getString("LAB_HTTPS"));
        RadioButton noProxyRadioButton = new RadioButton(Localization.getString("LAB_NoProxy"));        
        pacRadioButton.setToggleGroup(group);
        httpRadioButton.setToggleGroup(group);
        httpsRadioButton.setToggleGroup(group);
        noProxyRadioButton.setToggleGroup(group);
        
        // Cancel only hides; the stored network settings are untouched until an OK handler runs.
        dialog.getCancelButton().setOnAction(event -> dialog.hide());   

        // create pac settings
        Label pacLabel = new Label(Localization.getString("LAB_ProxyConfigFile"));
        TextField pacUrlTextField = new TextField();
        // Any text in the PAC field enables OK. Unlike the password dialog there is no trim, so a
        // single space counts as input until the URL is parsed.
        pacUrlTextField.textProperty().addListener((value, oldValue, newValue) -> dialog.setOkButtonDisabled(newValue.isEmpty()));
        pacUrlTextField.setPromptText(Localization.getString("LAB_URL"));
        Label pacDesc = new Label(Localization.getString("MSG_PACFile"));
        pacDesc.setWrapText(true);
        // The empty Labels act as vertical spacers between the title, the field and the
        // description.
        pacVBox.getChildren().addAll(pacLabel, new Label(), pacUrlTextField, new Label(), pacDesc);

        // create no proxy description
        Label noProxyLabel = new Label(Localization.getString("MSG_NoProxyActive"));
        noProxyLabel.setWrapText(true);
        noProxyVBox.getChildren().add(noProxyLabel);
        
        // create manual http settings
        Label httpTitleLabel = new Label();
        TextField httpHostTextField = new TextField();
        httpHostTextField.setPromptText(Localization.getString("LAB_Host"));
        Label divider = new Label("   :   ");
        TextField httpPortTextField = new TextField();
        httpPortTextField.setPromptText(Localization.getString("LAB_Port"));        
        HBox hostPortHBox = new HBox(httpHostTextField, divider, httpPortTextField);
        HBox.setHgrow(httpHostTextField, Priority.ALWAYS);
        HBox.setHgrow(httpPortTextField, Priority.ALWAYS);       
        
        // The credential fields start disabled and are enabled only by ticking the checkbox.
        CheckBox loginCheckBox = new CheckBox(Localization.getString("DESC_ProxyRequiresLoginCredentials"));
        TextField proxyUsernameTextField = new TextField();
        proxyUsernameTextField.setPromptText(Localization.getString("LAB_Username"));
        proxyUsernameTextField.setDisable(true);
        AdvancedPasswordField proxyPasswordTextField = new AdvancedPasswordField();
        proxyPasswordTextField.setPromptText(Localization.getString("LAB_Password"));
        proxyPasswordTextField.setDisable(true);
        
        // selection of enabled/disabled button in credential region
        ChangeListener<Object> httpCredentialsChangeListener = (value, oldValue, newValue) -> {
            if (loginCheckBox.isSelected()) {
                dialog.setOkButtonDisabled(httpHostTextField.getText().isEmpty() || httpPortTextField.getText().isEmpty()
                        || proxyUsernameTextField.getText().isEmpty() || proxyPasswordTextField.getText().isEmpty());
            } else {
                dialog.setOkButtonDisabled(httpHostTextField.getText().isEmpty() || httpPortTextField.getText().isEmpty());
            }
        };
        // Toggling the checkbox enables or disables both credential fields and re-runs validation,
        // so unticking it can enable OK again without the credentials.
        loginCheckBox.selectedProperty().addListener((value, oldValue, newValue) -> {
            proxyUsernameTextField.setDisable(!newValue);
            proxyPasswordTextField.setDisable(!newValue);
            httpCredentialsChangeListener.changed(value, oldValue, newValue);
        });
        
        manualHostVBox.getChildren().addAll(httpTitleLabel, new Label(), hostPortHBox, new Label(), loginCheckBox, new Label(), proxyUsernameTextField, new Label(), proxyPasswordTextField);

        // listen for changes in manual settings region which influences the OK button
        httpHostTextField.textProperty().addListener(httpCredentialsChangeListener);
        httpPortTextField.textProperty().addListener(httpCredentialsChangeListener);
        proxyUsernameTextField.textProperty().addListener(httpCredentialsChangeListener);
        proxyPasswordTextField.textProperty().addListener(httpCredentialsChangeListener);
        
        // create radio button box vertical
        HBox radioButtonHBox = new HBox(20, pacRadioButton, httpRadioButton, httpsRadioButton, noProxyRadioButton);
        dialog.addContent(radioButtonHBox);
        
        // adjust visibility and OK action when radio button changed
        group.selectedToggleProperty().addListener((value, oldToggle, newToggle) -> {
            if (newToggle.equals(pacRadioButton)) {
                pacVBox.setVisible(true);
                noProxyVBox.setVisible(false);
                manualHostVBox.setVisible(false);
                dialog.setOkButtonDisabled(pacUrlTextField.getText().isEmpty());
                // PAC mode saves a fresh ProxySettings holding only the PAC URL. new URL throws
                // MalformedURLException for text without a protocol, such as "proxy.pac", which
                // shows an error popup on dialogHost and keeps the dialog open.
                dialog.getOkButton().setOnAction(event -> {
                    try {
                        ProxySettings newProxySettings = new ProxySettings();
                        newProxySettings.setPacUrl(new URL(pacUrlTextField.getText()));
                        CertificatePinning.getInstance().getNetworkSettings().setProxySettings(newProxySettings);
                        // A null controller is accepted, so the dialog also works where no
                        // settings view needs refreshing.
                        if (controller != null) {
                            controller.setUserInfo();
                        }
                        dialog.hide();
                    } catch (MalformedURLException e) {
                        Popup.show(dialogHost, Popup.Type.ERROR, Localization.getString("LAB_Error"),
                                Localization.getString("MSG_URLNotValid"));
                    }
                });
                return;
            }
            // No-proxy mode needs no input, so OK is always enabled; confirming removes the stored
            // proxy settings altogether.
            if (newToggle.equals(noProxyRadioButton)) {
                pacVBox.setVisible(false);
                noProxyVBox.setVisible(true);
                manualHostVBox.setVisible(false);
                dialog.setOkButtonDisabled(false);
                dialog.getOkButton().setOnAction(event -> {
                    CertificatePinning.getInstance().getNetworkSettings().removeProxySettings();
                    if (controller != null) {
                        controller.setUserInfo();
                    }
                    dialog.hide();
                });
                return;
            }
            // The HTTP and HTTPS radios both land here. The manual pane is shown and the shared
            // validator runs at once, so OK matches the current field contents before the handler
            // is chosen.
            pacVBox.setVisible(false);
            noProxyVBox.setVisible(false);
            manualHostVBox.setVisible(true);
            httpCredentialsChangeListener.changed(value, oldToggle, newToggle);
            if (newToggle.equals(httpRadioButton)) {
                httpTitleLabel.setText(Localization.getString("LAB_WebProxyServer"));
                // The port is parsed with Integer.parseInt; text such as "80a" throws
                // NumberFormatException and shows the port error popup. Any int passes this check,
                // so no port range is enforced here.
                dialog.getOkButton().setOnAction(event -> {
                    try {
                        ProxySettings newProxySettings = new ProxySettings();
                        newProxySettings.setHttpHost(httpHostTextField.getText());
                        newProxySettings.setHttpPort(Integer.parseInt(httpPortTextField.getText()));
                        // Credentials are copied only while the checkbox is ticked; otherwise the
                        // new settings carry none, even if the fields still hold old values.
                        if (loginCheckBox.isSelected()) {
                            newProxySettings.setUsername(proxyUsernameTextField.getText());
                            newProxySettings.setPassword(proxyPasswordTextField.getText());
                        }
                        CertificatePinning.getInstance().getNetworkSettings().setProxySettings(newProxySettings);
                        if (controller != null) {
                            controller.setUserInfo();
                        }
                        dialog.hide();
                    } catch (NumberFormatException e) {
                        Popup.show(dialogHost, Popup.Type.ERROR, Localization.getString("LAB_Error"),
                                Localization.getString("MSG_PortHasToBeComposedOfNumbers"));
                    }
                });
                return;
            }
            if (newToggle.equals(httpsRadioButton)) {
                httpTitleLabel.setText(Localization.getString("LAB_SecureWebProxyServer"));
                // HTTPS mode fills the https-specific host, port and credential setters of
                // ProxySettings but reads the same text fields as HTTP mode.
                dialog.getOkButton().setOnAction(event -> {
                    try {
                        ProxySettings newProxySettings = new ProxySettings();
                        newProxySettings.setHttpsHost(httpHostTextField.getText());
                        newProxySettings.setHttpsPort(Integer.parseInt(httpPortTextField.getText()));
                        if (loginCheckBox.isSelected()) {
                            newProxySettings.setHttpsUsername(proxyUsernameTextField.getText());
                            newProxySettings.setHttpsPassword(proxyPasswordTextField.getText());
                        }
                        CertificatePinning.getInstance().getNetworkSettings().setProxySettings(newProxySettings);
                        if (controller != null) {
                            controller.setUserInfo();
                        }
                        dialog.hide();
                    } catch (NumberFormatException e) {
                        Popup.show(dialogHost, Popup.Type.ERROR, Localization.getString("LAB_Error"),
                                Localization.getString("MSG_PortHasToBeComposedOfNumbers"));
                    }
                });
            }
        });
        
        // select default radio button
        group.selectToggle(pacRadioButton);
        
        // update status according to saved proxy settings
        final ProxySettings proxySettings = CertificatePinning.getInstance().getNetworkSettings().getProxySettings();

        // The saved settings are loaded after PAC has been selected as the default, so with no
        // saved settings the PAC pane shows with an empty field and OK disabled. When settings
        // exist, a PAC URL takes precedence over an HTTP host, which takes precedence over an
        // HTTPS host.
        if (proxySettings != null) {
            if (proxySettings.getPacUrl() != null) {
                // pac
                pacUrlTextField.setText(proxySettings.getPacUrl().toString());
                // PAC is already selected, so this fires no toggle change; the OK state follows
                // instead from the PAC text listener triggered by setText.
                group.selectToggle(pacRadioButton);
            } else if (proxySettings.getHttpHost() != null) {
                // http
                httpHostTextField.setText(proxySettings.getHttpHost());
                // Fields are filled before the toggle is selected, so the validator run by the
                // selection listener already sees the saved host and port.
                httpPortTextField.setText(Integer.toString(proxySettings.getHttpPort()));
                
                // A non-null username marks stored credentials; selecting the checkbox also
                // enables the two credential fields through its listener.
                if (proxySettings.getUsername() != null) {
                    proxyUsernameTextField.setText(proxySettings.getUsername());
                    proxyPasswordTextField.setText(proxySettings.getPassword());
                    loginCheckBox.setSelected(true);
                }
                
                group.selectToggle(httpRadioButton);
            } else if (proxySettings.getHttpsHost() != null) {
                // then https
                httpHostTextField.setText(proxySettings.getHttpsHost());
                httpPortTextField.setText(Integer.toString(proxySettings.getHttpsPort()));
                
                if (proxySettings.getHttpsUsername() != null) {
                    proxyUsernameTextField.setText(proxySettings.getHttpsUsername());
                    proxyPasswordTextField.setText(proxySettings.getHttpsPassword());
                    loginCheckBox.setSelected(true);
                }
                
                group.selectToggle(httpsRadioButton);
            }
        }
        
        // prepare panes for switches
        StackPane stackPane = new StackPane(pacVBox, manualHostVBox, noProxyVBox);
        dialog.addContent(stackPane);
        
        dialog.show();
        
        // The dialog is shown but not attached to any pane here; the caller must add it to its
        // host.
        return dialog;
    }
    
    /**
     * shows a dialog that requires confirmation of deletion.
     * 
     * @param blurAreaAnchestor
     *            the top-level pane in which the dialog is shown.
     * @param items
     *            the items to delete.
     */
    public static CustomDialog showDeleteDialog(Pane blurAreaAnchestor, List<BrowserItem> items) {
        CustomDialog dialog = new CustomDialog(blurAreaAnchestor, Localization.getString("LAB_Delete"));        

        // create dialog content
        Text label;

        // A null list or more than one item uses the generic message. A single directory or file
        // gets a message naming it; for example, one folder "Docs" uses
        // MSG_AreYouSureDeleteFolderX with "Docs".
        if (items != null) {
            if (items.size() > 1) {
                label = new Text(Localization.getString("MSG_AreYouSureDeleteItems"));
            } else if (items.get(0).isDirectory()) {
                label = new Text(Localization.getString("MSG_AreYouSureDeleteFolderX", items.get(0).getName()));
            } else {
                label = new Text(Localization.getString("MSG_AreYouSureDeleteFileX", items.get(0).getName()));
            }
        } else {
            label = new Text(Localization.getString("MSG_AreYouSureDeleteItems"));
        }

        dialog.addContent(label);
        // No OK handler is set here; the caller wires the actual deletion through the returned
        // dialog.
        dialog.show();
        
        return dialog;
    }
    
    /**
     * shows a dialog that lets the user to rename.
     * 
     * @param blurAreaAnchestor
     *            the top-level pane in which the dialog is shown.
     * @param dialogHost
     *            the pane to which the built dialog is added.
     * @param controller
     *            instance of the active controller.
     * @param item
     *            the item to rename.
     */    
    public static CustomDialog showRenameDialog(Pane blurAreaAnchestor, Pane dialogHost, AbstractBrowserController controller, BrowserItem item) {
        ProgressDialog loadingDialog = new ProgressDialog(dialogHost, Localization.getString("LAB_Rename"), Localization.getString("BUSY_Loading"), ButtonType.CLOSE);
        loadingDialog.pressedButtonProperty().addListener((value, oldButton, newButton) -> loadingDialog.getToken().cancel());
        
        CustomDialog dialog = new CustomDialog(blurAreaAnchestor, Localization.getString("LAB_Rename"));

        // create dialog content
        TextField folderNameTextField = new TextField();
        // The field starts with the current name fully selected, so typing replaces the whole
        // name.
        folderNameTextField.setText(item.getName());
        dialog.addContent(folderNameTextField);
        folderNameTextField.requestFocus();
        folderNameTextField.selectAll();
        
        // A negative progress value makes the bar indeterminate; it stays hidden until a rename is
        // actually started.
        ProgressBar progressBar = new ProgressBar(-1);
        progressBar.setVisible(false);

        // show on screen
        dialog.getCancelButton().setOnAction(event -> dialog.hide());
        // Confirming hides the rename dialog and shows a progress dialog with a new token. A
        // background thread then asks the mobile location for a unique name for the typed text in
        // the current folder. The rename proceeds only if the location returns that name
        // unchanged.
        dialog.getOkButton().setOnAction(event -> {
            ProgressDialog progressDialog = new ProgressDialog(dialogHost, Localization.getString("LAB_Rename"), Localization.getString("BUSY_Loading"), ButtonType.CLOSE);
            CancelToken renameToken = new CancelToken();
            progressDialog.setToken(renameToken);
            // Any press of the progress dialog's button cancels the token passed to
            // makeUniqueName, which ends the lookup through OperationCanceledException.
            progressDialog.pressedButtonProperty().addListener((value, oldButton, newButton) -> progressDialog.getToken().cancel());
            dialog.hide();
            progressDialog.show();
            dialogHost.getChildren().add(progressDialog);

            // lookup for conflict
            new Thread(() -> {
                RemoteFolder uniqueItem = null;
                try {
                    uniqueItem = controller.getBrowserViewModel().getMobileLocation().makeUniqueName(controller.getBrowserViewModel().getCurrentItem(), new RemoteFolder(folderNameTextField.getText(), true), renameToken);
                } catch (OperationCanceledException e) {
                    AppInfo.runOnUiThread(progressDialog::hide);
                    return;
                }
                // Copied into a final local so the UI-thread lambda can capture the lookup result.
                final RemoteFolder foundItem = uniqueItem;
                AppInfo.runOnUiThread(() -> {
                    progressDialog.hide();
                    // the name is free if the location returns it unchanged
                    if (foundItem != null && foundItem.getDisplayName().equals(folderNameTextField.getText())) {
                        progressBar.setVisible(true);
                        dialog.setDisable(true);
                        // The field is disabled and the progress bar shown before the controller
                        // starts the rename, and the dialog is hidden right after the call.
                        controller.rename(item, folderNameTextField.getText());
                        dialog.hide();
                        return;
                    }
                    // On a conflict the rename dialog is shown again. The contains check prevents
                    // adding it twice, because JavaFX rejects a node that is already a child of
                    // the same parent.
                    dialog.show();
                    if (!dialogHost.getChildren().contains(dialog)) {
                        dialogHost.getChildren().add(dialog);
                    }
                    Popup.show(dialogHost, Popup.Type.ERROR, Localization.getString("LAB_Error"),
                            Localization.getString("MSG_FileXAlreadyExistsPleaseChangeFileName", folderNameTextField.getText()));
                    // The field is refilled with the name the location proposed, or the localized
                    // new-folder label when the lookup returned null, so the user can confirm the
                    // suggestion directly.
                    folderNameTextField.setText(foundItem != null ? foundItem.getDisplayName() : Localization.getString("LAB_NewFolder"));
                });
            }).start();
        });

        dialog.addContent(progressBar);
        dialog.show();
        
        loadingDialog.setToken(new CancelToken());
        
        // The dialog is returned without being added to dialogHost; this method attaches it itself
        // only when the lookup reports a name conflict.
        return dialog;
    }
    
    /**
     * shows a dialog that lets the user to create a new folder.
     * 
     * @param blurAreaAnchestor
     *            the top-level pane in which the dialog is shown.
     * @param dialogHost
     *            the pane to which the built dialog is added.
     * @param controller
     *            instance of the active controller.
     */
    public static ProgressDialog showCreateFolderDialog(Pane blurAreaAnchestor, Pane dialogHost, AbstractBrowserController controller) {
        // This busy dialog covers the initial name lookup. Its listener reads the token when the
        // button is pressed, so it cancels the token set near the end of the method.
        ProgressDialog busyDialog = new ProgressDialog(dialogHost, Localization.getString("LAB_CreateNewFolder"), Localization.getString("BUSY_Loading"), ButtonType.CLOSE);
        busyDialog.pressedButtonProperty().addListener((value, oldButton, newButton) -> busyDialog.getToken().cancel());
        
        CustomDialog customDialog = new CustomDialog(blurAreaAnchestor, Localization.getString("LAB_CreateNewFolder"));
        // OK is hidden because folder creation starts from the two folder-type buttons instead.
        customDialog.hideOkButton(true);
        customDialog.getCancelButton().setOnAction(event -> customDialog.hide());

        // create dialog content
        Text cancel = new Text(Localization.getString("LAB_Cancel"));
        Text encryptedFolder = new Text(Localization.getString("LAB_CreateEncryptedFolder"));
        Text unencryptedFolder = new Text(Localization.getString("LAB_CreateUnencryptedFolder"));
                
        // The loop keeps the largest layout width of the three off-scene Text nodes.
        double labelWidth = 0d;
        Group textLabels = new Group();
        textLabels.getChildren().addAll(cancel, encryptedFolder, unencryptedFolder);
        
        for (final Node child : textLabels.getChildren()) {
            if (child.getLayoutBounds().getWidth() >= labelWidth) {
                labelWidth = child.getLayoutBounds().getWidth();
            }
        }  
        
        // Three scaled 15 px gaps are added as padding. Example: widest label 120 px at scale
        // factor 1 gives 165; at factor 2 it gives 210.
        labelWidth = labelWidth + (15 * FxmlLoader.getScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getDisplayScaling()) * 3);
        
        TextField folderNameTextField = new TextField();
        ProgressBar progressBar = new ProgressBar(-1);
        // The progress bar spans two buttons plus one gap: with labelWidth 165 and factor 1, that
        // is 165 × 2 + 15 = 345 px for both min and max width.
        progressBar.setMaxWidth((labelWidth * 2) + (15 * FxmlLoader.getScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getDisplayScaling())));
        progressBar.setMinWidth((labelWidth * 2) + (15 * FxmlLoader.getScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getDisplayScaling())));
        progressBar.setVisible(false);

        customDialog.addContent(folderNameTextField);
        folderNameTextField.requestFocus();
        folderNameTextField.selectAll();

        Button buttonEncryptedFolder;
        
        ImageView encryptedIcon = new ImageView(FxmlLoader.loadImage("drawable-hdpi/appbar.lock.png"));
        // The lock icon is 10 by 10 units times the display scale factor, so it grows with the
        // configured scaling.
        encryptedIcon.setFitHeight(10 * FxmlLoader.getScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getDisplayScaling()));
        encryptedIcon.setFitWidth(10 * FxmlLoader.getScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getDisplayScaling()));
        
        buttonEncryptedFolder = new Button(encryptedFolder.getText(), encryptedIcon);
        buttonEncryptedFolder.getStyleClass().add("green-button");
        buttonEncryptedFolder.setPrefWidth(labelWidth);
        // Same confirm flow as the rename dialog: hide, show a progress dialog with its own token,
        // and look up a unique name in the background. Here createNewFolder is called with true
        // once the name is free.
        buttonEncryptedFolder.setOnAction(event -> {
            ProgressDialog progressDialog = new ProgressDialog(dialogHost, Localization.getString("LAB_CreateNewFolder"), Localization.getString("BUSY_Loading"), ButtonType.CLOSE);
            CancelToken folderToken = new CancelToken();
            progressDialog.setToken(folderToken);
            progressDialog.pressedButtonProperty().addListener((value, oldButton, newButton) -> progressDialog.getToken().cancel());
            customDialog.hide();
            progressDialog.show();
            dialogHost.getChildren().add(progressDialog);

            // lookup for conflict
            new Thread(() -> {
                RemoteFolder uniqueItem = null;
                try {
                    uniqueItem = controller.getBrowserViewModel().getMobileLocation().makeUniqueName(controller.getBrowserViewModel().getCurrentItem(), new RemoteFolder(folderNameTextField.getText(), true), folderToken);
                } catch (OperationCanceledException e) {
                    AppInfo.runOnUiThread(progressDialog::hide);
                    return;
                }
                final RemoteFolder foundItem = uniqueItem;
                AppInfo.runOnUiThread(() -> {
                    progressDialog.hide();
                    // the name is free if the location returns it unchanged
                    if (foundItem != null && foundItem.getDisplayName().equals(folderNameTextField.getText())) {
                        progressBar.setVisible(true);
                        customDialog.setDisable(true);
                        controller.createNewFolder(folderNameTextField.getText(), true);
                        customDialog.hide();
                        return;
                    }
                    customDialog.show();
                    // The contains check avoids adding the dialog a second time; it is normally
                    // already attached by the initial lookup below.
                    if (!dialogHost.getChildren().contains(customDialog)) {
                        dialogHost.getChildren().add(customDialog);
                    }
                    Popup.show(dialogHost, Popup.Type.ERROR, Localization.getString("LAB_Error"),
                            Localization.getString("MSG_FileXAlreadyExistsPleaseChangeFileName", folderNameTextField.getText()));
                    folderNameTextField.setText(foundItem != null ? foundItem.getDisplayName() : Localization.getString("LAB_NewFolder"));
                });
            }).start();
        });

        Button buttonUnencryptedFolder;

        ImageView unencryptedIcon = new ImageView(FxmlLoader.loadImage("drawable-hdpi/appbar.unlock.keyhole.png"));
        unencryptedIcon.setFitHeight(10 * FxmlLoader.getScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getDisplayScaling()));
        // The open-lock icon is 13.5 units wide against 10 high, unlike the square lock icon.
        unencryptedIcon.setFitWidth(13.5 * FxmlLoader.getScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getDisplayScaling()));
        
        buttonUnencryptedFolder = new Button(unencryptedFolder.getText(), unencryptedIcon);
        buttonUnencryptedFolder.getStyleClass().add("white-button");
        buttonUnencryptedFolder.setPrefWidth(labelWidth);
        // Identical to the encrypted flow except that createNewFolder receives false.
        buttonUnencryptedFolder.setOnAction(event -> {
            ProgressDialog progressDialog = new ProgressDialog(dialogHost, Localization.getString("LAB_CreateNewFolder"), Localization.getString("BUSY_Loading"), ButtonType.CLOSE);
            CancelToken folderToken = new CancelToken();
            progressDialog.setToken(folderToken);
            progressDialog.pressedButtonProperty().addListener((value, oldButton, newButton) -> progressDialog.getToken().cancel());
            customDialog.hide();
            progressDialog.show();
            dialogHost.getChildren().add(progressDialog);

            // lookup for conflict
            new Thread(() -> {
                RemoteFolder uniqueItem = null;
                try {
                    uniqueItem = controller.getBrowserViewModel().getMobileLocation().makeUniqueName(controller.getBrowserViewModel().getCurrentItem(), new RemoteFolder(folderNameTextField.getText(), true), folderToken);
                } catch (OperationCanceledException e) {
                    AppInfo.runOnUiThread(progressDialog::hide);
                    return;
                }
                final RemoteFolder foundItem = uniqueItem;
                AppInfo.runOnUiThread(() -> {
                    progressDialog.hide();
                    // the name is free if the location returns it unchanged
                    if (foundItem != null && foundItem.getDisplayName().equals(folderNameTextField.getText())) {
                        progressBar.setVisible(true);
                        customDialog.setDisable(true);
                        controller.createNewFolder(folderNameTextField.getText(), false);
                        customDialog.hide();
                        return;
                    }
                    customDialog.show();
                    if (!dialogHost.getChildren().contains(customDialog)) {
                        dialogHost.getChildren().add(customDialog);
                    }
                    Popup.show(dialogHost, Popup.Type.ERROR, Localization.getString("LAB_Error"),
                            Localization.getString("MSG_FileXAlreadyExistsPleaseChangeFileName", folderNameTextField.getText()));
                    folderNameTextField.setText(foundItem != null ? foundItem.getDisplayName() : Localization.getString("LAB_NewFolder"));
                });
            }).start();
        });

        HBox hbox;
        
        // In an encrypted current folder only the encrypted-folder button is offered; elsewhere
        // both are shown.
        if (controller.getBrowserViewModel().getCurrentItem().isEncrypted()) {
            hbox = new HBox(buttonEncryptedFolder);
        } else {
            hbox = new HBox(buttonEncryptedFolder, buttonUnencryptedFolder);
        }
        
        hbox.setAlignment(Pos.CENTER);
        hbox.setSpacing(15 * FxmlLoader.getScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getDisplayScaling()));
        
        customDialog.addContent(hbox);
        customDialog.addContent(progressBar);
        customDialog.show();
        
        // the busy dialog cancels the lookup through this token
        CancelToken token = new CancelToken();
        busyDialog.setToken(token);
        
        // lookup for a free default folder name
        Thread lookupThread = new Thread(() -> {
            RemoteFolder uniqueItem = null;
            try {
                uniqueItem = controller.getBrowserViewModel().getMobileLocation().makeUniqueName(controller.getBrowserViewModel().getCurrentItem(), new RemoteFolder(Localization.getString("LAB_NewFolder"), true), token);
            } catch (OperationCanceledException e) {}
            final RemoteFolder foundItem = uniqueItem;
            AppInfo.runOnUiThread(() -> {
                folderNameTextField.setText(foundItem == null ? Localization.getString("LAB_NewFolder") : foundItem.getDisplayName());
                busyDialog.hide();
                customDialog.show();
                dialogHost.getChildren().add(customDialog);
            });
        });
        lookupThread.start();
        
        // The busy dialog is returned unattached; the caller decides where and whether to show it
        // while the lookup runs.
        return busyDialog;
    }

    /**
     * shows a dialog that lets the user decide how to handle a conflict.
     * 
     * @param view
     *            the pane to which the built dialog is added.
     * @param dialogHost
     *            the top-level pane in which the dialog is shown.
     * @param item
     *            the item that caused the conflict
     * @param applyAllAction
     *            boolean to indicate if apply all is usable for the action or not
     * @param conflictResolver
     *            the resolver.
     * @param allowedActions
     *            allowed actions for the conflict.
     */
    public static void showConflictDialog(final Pane view, final Pane dialogHost, MobileLocationItem item, final boolean applyAllAction, final ConflictResolver conflictResolver, EnumSet<ConflictAction> allowedActions) {
        final Text mergeText = new Text(Localization.getString("LAB_Merge"));
        final Text renameText = new Text(Localization.getString("LAB_Rename"));
        final Text replaceText = new Text(Localization.getString("LAB_ReplaceFile"));
        final Text skipText = new Text(Localization.getString("LAB_SkipFile"));

        // Only the labels of allowed actions are measured, so disallowed actions do not widen the
        // buttons.
        final Group textLabels = new Group();

        if (allowedActions.contains(ConflictAction.MERGE)) {
            textLabels.getChildren().add(mergeText);
        }

        if (allowedActions.contains(ConflictAction.RENAME)) {
            textLabels.getChildren().add(renameText);
        }

        if (allowedActions.contains(ConflictAction.OVERWRITE)) {
            textLabels.getChildren().add(replaceText);
        }

        if (allowedActions.contains(ConflictAction.SKIP)) {
            textLabels.getChildren().add(skipText);
        }

        double labelWidth = 0d;

        for (final Node child : textLabels.getChildren()) {
            if (child.getLayoutBounds().getWidth() >= labelWidth) {
                labelWidth = child.getLayoutBounds().getWidth();
            }
        }

        // Each button gets two scaled 15 px gaps of padding on top of the widest allowed label.
        labelWidth = labelWidth + (15 * FxmlLoader.getScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getDisplayScaling()) * 2);

        // Width = buttons plus one gap more than the number of actions plus 2. Example: widest
        // label 100 px at factor 1 gives labelWidth 130; with four actions, 130 × 4 + 15 × 5 + 2 =
        // 597. With two actions, 130 × 2 + 45 + 2 = 307.
        final double newMaxWidth = (labelWidth * allowedActions.size()) + (15 * FxmlLoader.getScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getDisplayScaling()) * (allowedActions.size() + 1) + 2);

        // The dialog blurs dialogHost but is attached to view near the end; both panes come from
        // the caller.
        final CustomDialog dialog = new CustomDialog(dialogHost, Localization.getString("LAB_ReplaceFile"));

        final Label caption = new Label(Localization.getString("MSG_FilenameExists") + " \"" + item.getDisplayName()+ "\"");
        // The caption is two gaps narrower than the dialog (597 − 30 = 567 in the four-action
        // example) and wraps, so long file names do not widen the dialog.
        caption.setMaxWidth(newMaxWidth - (15 * FxmlLoader.getScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getDisplayScaling()) * 2));
        caption.setWrapText(true);

        dialog.addContent(new TextFlow(caption));
        dialog.setNewMaxWidth(newMaxWidth);
        // Hiding OK leaves the action buttons and cancel as the only exits, and each of them calls
        // the resolver.
        dialog.hideOkButton(true);

        final HBox hbox = new HBox();
        hbox.setAlignment(Pos.CENTER);
        hbox.setSpacing(15 * FxmlLoader.getScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getDisplayScaling()));

        dialog.addContent(hbox);

        final HBox applyAllWrapper = new HBox();
        final CheckBox applyAllCheckBox = new CheckBox(Localization.getString("LAB_ApplyToAll"));
        applyAllWrapper.getChildren().add(applyAllCheckBox);

        //only adding, if the apply all checkbox is selectable and should be visible
        if (applyAllAction) {
            dialog.addContent(applyAllWrapper);
        }

        // Buttons are added in a fixed order (merge, rename, overwrite, skip), independent of how
        // allowedActions was built.
        if (allowedActions.contains(ConflictAction.MERGE)) {
            final ImageView mergeIcon = new ImageView();

            final Button buttonMerge = new Button(mergeText.getText(), mergeIcon);
            buttonMerge.setPrefWidth(labelWidth);
            buttonMerge.setMinWidth(labelWidth);
            buttonMerge.getStyleClass().add("green-button");
            // The handler uses setOnMouseClicked, which fires on mouse clicks, not on keyboard
            // activation. The resolver runs on a new thread so a blocking resolve does not stall
            // the UI; the apply-all checkbox is read at click time even when it was never added to
            // the dialog.
            buttonMerge.setOnMouseClicked(event -> {
                new Thread(() -> conflictResolver.resolve(ConflictAction.MERGE, applyAllCheckBox.isSelected())).start();
                dialog.hide();
            });

            hbox.getChildren().add(buttonMerge);
        }

        if (allowedActions.contains(ConflictAction.RENAME)) {
            final ImageView renameIcon = new ImageView();

            final Button buttonRename = new Button(renameText.getText(), renameIcon);
            buttonRename.setPrefWidth(labelWidth);
            buttonRename.setMinWidth(labelWidth);
            buttonRename.getStyleClass().add("green-button");
            buttonRename.setOnMouseClicked(event -> {
                new Thread(() -> conflictResolver.resolve(ConflictAction.RENAME, applyAllCheckBox.isSelected())).start();
                dialog.hide();
            });

            hbox.getChildren().add(buttonRename);
        }

        if (allowedActions.contains(ConflictAction.OVERWRITE)) {
            final ImageView overwriteIcon = new ImageView(FxmlLoader.loadImage("check_48x48.png"));
            overwriteIcon.setFitHeight(10 * FxmlLoader.getScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getDisplayScaling()));
            overwriteIcon.setFitWidth(10 * FxmlLoader.getScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getDisplayScaling()));

            final Button buttonReplaceFile = new Button(replaceText.getText(), overwriteIcon);
            buttonReplaceFile.setPrefWidth(labelWidth);
            buttonReplaceFile.setMinWidth(labelWidth);
            buttonReplaceFile.getStyleClass().add("green-button");
            buttonReplaceFile.setOnMouseClicked(event -> {
                new Thread(() -> conflictResolver.resolve(ConflictAction.OVERWRITE, applyAllCheckBox.isSelected())).start();
                dialog.hide();
            });

            hbox.getChildren().add(buttonReplaceFile);
        }

        if (allowedActions.contains(ConflictAction.SKIP)) {
            final ImageView skipIcon = new ImageView(FxmlLoader.loadImage("error_48x48.png"));
            skipIcon.setFitWidth(10 * FxmlLoader.getScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getDisplayScaling()));
            skipIcon.setFitHeight(10 * FxmlLoader.getScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getDisplayScaling()));

            final Button buttonSkipFile = new Button(skipText.getText(), skipIcon);
            buttonSkipFile.setPrefWidth(labelWidth);
            buttonSkipFile.setMinWidth(labelWidth);
            buttonSkipFile.getStyleClass().add("white-button");
            buttonSkipFile.setOnMouseClicked(event -> {
                new Thread(() -> conflictResolver.resolve(ConflictAction.SKIP, applyAllCheckBox.isSelected())).start();
                dialog.hide();
            });

            hbox.getChildren().add(buttonSkipFile);
        }

        // Cancel calls the resolver's cancel on a new thread, so the waiting operation is notified
        // even when no action is chosen.
        dialog.getCancelButton().setOnAction(event -> {
            new Thread(conflictResolver::cancel).start();
            dialog.hide();
        });

        // Attachment to view goes through runOnUiThread, while show() is called directly on the
        // current thread.
        AppInfo.runOnUiThread(() -> view.getChildren().add(dialog));

        dialog.show();
    }

    /**
     * shows a dialog that lets the user to retry a failed task
     *
     * @param blurAreaAnchestor
     *            the pane to which the built dialog is added.
     * @param dialogHost
     *            the top-level pane in which the dialog is shown.
     * @param failedTask
     *            the failed task
     * @param failedTaskHandler
     *            the handler for a failed task.
     */
    public static void showRetryDialog(final Pane blurAreaAnchestor, final Pane dialogHost, final AbstractMobileLocationTask failedTask, final FailedTaskHandler failedTaskHandler) {
        final Text retryText = new Text(Localization.getString("LAB_Retry"));
        final Text skipText = new Text(Localization.getString("LAB_SkipFile"));

        final Group textLabels = new Group(retryText, skipText);
        double labelWidth = 0d;

        for (final Node child : textLabels.getChildren()) {
            if (child.getLayoutBounds().getWidth() >= labelWidth) {
                labelWidth = child.getLayoutBounds().getWidth();
            }
        }

        // Two scaled gaps of padding, as in the conflict dialog: widest label 100 px at factor 1
        // gives 130.
        labelWidth = labelWidth + (15 * FxmlLoader.getScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getDisplayScaling()) * 2);

        // Fixed to two buttons: 130 × 2 + 15 × 3 + 2 = 307 px in the same example.
        final double newMaxWidth = (labelWidth * 2) + (15 * FxmlLoader.getScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getDisplayScaling()) * 3 + 2);

        // The dialog blurs dialogHost but is attached to blurAreaAnchestor at the end of the
        // method.
        final CustomDialog dialog = new CustomDialog(dialogHost, Localization.getString("LAB_Retry"));

        final Label caption = new Label();
        // The caption depends on the task type. Move, copy and crypt tasks name their second item,
        // rename names both items, and the other types name their mobile location item. A task
        // matching none of the branches leaves the caption empty.
        if (failedTask instanceof MoveTask || failedTask instanceof MoveFromAnotherMobileLocationTask) {
            final String fileName = (failedTask instanceof MoveTask) ? ((MoveTask) failedTask).getSecondItem().getDisplayName() : ((MoveFromAnotherMobileLocationTask) failedTask).getSecondItem().getDisplayName();

            caption.setText(Localization.getString("MSG_FailedToMoveXRetry", fileName));
        } else if (failedTask instanceof CopyTask || failedTask instanceof CopyFromAnotherMobileLocationTask) {
            final String fileName = (failedTask instanceof CopyTask) ? ((CopyTask) failedTask).getSecondItem().getDisplayName() : ((CopyFromAnotherMobileLocationTask) failedTask).getSecondItem().getDisplayName();

            caption.setText(Localization.getString("MSG_FailedToCopyXRetry", fileName));
        } else if (failedTask instanceof CreateNewFolderTask) {
            final String folderName = ((CreateNewFolderTask) failedTask).getMobileLocationItem().getDisplayName();
            caption.setText(Localization.getString("MSG_FailedToCreateFolderXRetry", folderName));
        } else if (failedTask instanceof CryptTask) {
            final String fileName = ((CryptTask) failedTask).getSecondItem().getDisplayName();

            // The crypt message is chosen by whether the task's target is encrypted: encrypt
            // message when true, decrypt message otherwise.
            if (((CryptTask) failedTask).isTargetEncrypted()) {
                caption.setText(Localization.getString("MSG_FailedToEncryptXRetry", fileName));
            } else {
                caption.setText(Localization.getString("MSG_FailedToDecryptXRetry", fileName));
            }
        } else if (failedTask instanceof DeleteTask) {
            final String fileName = ((DeleteTask) failedTask).getMobileLocationItem().getDisplayName();
            caption.setText(Localization.getString("MSG_FailedToDeleteXRetry", fileName));
        } else if (failedTask instanceof DownloadFileTask || failedTask instanceof DownloadTask) {
            // Both download task types are read through a DownloadTask cast to get the item name.
            final String fileName = ((DownloadTask) failedTask).getMobileLocationItem().getDisplayName();
            caption.setText(Localization.getString("MSG_FailedToDownloadXRetry", fileName));
        } else if (failedTask instanceof RenameTask) {
            final String firstItem = ((RenameTask) failedTask).getFirstItem().getDisplayName();
            final String secondItem = ((RenameTask) failedTask).getSecondItem().getDisplayName();
            caption.setText(Localization.getString("MSG_FailedToRenameXToXRetry", firstItem, secondItem));
        } else if (failedTask instanceof UploadTask) {
            final String fileName = ((UploadTask) failedTask).getMobileLocationItem().getDisplayName();
            caption.setText(Localization.getString("MSG_FailedToUploadXRetry", fileName));
        }

        caption.setMaxWidth(newMaxWidth - (15 * FxmlLoader.getScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getDisplayScaling()) * 2));
        caption.setWrapText(true);

        dialog.addContent(new TextFlow(caption));
        dialog.setNewMaxWidth(newMaxWidth);
        dialog.hideOkButton(true);

        final HBox hbox = new HBox();
        hbox.setAlignment(Pos.CENTER);
        hbox.setSpacing(15 * FxmlLoader.getScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getDisplayScaling()));

        dialog.addContent(hbox);

        final ImageView retryIcon = new ImageView(FxmlLoader.loadImage("appbar.redo.png"));
        retryIcon.setFitHeight(10 * FxmlLoader.getScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getDisplayScaling()));
        retryIcon.setFitWidth(10 * FxmlLoader.getScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getDisplayScaling()));

        final Button buttonRetry = new Button(retryText.getText(), retryIcon);
        buttonRetry.setPrefWidth(labelWidth);
        buttonRetry.setMinWidth(labelWidth);
        buttonRetry.getStyleClass().add("green-button");
        // The dialog hides first, then RETRY is handed to the handler on a new thread so a
        // blocking retry does not hold up the UI.
        buttonRetry.setOnMouseClicked(event -> {
            dialog.hide();
            new Thread(() -> failedTaskHandler.resolve(ConflictAction.RETRY)).start();
        });

        hbox.getChildren().add(buttonRetry);

        final ImageView skipIcon = new ImageView(FxmlLoader.loadImage("error_48x48.png"));
        skipIcon.setFitWidth(10 * FxmlLoader.getScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getDisplayScaling()));
        skipIcon.setFitHeight(10 * FxmlLoader.getScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getDisplayScaling()));

        final Button buttonSkipFile = new Button(skipText.getText(), skipIcon);
        buttonSkipFile.setPrefWidth(labelWidth);
        buttonSkipFile.setMinWidth(labelWidth);
        buttonSkipFile.getStyleClass().add("white-button");
        // Skip hides the dialog and resolves with SKIP on a new thread, the same way as retry.
        buttonSkipFile.setOnMouseClicked(event -> {
            dialog.hide();
            new Thread(() -> failedTaskHandler.resolve(ConflictAction.SKIP)).start();
        });

        hbox.getChildren().add(buttonSkipFile);

        // Cancel notifies the handler on a new thread after hiding, so the failed task's owner is
        // not left waiting.
        dialog.getCancelButton().setOnAction(event -> {
            dialog.hide();
            new Thread(failedTaskHandler::cancel).start();
        });

        // Attachment goes through runOnUiThread while show() runs directly on the current thread.
        AppInfo.runOnUiThread(() -> blurAreaAnchestor.getChildren().add(dialog));

        dialog.show();
    }

    /**
     * shows a dialog that lets the user to decide whether to encrypt or not an upload to an unencrypted folder/location.
     *
     * @param view
     *            the pane to which the built dialog is added.
     * @param dialogHost
     *            the top-level pane in which the dialog is shown.
     * @param uris
     *            the files/folders to upload.
     * @param location
     *            the target location.
     * @param controller
     *            instance of the active controller.
     */
    public static void showEncryptFilesDialog(final Pane view, final Pane dialogHost, final ArrayList<File> uris, final MobileLocationItem location, final AbstractBrowserController controller) {
        final Text encryptText = new Text(Localization.getString("LAB_EncryptFiles"));
        final Text skipText = new Text(Localization.getString("LAB_DoNotEncryptAll"));

        final Group textLabels = new Group();
        textLabels.getChildren().addAll(encryptText, skipText);
        double labelWidth = 0d;

        for (final Node child : textLabels.getChildren()) {
            if (child.getLayoutBounds().getWidth() >= labelWidth) {
                labelWidth = child.getLayoutBounds().getWidth();
            }
        }

        // Padding and width follow the same two-button rule as the retry dialog: widest label plus
        // two scaled gaps per button.
        labelWidth = labelWidth + (15 * FxmlLoader.getScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getDisplayScaling()) * 2);

        final double newMaxWidth = (labelWidth * 2) + (15 * FxmlLoader.getScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getDisplayScaling()) * 3 + 2);

        final CustomDialog dialog = new CustomDialog(dialogHost, Localization.getString("LAB_EncryptFiles"));

        final TextFlow textFlow = new TextFlow();
        final Label infoLabel = new Label(Localization.getString("MSG_TryingCreateUnencryptedFilesFoldersWantToEncrypt"));
        // The info label is two gaps narrower than the dialog and wraps, so the dialog width stays
        // tied to the buttons.
        infoLabel.setMaxWidth(newMaxWidth - (15 * FxmlLoader.getScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getDisplayScaling()) * 2));
        textFlow.getChildren().add(infoLabel);
        infoLabel.setWrapText(true);

        dialog.addContent(textFlow);
        dialog.setNewMaxWidth(newMaxWidth);
        // OK is hidden; the choice is made with the encrypt and do-not-encrypt buttons, while
        // cancel only hides the dialog without uploading.
        dialog.hideOkButton(true);

        final ImageView encryptIcon = new ImageView(FxmlLoader.loadImage("drawable-hdpi/appbar.lock.png"));
        encryptIcon.setFitHeight(10 * FxmlLoader.getScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getDisplayScaling()));
        encryptIcon.setFitWidth(10 * FxmlLoader.getScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getDisplayScaling()));

        final Button buttonEncrypt = new Button(encryptText.getText(), encryptIcon);
        buttonEncrypt.setPrefWidth(labelWidth);
        buttonEncrypt.setMinWidth(labelWidth);
        buttonEncrypt.getStyleClass().add("green-button");

        final ImageView skipIcon = new ImageView(FxmlLoader.loadImage("drawable-hdpi/appbar.unlock.keyhole.png"));
        skipIcon.setFitWidth(13.5 * FxmlLoader.getScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getDisplayScaling()));
        skipIcon.setFitHeight(10 * FxmlLoader.getScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getDisplayScaling()));

        final Button buttonSkip = new Button(skipText.getText(), skipIcon);
        buttonSkip.setPrefWidth(labelWidth);
        buttonSkip.setMinWidth(labelWidth);
        buttonSkip.getStyleClass().add("white-button");

        final HBox hbox = new HBox(buttonEncrypt, buttonSkip);
        hbox.setAlignment(Pos.CENTER);
        hbox.setSpacing(15 * FxmlLoader.getScaleFactor(ZenrodorApp.APPLICATION_SETTINGS().getDisplayScaling()));

        dialog.addContent(hbox);

        dialog.getCancelButton().setOnAction(event -> dialog.hide());

        // Both buttons pass the same files and target location to the controller and differ only
        // in the encrypt flag, true here and false for skip. The upload is started directly on the
        // UI thread.
        buttonEncrypt.setOnMouseClicked(event -> {
            controller.upload(location, uris, true);
            dialog.hide();
        });
        buttonSkip.setOnMouseClicked(event -> {
            controller.upload(location, uris, false);
            dialog.hide();
        });

        // Unlike the conflict and retry dialogs, both attaching and showing happen inside the
        // runOnUiThread call, so the method can be called from a background thread.
        AppInfo.runOnUiThread(() -> {
            view.getChildren().add(dialog);
            dialog.show();
        });
    }
}
