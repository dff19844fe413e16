/*
 * Hosts the account flow of a split screen: a scaled bridge image on the left and a scroll pane on
 * the right, whose content each show method replaces with a newly built child view. Children
 * receive this controller and call its show methods to move between sign-in, sign-up, license
 * choice, key-file setup, purchase and upgrade views. Three fields carry state across those
 * switches: the last email, the new-account details and the purchase links. initialize also starts
 * a background update check that slides a popup in when a new version is reported. init must
 * supply the AppContext before any view that needs it is shown.
 */
package com.zenrodor.java.ui.controller.account;

import com.zenrodor.java.error.AsyncResult;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.support.Platform2;
import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.ui.AppContext;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.controller.account.zenrodorAccount.CongratulationsController;
import com.zenrodor.java.ui.controller.account.zenrodorAccount.LicenseChoiceController;
import com.zenrodor.java.ui.controller.account.zenrodorAccount.SignInController;
import com.zenrodor.java.ui.controller.account.zenrodorAccount.SignInSpinner;
import com.zenrodor.java.ui.controller.account.zenrodorAccount.SignUpController;
import com.zenrodor.java.ui.controller.account.zenrodorAccount.Tour;
import com.zenrodor.java.ui.controller.account.localAccount.AccountTypeOverview;
import com.zenrodor.java.ui.controller.account.localAccount.KeyFileDialog;
import com.zenrodor.java.ui.controller.account.localAccount.SetKeyFilePasswordController;
import com.zenrodor.java.ui.controller.popup.ErrorPopup;
import com.zenrodor.java.ui.controller.popup.SuccessPopup;
import com.zenrodor.java.ui.grouping.PurchaseLinks;
import com.zenrodor.java.ui.util.platform.DialogUtil;
import com.zenrodor.java.ui.util.platform.UiResources;
import com.zenrodor.java.ui.util.update.UpdateInfo;
import com.zenrodor.java.ui.util.update.UpdateUtils;
import com.zenrodor.java.ui.util.ui.ImageViewPane;
import com.zenrodor.java.ui.util.ui.UpdatePopup;
import com.zenrodor.java.usermanagement.Account;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.TranslateTransition;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.util.Duration;

public class MainViewController extends AnchorPane implements Initializable{
    @FXML
    ColumnConstraints contentPanelWidth;

    @FXML
    AnchorPane wrapperPane;

    @FXML
    GridPane mainPane;

    @FXML
    ScrollPane contentPanel;

    @FXML
    AnchorPane settingsPane;

    //the mainApplication controller, will be needed for handling external links
    private AppContext zenrodorApp;
    /**
     * The tour added by showTour. removeTour removes only this instance, so a second showTour
     * leaves the earlier one unreachable.
     */
    private Tour tour;

    /**
     * Set by showLicenseChoice. showSignIn also reads it to prefill the email.
     */
    private Account newAccountDetails;
    /**
     * Purchase links kept by showUpgradeDialog, so that a null call can rebuild the same upgrade
     * view.
     */
    private PurchaseLinks upgradeViewModel;

    //email is stored here for usage to fill out the email field for the signIn form
    private String email;

    /**
     * Needed by showLoginSpinner, showSettings, showCongratulations and showUpdate, and by
     * children through getZenrodorApp.
     */
    public void init(AppContext zenrodorApp){
        this.zenrodorApp = zenrodorApp;

    }

    /**
     * Runs once the FXML fields are injected. It lays out the image column, makes the content
     * column's minimum width follow the window and starts the update check.
     */
    public void initialize(URL location, ResourceBundle resources) {
        contentPanel.setHbarPolicy(ScrollBarPolicy.NEVER);

        //create the pane which contains the image
        ImageViewPane imageView = new ImageViewPane(new ImageView(UiResources.loadImage("bridge.png")));

        //add image into the bigger pane (3/4) of the left side
        mainPane.add(imageView, 0, 0);

        //the minimum content width grows with the UI scale
        double contentMinWidth = 300;
        // The thresholds are checked from the largest down, so the highest matching one wins. For
        // example, a rem of 2.2 fails 2.5, matches 2.0 and gives 400, while anything under 1.5
        // keeps 300.
        if (ZenrodorApp.getRem() >= 2.5) {
            contentMinWidth = 450;
        } else if (ZenrodorApp.getRem() >= 2.0) {
            contentMinWidth = 400;
        } else if (ZenrodorApp.getRem() >= 1.5) {
            contentMinWidth = 350;
        }

        // Copied into a final local because the lambda below can only capture effectively final
        // variables.
        final double finalContentMinWidth = contentMinWidth;

        // The content column takes a quarter of the wrapper's width, but never less than the
        // scaled minimum. With a minimum of 300, a 1600 px wrapper gives 400, while a 1000 px
        // wrapper gives 250, which is raised to 300.
        wrapperPane.widthProperty().addListener((observable, oldValue, newValue) -> {
            if(wrapperPane.getWidth() * .25 >= finalContentMinWidth) {
                contentPanelWidth.setMinWidth(wrapperPane.getWidth() * .25);
            } else {
                contentPanelWidth.setMinWidth(finalContentMinWidth);
            }
        });

        // The task is assigned inside the expression so that the success handler can read its
        // value through the same variable.
        Task<AsyncResult<UpdateInfo>> updateCheckTask;
        (updateCheckTask = new Task<AsyncResult<UpdateInfo>>() {
            @Override
            public AsyncResult<UpdateInfo> call() {
                return AsyncResult.fromResult(UpdateUtils.checkForUpdate());
            }
        }).setOnSucceeded(event -> Platform2.runAsync(() -> {
            AsyncResult<UpdateInfo> result;
            UpdateInfo updateInfo;
            // The popup is shown only when the AsyncResult reports completion. Any other outcome
            // is dropped with no message.
            if((result = updateCheckTask.getValue()).isCompleted()){
                updateInfo = result.getResult();
                showUpdate(updateInfo);
            }
        }));

        // A plain thread keeps the check off the JavaFX application thread. A Task delivers
        // setOnSucceeded back on that thread.
        new Thread(updateCheckTask).start();
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public AppContext getZenrodorApp(){
        return zenrodorApp;
    }

    public ColumnConstraints getContentPanelWidth() {
        return contentPanelWidth;
    }

    /**
     * Email resolution: an explicit email is used and remembered. When both email and
     * tokenPassword are null, it falls back first to the new-account email and then to the stored
     * one. An email of null with a token keeps null. A fresh SignInController is built on every
     * call.
     */
    public void showSignIn(String email, String tokenPassword, Exception exception) {
        //handle email changing from new to old account
        if(email != null){

            this.email = email;
        }else if(email == null && tokenPassword == null && newAccountDetails != null){
            email = newAccountDetails.getEmail();
        }else if(email == null && tokenPassword == null && this.email != null){
            email = this.email;
        }

        SignInController signIn = new SignInController(this);
        contentPanel.setContent(signIn);
        signIn.show(email, tokenPassword, exception);
    }

    public void showSignUp() {
        SignUpController signUp = new SignUpController(this);
        contentPanel.setContent(signUp);
    }

    /**
     * A null argument reuses the details from the last call. A non-null one replaces them. If no
     * details were ever given, the controller receives null.
     */
    public void showLicenseChoice(Account details){
        if(details == null){
            details = newAccountDetails;
        }else {
            newAccountDetails = details;
        }
        LicenseChoiceController licenseChoice = new LicenseChoiceController(details,this);
        contentPanel.setContent(licenseChoice);
    }

    public void showLoginSpinner(CancellationToken cancellationToken) {
        SignInSpinner spinner = new SignInSpinner(zenrodorApp.SDK(), cancellationToken);
        contentPanel.setContent(spinner);
    }

    public void showAccountTypeOverview() {
        AccountTypeOverview accountTypeOverview = new AccountTypeOverview(this);
        contentPanel.setContent(accountTypeOverview);
    }

    public void showKeyFileDialog() {
        KeyFileDialog keyFileDialog = new KeyFileDialog(this);
        contentPanel.setContent(keyFileDialog);
    }

    public void showSetKeyFilePasswordDialog(String keyFilePath) {
        SetKeyFilePasswordController setKeyFilePassword = new SetKeyFilePasswordController(this, keyFilePath);
        contentPanel.setContent(setKeyFilePassword);
    }

    public void showFinishPurchase(String url, boolean newAccount) {
        FinishPurchaseController finishPurchase = new FinishPurchaseController(this, url, newAccount);
        contentPanel.setContent(finishPurchase);
    }

    public void showSettings() {
        // The overlay goes into the grid pane's children, above the current content, instead of
        // replacing the scroll pane content.
        mainPane.getChildren().add(DialogUtil.createSettingsOverlay(settingsPane, wrapperPane, zenrodorApp, null));
    }

    public void showSuccessPopup(String text){
        new SuccessPopup(StringUtils.getString("LAB_Congratulations"), text,wrapperPane);
    }

    public void showErrorPopup(String text){
        new ErrorPopup(StringUtils.getString("LAB_Error"), text,wrapperPane);
    }

    public void showCongratulations() {
        CongratulationsController controller = new CongratulationsController(this.zenrodorApp, this);
        contentPanel.setContent(controller);
    }

    public void showTour(){
        tour = new Tour(this);
        wrapperPane.getChildren().add(tour);
    }

    public void removeTour(){
        wrapperPane.getChildren().remove(tour);
    }

    public void showWelcomePage() {
        WelcomePageController welcomePage = new WelcomePageController(this);
        contentPanel.setContent(welcomePage);
    }

    /**
     * The popup is added to the wrapper pane. It waits 500 ms, then slides from 150 px above its
     * resting place down to rest over one second.
     */
    public void showUpdate(UpdateInfo updateInfo) {
        UpdatePopup noti = new UpdatePopup(zenrodorApp, wrapperPane, StringUtils.getString("MSG_BcUpdateAvailabe") + " " + updateInfo.getVersion(), StringUtils.getString("MSG_ClickToGetNewVersion"), updateInfo.getUrl());
        wrapperPane.getChildren().add(noti);

        PauseTransition pause = new PauseTransition(Duration.millis(500));

        TranslateTransition slide = new TranslateTransition(Duration.millis(1000), noti);
        slide.setFromY(-150);
        slide.setToY(0);
        slide.setAutoReverse(false);
        SequentialTransition seqT = new SequentialTransition(pause, slide);
        seqT.play();
    }

    /**
     * Non-null links are shown and remembered. Null reopens the remembered links. If none were
     * ever given, the current content stays.
     */
    public void showUpgradeDialog(PurchaseLinks purchaseLinks) {
        if (purchaseLinks != null) {
            UpgradeAccount updateAccount = new UpgradeAccount(purchaseLinks);
            contentPanel.setContent(updateAccount);

            upgradeViewModel = purchaseLinks;
        } else if (upgradeViewModel != null) {
            contentPanel.setContent(new UpgradeAccount(upgradeViewModel));
        }
    }
}
