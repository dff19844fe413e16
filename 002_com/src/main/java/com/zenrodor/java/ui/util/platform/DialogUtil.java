package com.zenrodor.java.ui.util.platform;

import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.ui.AppContext;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.browser.item.BrowserItem;
import com.zenrodor.java.ui.controller.browser.AbstractFileBrowser;
import com.zenrodor.java.ui.controller.dialog.CustomDialog;
import com.zenrodor.java.ui.controller.dialog.Dialog;
import com.zenrodor.java.ui.util.dialogs.DialogFactory;
import com.zenrodor.java.ui.util.enums.ButtonType;
import com.zenrodor.java.ui.util.enums.DialogButton;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;

/**
 * The dialogs of 002's screens. It is 001's DialogFactory under the names those screens call:
 * the referral and web (in-app news) dialogs are DialogFactory's; the delete and new-folder
 * dialogs are built from 002's own dialog controls, which the browser adds and answers itself.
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
}
