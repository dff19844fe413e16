/*
 * The last step of a purchase: it opens the purchase link and sends the user on when done or
 * cancelled. The newAccount flag picks the next view of the MainViewController parent in both
 * cases.
 */
package com.zenrodor.java.ui.controller.account;

import com.zenrodor.java.ui.util.platform.UiResources;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

public class FinishPurchaseController extends AnchorPane {
    @FXML
    TextField showLinkField;

    private MainViewController parent;
    private String url;
    private boolean newAccount;

    public FinishPurchaseController(MainViewController parent, String url, boolean newAccount) {
        UiResources.loadFxml("/views/account/finishPurchase.fxml", this);

        this.parent = parent;
        this.url = url;
        this.newAccount = newAccount;
    }

    //open the website
    public void onBrowserNotShowUp() {
        parent.getZenrodorApp().linkPressed(url);
        showLinkField.setText(url);
        showLinkField.setVisible(true);
    }

    public void onPurchaseDoneClicked() {
        // A new account goes on to the congratulations view. Otherwise showSignIn gets all nulls,
        // so it prefills the email it has stored.
        if (newAccount) {
            parent.showCongratulations();
        } else {
            parent.showSignIn(null, null, null);
        }
    }

    public void onPurchaseCancelClicked() {
        // Passing null makes the parent reuse what it stored: the account details for the license
        // choice, or the purchase links for the upgrade view.
        if (newAccount) {
            parent.showLicenseChoice(null);
        } else {
            parent.showUpgradeDialog(null);
        }
    }
}
