package com.zenrodor.java.ui.util.platform;

import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;
import com.zenrodor.java.mobilelocation.ApplyAllConflictHandler;
import com.zenrodor.java.mobilelocation.ConflictHandler;
import com.zenrodor.java.mobilelocation.ConflictResolution;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.network.NetworkManager;
import com.zenrodor.java.network.ProxyConfig;
import com.zenrodor.java.support.Platform2;
import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.ui.AppContext;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.browser.item.BrowserItem;
import com.zenrodor.java.ui.controller.browser.AbstractFileBrowser;
import com.zenrodor.java.ui.controller.dialog.CustomDialog;
import com.zenrodor.java.ui.controller.dialog.Dialog;
import com.zenrodor.java.ui.grouping.operation.TransferItem;
import com.zenrodor.java.ui.controller.popup.ErrorPopup;
import com.zenrodor.java.ui.util.ui.AdvancedPasswordField;
import com.zenrodor.java.ui.util.ui.LanguageChoice;
import com.zenrodor.java.ui.util.ui.Multilanguage;
import com.zenrodor.java.ui.util.dialogs.DialogFactory;
import com.zenrodor.java.ui.util.enums.ButtonType;
import com.zenrodor.java.ui.util.enums.DialogButton;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;

/**
 * The dialogs of 002's screens. It is 001's DialogFactory under the names those screens call:
 * the referral and web (in-app news) dialogs are DialogFactory's; the delete and new-folder
 * dialogs are built from 002's own dialog controls, which the browser adds and answers itself;
 * the conflict, retry and upload-encryption dialogs are DialogFactory's for 002's tasks.
 */
public class DialogUtil extends DialogFactory {

    /**
     * Shows the referral link of the user with a button that copies it.
     */
    public static void showReferralDialog(Pane blurAreaAnchestor, Pane dialogHost, String referralCode) {
        showReferDialog(blurAreaAnchestor, dialogHost, referralCode);
    }

    /**
     * Shows the in-app news page of the given URL; its links open in the system browser.
     */
    public static void showInAppNews(AppContext app, Pane blurAreaAnchestor, Pane dialogHost, String url) {
        showWebDialog(ZenrodorApp.getInstance(), blurAreaAnchestor, dialogHost, url);
    }

    /**
     * Asks whether the given items shall be deleted; the caller adds the dialog and handles its
     * OK button.
     */
    public static CustomDialog createDeleteDialog(Pane blurAreaAnchestor, List<BrowserItem> items) {
        CustomDialog dialog = new CustomDialog(blurAreaAnchestor, StringUtils.getString("LAB_Delete"));

        Text label;
        if (items == null || items.isEmpty() || items.size() > 1) {
            label = new Text(StringUtils.getString("MSG_AreYouSureDeleteItems"));
        } else if (items.get(0).isDirectory()) {
            label = new Text(StringUtils.getString("MSG_AreYouSureDeleteFolderX", items.get(0).getName()));
        } else {
            label = new Text(StringUtils.getString("MSG_AreYouSureDeleteFileX", items.get(0).getName()));
        }

        dialog.addContent(label);
        dialog.show();
        return dialog;
    }

    /**
     * Asks for the name of a new folder in the browser's current folder and whether it is
     * encrypted; OK creates it through the browser.
     */
    public static Dialog createNewFolderDialog(Pane blurAreaAnchestor, Pane dialogHost, AbstractFileBrowser browser) {
        TextField name = new TextField(StringUtils.getString("LAB_NewFolder"));
        CheckBox encrypted = new CheckBox(StringUtils.getString("LAB_CreateEncryptedFolder"));
        encrypted.setSelected(true);

        List<Node> content = new ArrayList<>();
        content.add(name);
        content.add(encrypted);

        Dialog dialog = new Dialog(StringUtils.getString("LAB_CreateNewFolder"), StringUtils.getString("LAB_Name"),
                ButtonType.OK_CANCEL, null, content);
        dialog.pressedButtonProperty().addListener((observable, oldValue, newValue) -> {
            // OK is the left button of an OK/Cancel dialog
            if (newValue == DialogButton.LEFT && !StringUtils.isNullOrBlank(name.getText())) {
                browser.createNewFolder(name.getText().trim(), encrypted.isSelected());
            }
            dialogHost.getChildren().remove(dialog);
        });
        return dialog;
    }

    /**
     * Asks what to do with an item whose name already exists in the target folder; the answer
     * (and whether it applies to all further conflicts) goes to the task's handler.
     */
    public static void showItemAlreadyExistsDialog(Pane view, Pane dialogHost, MobileLocationItem item, boolean applyAllAction,
            ApplyAllConflictHandler handler, EnumSet<ConflictResolution> allowedActions) {
        CustomDialog dialog = new CustomDialog(dialogHost, StringUtils.getString("LAB_ReplaceFile"));
        Label caption = new Label(StringUtils.getString("MSG_FilenameExists") + " \"" + item.getDisplayName() + "\"");
        caption.setWrapText(true);
        dialog.addContent(caption);
        dialog.hideOkButton(true);

        CheckBox applyAll = new CheckBox(StringUtils.getString("LAB_ApplyToAll"));
        HBox buttons = new HBox(15 * ZenrodorApp.getRem());
        buttons.setAlignment(Pos.CENTER);
        String[][] choices = {{"MERGE", "LAB_Merge"}, {"RENAME", "LAB_Rename"}, {"OVERWRITE", "LAB_ReplaceFile"}, {"SKIP", "LAB_SkipFile"}};
        for (String[] choice : choices) {
            ConflictResolution resolution = ConflictResolution.valueOf(choice[0]);
            if (allowedActions.contains(resolution)) {
                Button button = new Button(StringUtils.getString(choice[1]));
                button.getStyleClass().add(resolution == ConflictResolution.SKIP ? "white-button" : "green-button");
                button.setOnMouseClicked(event -> {
                    new Thread(() -> handler.handle(resolution, applyAll.isSelected())).start();
                    dialog.hide();
                });
                buttons.getChildren().add(button);
            }
        }
        dialog.addContent(buttons);
        if (applyAllAction) {
            dialog.addContent(applyAll);
        }
        dialog.getCancelButton().setOnAction(event -> {
            new Thread(handler::cancel).start();
            dialog.hide();
        });

        Platform2.runAsync(() -> {
            view.getChildren().add(dialog);
            dialog.show();
        });
    }

    /**
     * Tells that a task failed and lets the user retry it or skip its item.
     */
    public static void showOperationFailedDialog(Pane blurAreaAnchestor, Pane dialogHost, AbstractMobileLocationTask failedTask, ConflictHandler handler) {
        CustomDialog dialog = new CustomDialog(dialogHost, StringUtils.getString("LAB_Retry"));
        Label caption = new Label(failedMessage(failedTask));
        caption.setWrapText(true);
        dialog.addContent(caption);
        dialog.hideOkButton(true);

        Button retry = new Button(StringUtils.getString("LAB_Retry"));
        retry.getStyleClass().add("green-button");
        retry.setOnMouseClicked(event -> {
            dialog.hide();
            new Thread(() -> handler.handle(ConflictResolution.RETRY)).start();
        });
        Button skip = new Button(StringUtils.getString("LAB_SkipFile"));
        skip.getStyleClass().add("white-button");
        skip.setOnMouseClicked(event -> {
            dialog.hide();
            new Thread(() -> handler.handle(ConflictResolution.SKIP)).start();
        });
        HBox buttons = new HBox(15 * ZenrodorApp.getRem(), retry, skip);
        buttons.setAlignment(Pos.CENTER);
        dialog.addContent(buttons);
        dialog.getCancelButton().setOnAction(event -> {
            dialog.hide();
            new Thread(handler::cancel).start();
        });

        Platform2.runAsync(() -> {
            blurAreaAnchestor.getChildren().add(dialog);
            dialog.show();
        });
    }

    // the message of a failed task: its operation (as the activity list names it) and its item
    private static String failedMessage(AbstractMobileLocationTask task) {
        try {
            TransferItem transfer = new TransferItem(task);
            switch (transfer.getOperation()) {
                case UPLOAD:
                    return StringUtils.getString("MSG_FailedToUploadXRetry", transfer.getName());
                case DOWNLOAD:
                case DOWNLOADTO:
                    return StringUtils.getString("MSG_FailedToDownloadXRetry", transfer.getName());
                case COPY:
                    return StringUtils.getString("MSG_FailedToCopyXRetry", transfer.getName());
                case MOVE:
                    return StringUtils.getString("MSG_FailedToMoveXRetry", transfer.getName());
                case ENCRYPT:
                    return StringUtils.getString("MSG_FailedToEncryptXRetry", transfer.getName());
                case DECRYPT:
                    return StringUtils.getString("MSG_FailedToDecryptXRetry", transfer.getName());
                case DELETE:
                    return StringUtils.getString("MSG_FailedToDeleteXRetry", transfer.getName());
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.getUi().error("dialog-util failed-message", e);
        }
        return StringUtils.getString("LAB_Retry");
    }

    /**
     * Asks whether files uploaded into an unencrypted folder shall be encrypted; either answer
     * starts the upload through the browser.
     */
    public static void showUploadEncryptionDialog(Pane view, Pane dialogHost, ArrayList<File> files, MobileLocationItem target,
            AbstractFileBrowser browser) {
        CustomDialog dialog = new CustomDialog(dialogHost, StringUtils.getString("LAB_EncryptFiles"));
        Label info = new Label(StringUtils.getString("MSG_TryingCreateUnencryptedFilesFoldersWantToEncrypt"));
        info.setWrapText(true);
        dialog.addContent(info);
        dialog.hideOkButton(true);

        Button encrypt = new Button(StringUtils.getString("LAB_EncryptFiles"));
        encrypt.getStyleClass().add("green-button");
        encrypt.setOnMouseClicked(event -> {
            browser.upload(files, target, true);
            dialog.hide();
        });
        Button plain = new Button(StringUtils.getString("LAB_DoNotEncryptAll"));
        plain.getStyleClass().add("white-button");
        plain.setOnMouseClicked(event -> {
            browser.upload(files, target, false);
            dialog.hide();
        });
        HBox buttons = new HBox(15 * ZenrodorApp.getRem(), encrypt, plain);
        buttons.setAlignment(Pos.CENTER);
        dialog.addContent(buttons);
        dialog.getCancelButton().setOnAction(event -> dialog.hide());

        Platform2.runAsync(() -> {
            view.getChildren().add(dialog);
            dialog.show();
        });
    }

    /**
     * The settings that can be changed before signing in: the language (stored in the
     * application settings) and the proxy (through the proxy dialog, which runs onSaved once it
     * stored them; may be null). The caller adds the overlay.
     */
    public static CustomDialog createSettingsOverlay(Pane blurAreaAnchestor, Pane dialogHost, AppContext app, Runnable onSaved) {
        CustomDialog dialog = new CustomDialog(blurAreaAnchestor, StringUtils.getString("LAB_Settings"));
        LanguageChoice languageChoice = new LanguageChoice();
        languageChoice.setMaxWidth(Double.MAX_VALUE);
        languageChoice.changed.addListener((observable, oldValue, newValue) ->
                app.APPLICATION_SETTINGS().setLanguage(Multilanguage.instance().getCurrentLocale().toLanguageTag()));
        Button proxy = new Button(StringUtils.getString("LAB_EditProxySettings"));
        proxy.setMaxWidth(Double.MAX_VALUE);
        proxy.setOnAction(event -> dialogHost.getChildren().add(createProxyDialog(blurAreaAnchestor, dialogHost, app, onSaved)));

        dialog.addContent(new Label(StringUtils.getString("LAB_Language")));
        dialog.addContent(languageChoice);
        dialog.addContent(proxy);
        dialog.hideOkButton(true);
        dialog.getCancelButton().setOnAction(event -> dialog.hide());
        dialog.show();
        return dialog;
    }

    /**
     * Builds the proxy dialog: a PAC file, an http or https proxy (with optional credentials) or
     * no proxy. OK stores the choice in the application settings and applies it to the network
     * manager, then runs onSaved (may be null). The caller adds the dialog to its host.
     */
    public static CustomDialog createProxyDialog(Pane blurAreaAnchestor, Pane dialogHost, AppContext app, Runnable onSaved) {
        CustomDialog dialog = new CustomDialog(blurAreaAnchestor, StringUtils.getString("LAB_EditProxySettings"));

        ToggleGroup group = new ToggleGroup();
        RadioButton pac = new RadioButton(StringUtils.getString("LAB_PAC"));
        RadioButton http = new RadioButton(StringUtils.getString("LAB_HTTP"));
        RadioButton https = new RadioButton(StringUtils.getString("LAB_HTTPS"));
        RadioButton none = new RadioButton(StringUtils.getString("LAB_NoProxy"));
        for (RadioButton button : new RadioButton[]{pac, http, https, none}) {
            button.setToggleGroup(group);
        }
        TextField pacUrl = new TextField();
        pacUrl.setPromptText(StringUtils.getString("LAB_URL"));
        TextField host = new TextField();
        host.setPromptText(StringUtils.getString("LAB_Host"));
        TextField port = new TextField();
        port.setPromptText(StringUtils.getString("LAB_Port"));
        CheckBox login = new CheckBox(StringUtils.getString("DESC_ProxyRequiresLoginCredentials"));
        TextField username = new TextField();
        username.setPromptText(StringUtils.getString("LAB_Username"));
        AdvancedPasswordField password = new AdvancedPasswordField();
        password.setPromptText(StringUtils.getString("LAB_Password"));
        username.disableProperty().bind(login.selectedProperty().not());
        password.disableProperty().bind(login.selectedProperty().not());

        dialog.addContent(new HBox(20, pac, http, https, none));
        dialog.addContent(pacUrl);
        dialog.addContent(new HBox(new Label(StringUtils.getString("LAB_WebProxyServer")), host, new Label("   :   "), port));
        dialog.addContent(login);
        dialog.addContent(username);
        dialog.addContent(password);
        group.selectedToggleProperty().addListener((value, oldToggle, newToggle) -> {
            pacUrl.setDisable(newToggle != pac);
            host.setDisable(newToggle != http && newToggle != https);
            port.setDisable(newToggle != http && newToggle != https);
            login.setDisable(newToggle != http && newToggle != https);
        });

        // show the stored settings
        ProxyConfig stored = app.APPLICATION_SETTINGS().getProxySettings();
        group.selectToggle(none);
        if (stored != null && stored.getPacUrl() != null) {
            pacUrl.setText(stored.getPacUrl().toString());
            group.selectToggle(pac);
        } else if (stored != null && stored.getProxyHost() != null) {
            host.setText(stored.getProxyHost());
            port.setText(Integer.toString(stored.getProxyPort()));
            login.setSelected(stored.getUsername() != null);
            username.setText(stored.getUsername());
            password.setText(stored.getPassword());
            group.selectToggle(http);
        } else if (stored != null && stored.getSecureProxyHost() != null) {
            host.setText(stored.getSecureProxyHost());
            port.setText(Integer.toString(stored.getSecureProxyPort()));
            login.setSelected(stored.getSecureUsername() != null);
            username.setText(stored.getSecureUsername());
            password.setText(stored.getSecurePassword());
            group.selectToggle(https);
        }

        dialog.getCancelButton().setOnAction(event -> dialog.hide());
        dialog.getOkButton().setOnAction(event -> {
            ProxyConfig config = null;
            try {
                if (group.getSelectedToggle() == pac) {
                    config = new ProxyConfig().setPacUrl(new URL(pacUrl.getText().trim()));
                } else if (group.getSelectedToggle() == http) {
                    config = new ProxyConfig().setProxyHost(host.getText().trim()).setProxyPort(Integer.parseInt(port.getText().trim()));
                    if (login.isSelected()) {
                        config.setUsername(username.getText()).setPassword(password.getText());
                    }
                } else if (group.getSelectedToggle() == https) {
                    config = new ProxyConfig().setSecureProxyHost(host.getText().trim()).setSecureProxyPort(Integer.parseInt(port.getText().trim()));
                    if (login.isSelected()) {
                        config.setSecureUsername(username.getText()).setSecurePassword(password.getText());
                    }
                }
            } catch (MalformedURLException e) {
                new ErrorPopup(StringUtils.getString("LAB_Error"), StringUtils.getString("MSG_URLNotValid"), dialogHost);
                return;
            } catch (NumberFormatException e) {
                new ErrorPopup(StringUtils.getString("LAB_Error"), StringUtils.getString("MSG_PortHasToBeComposedOfNumbers"), dialogHost);
                return;
            }
            app.APPLICATION_SETTINGS().setProxySettings(config);
            if (config != null) {
                NetworkManager.getInstance().setProxy(config);
            } else {
                NetworkManager.getInstance().resetProxy();
            }
            if (onSaved != null) {
                onSaved.run();
            }
            dialog.hide();
        });

        dialog.show();
        return dialog;
    }
}
