/*
 * Builds the upgrade offer view from a PurchaseLinks object: localized texts with the device limit
 * and license values, and two buttons that open the personal or business purchase URL. A discount
 * section is removed when the links report no license. The title and device text rewrap to follow
 * the content box's width.
 */
package com.zenrodor.java.ui.controller.account;

import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.grouping.PurchaseLinks;
import com.zenrodor.java.ui.util.platform.UiResources;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class UpgradeAccount extends AnchorPane {

    @FXML
    VBox contentVBox;

    @FXML
    Text title;

    @FXML
    Text devicesText;

    @FXML
    Label saveXPercentLabel;

    @FXML
    Label discountCodeLabel;

    @FXML
    Label personalLabel;

    @FXML
    Label businessLabel;

    @FXML
    Separator discountSeparator;

    @FXML
    VBox discountBox;

    @FXML
    Button personalButton;

    @FXML
    Button businessButton;

    private String fxmlpath = "/views/account/upgradeAccount.fxml";

    private PurchaseLinks viewModel;

    public UpgradeAccount(PurchaseLinks purchaseLinks) {
        UiResources.loadFxml(fxmlpath, this);

        this.viewModel = purchaseLinks;

        // Only unlicensed links hide the discount. The label texts below are still set, because
        // the labels themselves are not removed.
        if (!purchaseLinks.isLicensed()) {
            hideDiscount();
        }

        //set texts from resource bundle and replace {}
        devicesText.setText(StringUtils.getString("TEXT_WithBCFreeCannotUseMoreThanXDevices", purchaseLinks.getDevicesMax()));
        // The license level replaces the literal "{0}" in the text instead of being passed as a
        // format argument. For example, level 20 puts "20" in place of "{0}".
        saveXPercentLabel.setText(StringUtils.getString("LAB_SaveXPercentNow").replace("{0}", Integer.toString(purchaseLinks.getLicenseLevel())));
        discountCodeLabel.setText(StringUtils.getString("LAB_CodeColonX", purchaseLinks.getLicenseCodeUpper()));

        // Every space becomes a line break, so each word of these labels and buttons sits on its
        // own line.
        personalLabel.setText(StringUtils.getString("LAB_UnlimitedPersonal").replace(" ", "\n"));
        businessLabel.setText(StringUtils.getString("LAB_UnlimitedBusiness").replace(" ", "\n"));

        personalButton.setText(StringUtils.getString("LAB_UpgradeAccount").replace(" ", "\n"));
        businessButton.setText(StringUtils.getString("LAB_UpgradeAccount").replace(" ", "\n"));

        // 250 is the starting wrap width, used until the content box reports its first width
        // change.
        title.setWrappingWidth(250.0);
        devicesText.setWrappingWidth(250.0);

        ChangeListener<Number> listener = new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // The cast holds because a region's width property carries Double values.
                title.setWrappingWidth((Double)newValue);
                devicesText.setWrappingWidth((Double)newValue);
            }
        };

        contentVBox.widthProperty().addListener(listener);
    }

    /**
     * The separator and the discount box are removed from their parents, which must be VBoxes for
     * these casts to succeed.
     */
    public void hideDiscount() {
        ((VBox)discountSeparator.getParent()).getChildren().remove(discountSeparator);
        ((VBox)discountBox.getParent()).getChildren().remove(discountBox);
    }

    public void upgradePersonal() {
        // Opens the personal purchase URL through the app singleton, not through an injected
        // parent.
        ZenrodorApp.getInstance().linkPressed(this.viewModel.getPersonalUrl());
    }

    public void upgradeBusiness() {
        ZenrodorApp.getInstance().linkPressed(this.viewModel.getBusinessUrl());
    }

    public void finish() {
        // What finishing means is left to the PurchaseLinks object.
        this.viewModel.finish();
    }
}
