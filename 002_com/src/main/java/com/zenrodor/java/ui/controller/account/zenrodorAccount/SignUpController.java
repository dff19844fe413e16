/*
 * Backs a JavaFX sign-up form that loads its own FXML layout, checks the input as it changes and
 * creates an account on a background thread. initialize fills the country list and builds two hint
 * nodes whose width follows the parent's content panel. checkLoginEntries enables the register
 * button only when every rule passes, and it inserts or removes the hints in signUpVbox. signUp
 * copies the field values through setValues, runs createAccount in a Task and hands the
 * AsyncResult to the parent MainViewController, which owns navigation, the spinner and the SDK.
 */
package com.zenrodor.java.ui.controller.account.zenrodorAccount;

import com.zenrodor.java.error.AsyncResult;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.c.e.errors.ApiException;
import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.crypto.errors.CryptoException2;
import com.zenrodor.java.usermanagement.Account;
import com.zenrodor.java.ui.settings.LocaleItem;
import com.zenrodor.java.ui.countries.CountryTable;
import com.zenrodor.java.ui.controller.account.MainViewController;
import com.zenrodor.java.ui.util.LinkTarget;
import com.zenrodor.java.ui.util.platform.UiResources;
import com.zenrodor.java.ui.util.ui.AdvancedPasswordField;
import com.zenrodor.java.ui.util.ui.EmailValidation;
import com.zenrodor.java.ui.util.ui.StrengthIndicator;
import com.zenrodor.java.ui.util.ui.ValidationController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.VBox;

public class SignUpController extends AnchorPane implements Initializable {

    @FXML
    TextField firstName;
    @FXML
    TextField lastName;
    @FXML
    TextField emailAdress;
    @FXML
    AdvancedPasswordField passwordField;
    @FXML
    StrengthIndicator strengthIndicator;
    @FXML
    AdvancedPasswordField passwordField2;
    @FXML
    ComboBox countryChoice;
    @FXML
    CheckBox agreeTerms;
    @FXML
    CheckBox readPrivacy;
    @FXML
    CheckBox newsletter;

    @FXML
    Button registerButton;

    @FXML
    ImageView backImage;

    @FXML
    ImageView settingsView;

    @FXML
    VBox signUpVbox;

    @FXML
    Label settingsRightLabel;

    @FXML
    ImageView logoImageView;

    /**
     * Hint nodes created in initialize; checkLoginEntries adds and removes them from signUpVbox
     * and keeps their visibility in step with whether they are attached.
     */
    private ValidationController validateEmail;
    private ValidationController validatePassword;

    /**
     * Copies of the form taken by setValues, so the worker thread reads plain values and not
     * JavaFX controls; the success handler also reuses email.
     */
    String firstN;
    String lastN;
    String email;
    String password;
    String twoLetterISORegion;
    boolean newsletterSignUp;
    /**
     * A fresh token is made for each sign-up attempt and shared by the SDK call and the login
     * spinner.
     */
    CancellationToken cancellationToken;

    private String fxmlpath = "/views/account/zenrodorAccount/signUp.fxml";

    MainViewController parent;

    public SignUpController(MainViewController parent) {

        // parent must be set before initialize runs, because initialize reads its content panel
        // width.
        this.parent = parent;

        // The FXML-injected nodes are null until the view is loaded, so the image calls must come
        // after this.
        UiResources.loadView(fxmlpath, this);
        backImage.setImage(UiResources.loadImage("back.png"));
        settingsView.setImage(UiResources.loadImage("drawable-hdpi/ic_action_settings.png"));
    }


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The ComboBox is raw; setValues casts the selected item to LocaleItem, so the table
        // entries must be LocaleItem objects.
        countryChoice.setItems(FXCollections.observableArrayList(CountryTable.countries));
        countryChoice.setMaxWidth(Double.MAX_VALUE);

        validateEmail = new ValidationController();
        validateEmail.setText(StringUtils.getString("MSG_ProvideValidEmail"));
        validatePassword = new ValidationController();
        validatePassword.setText(StringUtils.getString("MSG_PasswordNEConfirmation"));

        registerButton.setMaxWidth(Double.MAX_VALUE);
        settingsRightLabel.setMaxWidth(Double.MAX_VALUE);
        logoImageView.setImage(UiResources.loadImage("drawable-hdpi/ic_logo_text.png"));

        ColumnConstraints contentPanelWidth = parent.getContentPanelWidth();
        // A binding rather than a one-off value, so the hints resize with the panel, always
        // staying 55 pixels narrower than its minimum width.
        validateEmail.maxWidthProperty().bind(contentPanelWidth.minWidthProperty().subtract(55));
        validatePassword.maxWidthProperty().bind(contentPanelWidth.minWidthProperty().subtract(55));

    }

    /**
     * Must run on the FX thread before the task starts. The cast needs a selected country, which
     * checkLoginEntries requires before it enables the register button.
     */
    public void setValues() {
        firstN = firstName.getText();
        lastN = lastName.getText();
        email = emailAdress.getText();
        password = passwordField.getText();
        twoLetterISORegion = ((LocaleItem)countryChoice.getSelectionModel().getSelectedItem()).getTwoLetterISORegion();
        newsletterSignUp = newsletter.isSelected();
        cancellationToken = new CancellationToken();
    }

    /**
     * Prefills the sign-in view with the email from the last setValues call, not the current field
     * text.
     */
    public void showLoginPanel() {

        parent.showSignIn(email, null, null);

    }

    public void showSettings() {
        parent.showSettings();
    }

    public void signUp() {
        setValues();

        // call runs off the FX thread. Crypto, API and cancellation exceptions become AsyncResult
        // values, so these outcomes arrive through onSucceeded instead of onFailed.
        Task<AsyncResult<Account>> task = new Task<AsyncResult<Account>>() {

            @Override
            public AsyncResult<Account> call() {
                try {
                    return AsyncResult.fromResult(parent.getZenrodorApp().SDK().createAccount(firstN, lastN, email, password, twoLetterISORegion, newsletterSignUp, cancellationToken));
                } catch (CryptoException2 | ApiException e) {
                    return AsyncResult.fromError(e);
                } catch (CancelledException e) {
                    return AsyncResult.cancelled();
                }
            }
        };

        // Runs on the FX thread. Cancel returns to the sign-up view, an error goes to sign-in with
        // the email and error, and success moves on to license choice. Only success clears the
        // form, so a retry keeps the typed input.
        task.setOnSucceeded(runLogin -> {
            AsyncResult<Account> result = task.getValue();

            if(result.isCancelled()) {
                parent.showSignUp();
            } else if(result.hasError()) {
                parent.showSignIn(email, null, result.getError());
            } else if(result.isCompleted()) {
                parent.showLicenseChoice(result.getResult());
                parent.showSuccessPopup(StringUtils.getString("MSG_AccountSuccessfullyCreated"));
                clearFormular();
            }
        });
        // The spinner gets the same token before the thread starts, which ties it to this attempt.
        parent.showLoginSpinner(cancellationToken);
        new Thread(task).start();

    }


    public boolean checkEqualPassword(String password1, String password2) {
        if(password1.equals(password2)) {
            return true;
        }
        return false;
    }

    /**
     * Resets every input and hides both hints; signUp calls it only after an account is created.
     */
    public void clearFormular() {
        firstName.setText("");
        lastName.setText("");
        emailAdress.setText("");
        validateEmail.setVisible(false);
        countryChoice.getSelectionModel().clearSelection();
        passwordField.setText("");
        passwordField2.setText("");
        validatePassword.setVisible(false);
        agreeTerms.setSelected(false);
        readPrivacy.setSelected(false);
        newsletter.setSelected(false);
    }

    /**
     * Rebuilds all validation state from the current field contents on each call, so it can be
     * called repeatedly.
     */
    public void checkLoginEntries() {
        setStrengthIndicator();

        boolean equalPassword2 = false;
        boolean validEmail;

        validEmail = EmailValidation.checkValidEmail(emailAdress.getText());
        equalPassword2 = checkEqualPassword(passwordField.getText(), passwordField2.getText());

        if(equalPassword2) {
            if(signUpVbox.getChildren().contains(validatePassword)) {
                signUpVbox.getChildren().remove(validatePassword);
                validatePassword.setVisible(false);
            }
        } else {
            // The mismatch hint appears only when both passwords have equal length: "abc" against
            // "abd" shows it, while "abc" against "ab" does not, so no hint appears partway
            // through typing.
            if(passwordField.getText().length() == passwordField2.getText().length()) {
                if(!signUpVbox.getChildren().contains(validatePassword)) {
                    // the password hint goes one row further down while the e-mail hint is shown
                    if(signUpVbox.getChildren().contains(validateEmail)) {
                        signUpVbox.getChildren().add(8, validatePassword);
                        validatePassword.setVisible(true);
                    } else {
                        // These insert positions depend on the fixed child order of signUpVbox in
                        // the FXML.
                        signUpVbox.getChildren().add(7, validatePassword);
                        validatePassword.setVisible(true);
                    }
                }
                // The negative translation moves the hint up visually without changing the space
                // the layout reserves for it.
                validatePassword.setTranslateY(-15);
            }
        }


        // Every check must pass at once; a single unchecked box or an empty name keeps the button
        // disabled.
        if (!firstName.getText().equals("") && !lastName.getText().equals("") && validEmail && !passwordField.getText().equals("") && !passwordField2.getText().equals("") && countryChoice.getSelectionModel().getSelectedItem() != null && agreeTerms.isSelected() && readPrivacy.isSelected() && equalPassword2) {
            registerButton.setDisable(false);
            if(signUpVbox.getChildren().contains(validateEmail)) {
                signUpVbox.getChildren().remove(validateEmail);
                validateEmail.setVisible(false);
            }
        } else {
            // On failure the email hint depends only on email validity, so a valid address removes
            // it even when other fields are still incomplete.
            if(validEmail) {
                if(signUpVbox.getChildren().contains(validateEmail)) {
                    signUpVbox.getChildren().remove(validateEmail);
                    validateEmail.setVisible(false);
                }
            } else {
                if(!signUpVbox.getChildren().contains(validateEmail)) {
                    // Added only if absent, so repeated checks never insert a second copy.
                    signUpVbox.getChildren().add(4, validateEmail);
                    validateEmail.setVisible(true);
                    validateEmail.setTranslateY(-15);
                }
            }

            registerButton.setDisable(true);
        }
    }

    public void setStrengthIndicator() {
        // The strength meter is refreshed on every entry check, before validation.
        strengthIndicator.setStrengthLevel(passwordField.getText());
    }


    public void termsLinkPressed() {
        // Link handling is delegated to the application object, with the target chosen by
        // LinkTarget.
        parent.getZenrodorApp().linkPressed(LinkTarget.TERMS);
    }

    public void privacyLinkPressed() {
        parent.getZenrodorApp().linkPressed(LinkTarget.PRIVACY);
    }
}
