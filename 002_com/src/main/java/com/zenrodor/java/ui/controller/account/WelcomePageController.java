/*
 * The entry screen of the account flow: it shows the logo and hands both choices to the parent
 * view. Having an account leads to sign-in, creating one leads to sign-up.
 */
package com.zenrodor.java.ui.controller.account;

import com.zenrodor.java.ui.util.platform.UiResources;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

public class WelcomePageController extends AnchorPane implements Initializable {
    @FXML
    ImageView logoImageView;

    private MainViewController parent;

    private String fxmlPath = "/views/account/welcomePage.fxml";


    public WelcomePageController(MainViewController parent) {
        UiResources.loadFxml(fxmlPath, this);
        this.parent = parent;
    }

    //set the logo images
    public void initialize(URL location, ResourceBundle resources) {
        //get pictures
        logoImageView.setImage(UiResources.loadImage("drawable-hdpi/ic_logo_text.png"));
    }

    //show the signIn pane, on clicking
    public void haveAccountClicked() {
        // All-null arguments let the parent prefill any email it has already stored.
        parent.showSignIn(null, null, null);
    }

    //show signUp pane, on clicking
    public void createAccountClicked() {
        parent.showSignUp();
    }
}
