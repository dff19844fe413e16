/*
 * The dialogs of 002's settings page: proxy settings (kept in the application settings and set on
 * the network manager), the licence choice of a local account (upgrade on the web page or import
 * a licence key, which the account's key store verifies) and the master-key password. They are
 * the 002 forms of 001's DialogFactory.showProxyDialog/showLicenseDialog/showPasswordDialog.
 */
package com.zenrodor.java.ui.util.helper;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.support.Platform2;
import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.ui.AppContext;
import com.zenrodor.java.ui.controller.dialog.CustomDialog;
import com.zenrodor.java.ui.controller.overview.overviewContent.SettingsController;
import com.zenrodor.java.ui.controller.popup.ErrorPopup;
import com.zenrodor.java.ui.util.platform.DialogUtil;
import com.zenrodor.java.ui.util.ui.AdvancedPasswordField;

import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;

public class DialogHelper {

    /**
     * Builds the proxy dialog (see DialogUtil.createProxyDialog); the settings page shows the
     * new proxy state once it is saved. The caller adds the dialog to its host.
     */
    public static CustomDialog createProxyDialog(Pane blurAreaAnchestor, Pane dialogHost, AppContext app, SettingsController controller) {
        return DialogUtil.createProxyDialog(blurAreaAnchestor, dialogHost, app, controller::setUserInfo);
    }

    /**
     * Lets a local account upgrade on the web page or import a licence key; the key store verifies
     * the key's signature before it takes it, and a refused key is reported.
     */
    public static void showLicenseDialog(Pane blurAreaAnchestor, Pane dialogHost, AppContext app, SettingsController controller) {
        CustomDialog dialog = new CustomDialog(blurAreaAnchestor, StringUtils.getString("LAB_UpgradeOrImportLicense"));
        Button upgrade = new Button(StringUtils.getString("LAB_UpgradeLicense"));
        upgrade.getStyleClass().add("green-button");
        upgrade.setOnAction(event -> {
            dialog.hide();
            controller.upgradeLinkPressed();
        });
        Button importLicense = new Button(StringUtils.getString("LAB_ImportLicense"));
        importLicense.getStyleClass().add("green-button");
        importLicense.setOnAction(event -> {
            dialog.hide();
            showLicenseKeyDialog(blurAreaAnchestor, dialogHost, app, controller);
        });
        dialog.addContent(new Text(StringUtils.getString("MSG_UpgradeOrImportLicense")));
        dialog.addContent(new HBox(15, upgrade, importLicense));
        dialog.hideOkButton(true);
        dialog.getCancelButton().setOnAction(event -> dialog.hide());
        dialogHost.getChildren().add(dialog);
        dialog.show();
    }

    static void showLicenseKeyDialog(Pane blurAreaAnchestor, Pane dialogHost, AppContext app, SettingsController controller) {
        CustomDialog dialog = new CustomDialog(blurAreaAnchestor, StringUtils.getString("LAB_EnterLicenseKey"));
        TextArea key = new TextArea();
        key.setPromptText(StringUtils.getString("prompt_text_license_key_placeholder"));
        key.setWrapText(true);
        dialog.addContent(new Text(StringUtils.getString("DESC_TypeLicenseKeyIntoThisTextbox_COLON")));
        dialog.addContent(key);
        dialog.getCancelButton().setOnAction(event -> dialog.hide());
        dialog.getOkButton().setOnAction(event -> {
            dialog.hide();
            String rawLicense = key.getText().trim();
            new Thread(() -> {
                try {
                    app.SDK().importLicense(rawLicense, new CancellationToken());
                    Platform2.runAsync(controller::setUserInfo);
                } catch (Exception e) {
                    Logger.getUi().error("dialog-helper import-license", e);
                    Platform2.runAsync(() -> new ErrorPopup(StringUtils.getString("LAB_Error"), StringUtils.getString("MSG_LicenseNotVerified"), dialogHost));
                }
            }).start();
        });
        dialogHost.getChildren().add(dialog);
        dialog.show();
    }

    /**
     * Asks for the password that unlocks the organization's master key; a wrong password is
     * reported and leaves the key locked.
     */
    public static void showMasterKeyDialog(Pane blurAreaAnchestor, Pane dialogHost, AppContext app, SettingsController controller) {
        CustomDialog dialog = new CustomDialog(blurAreaAnchestor, StringUtils.getString("LAB_EnterPassword"));
        AdvancedPasswordField password = new AdvancedPasswordField();
        dialog.addContent(new Text(StringUtils.getString("DESC_EnterYourMasterKeyPassword")));
        dialog.addContent(password);
        dialog.setOkButtonDisabled(true);
        password.textProperty().addListener((value, oldValue, newValue) -> dialog.setOkButtonDisabled(newValue.trim().isEmpty()));
        dialog.getCancelButton().setOnAction(event -> dialog.hide());
        dialog.getOkButton().setOnAction(event -> {
            dialog.hide();
            String secret = password.getText();
            new Thread(() -> {
                try {
                    app.SDK().unlockMasterKey(secret, new CancellationToken());
                    Platform2.runAsync(controller::setUserInfo);
                } catch (Exception e) {
                    Logger.getUi().error("dialog-helper unlock-master-key", e);
                    Platform2.runAsync(() -> new ErrorPopup(StringUtils.getString("LAB_Error"), StringUtils.getString("MSG_WrongPassword"), dialogHost));
                }
            }).start();
        });
        dialogHost.getChildren().add(dialog);
        dialog.show();
    }
}
