/*
 * Lets the user pick a proxy setup on four tabs: a PAC URL, an HTTP proxy, an HTTPS proxy, or a
 * fourth tab that needs no input. The constructor loads the FXML layout into this pane, wires the
 * credential toggles, and builds reactive validation that enables OK only when the selected tab's
 * inputs are valid. It then prefills the fields from the stored proxy settings. OK builds fresh
 * settings from the selected tab, stores them in the proxy configuration and calls signInCommand;
 * Cancel calls signInCommand without storing anything. Every subscription goes into
 * paneDisposable, which dispose releases.
 */
package com.zenrodor.java.ui.presession;

import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.network.CertificatePinning;
import com.zenrodor.java.network.proxy.ProxySettings;
import com.zenrodor.java.ui.util.dialogs.FxmlLoader;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXPasswordField;
import com.jfoenix.controls.JFXTabPane;
import com.jfoenix.controls.JFXTextField;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.rxjavafx.observables.JavaFxObservable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXML;
import javafx.scene.layout.StackPane;

public class ProxyPane extends StackPane implements DisposablePane {

    private static final String fxmlpath = "/views/presession/proxy.fxml";

    /**
     * Holds the validation subscription and each pending delayed button action, so dispose also
     * cancels a click whose action has not yet fired.
     */
    private CompositeDisposable paneDisposable;

    private ViewModel viewModel;

    @FXML
    private JFXTabPane tabPane;
    @FXML
    private JFXTextField pacUrl;
    @FXML
    private JFXTextField httpHostField;
    @FXML
    private JFXTextField httpPortField;
    @FXML
    private JFXTextField httpUsernameField;
    @FXML
    private JFXPasswordField httpPasswordField;
    @FXML
    private JFXCheckBox httpRequirePasswordBox;
    @FXML
    private JFXTextField httpsHostField;
    @FXML
    private JFXTextField httpsPortField;
    @FXML
    private JFXTextField httpsUsernameField;
    @FXML
    private JFXPasswordField httpsPasswordField;
    @FXML
    private JFXCheckBox httpsRequirePasswordBox;
    @FXML
    private JFXButton okButton;
    @FXML
    private JFXButton cancelButton;

    public ProxyPane(ViewModel viewModel) {
        this.viewModel = viewModel;
        this.paneDisposable = new CompositeDisposable();

        FxmlLoader.load(fxmlpath, this);

        setupViews();
        setupValidation();
        readSettings();

        // The action fires 250 ms after the click and is observed on the main scheduler, where UI
        // access is expected. Each click schedules its own action, so a double click runs
        // onOkButton twice.
        okButton.setOnMouseClicked(ignored -> paneDisposable.add(Observable.just(1)
                .delay(250, TimeUnit.MILLISECONDS)
                .subscribeOn(AppInfo.getIoScheduler())
                .observeOn(AppInfo.getMainScheduler())
                .subscribe(value -> onOkButton())));

        // Cancel leaves the stored proxy settings untouched and goes straight to sign-in.
        cancelButton.setOnMouseClicked(ignored -> paneDisposable.add(Observable.just(1)
                .delay(250, TimeUnit.MILLISECONDS)
                .subscribeOn(AppInfo.getIoScheduler())
                .observeOn(AppInfo.getMainScheduler())
                .subscribe(value -> viewModel.signInCommand())));
    }

    @Override
    public void dispose() {
        this.paneDisposable.dispose();
    }

    /**
     * The credential fields start disabled. Ticking a checkbox enables its username and password
     * fields, and unticking disables them again, including when readSettings ticks the box.
     */
    private void setupViews() {
        httpRequirePasswordBox.selectedProperty().addListener((property, before, after) -> {
            httpUsernameField.setDisable(!after);
            httpPasswordField.setDisable(!after);
        });
        this.httpUsernameField.setDisable(true);
        this.httpPasswordField.setDisable(true);


        httpsRequirePasswordBox.selectedProperty().addListener((property, before, after) -> {
            httpsUsernameField.setDisable(!after);
            httpsPasswordField.setDisable(!after);
        });
        this.httpsUsernameField.setDisable(true);
        this.httpsPasswordField.setDisable(true);

        okButton.setText(okButton.getText().toUpperCase());
        cancelButton.setText(cancelButton.getText().toUpperCase());
    }

    /**
     * combineLatest emits only once every source has emitted, and valuesOf emits the property's
     * current value on subscription, so OK gets its disabled state immediately.
     */
    private void setupValidation() {
        Observable<Number> selectedIndexProperty = JavaFxObservable.valuesOf(tabPane.getSelectionModel().selectedIndexProperty());

        Observable<Boolean> pacValid = JavaFxObservable.valuesOf(pacUrl.textProperty())
                .map(url -> url.length() > 0 && isValidURL(url));
        // The PAC tab counts only while it is selected (index 0) and its text is non-empty and
        // parses as a URL.
        Observable<Boolean> pacEnabled = Observable.combineLatest(selectedIndexProperty.map(selectedIndex -> selectedIndex.intValue() == 0), pacValid, (selected, valid) -> selected && valid);

        Observable<Boolean> httpHostValid = JavaFxObservable.valuesOf(httpHostField.textProperty()).map(host -> host.length() > 0);
        Observable<Boolean> httpPortValid = JavaFxObservable.valuesOf(httpPortField.textProperty()).map(port -> isValidPort(port));
        // With the checkbox unticked, the username is valid whatever it contains, so stale text in
        // a disabled field never blocks OK.
        Observable<Boolean> httpUsernameValid = Observable.combineLatest(
                JavaFxObservable.valuesOf(httpRequirePasswordBox.selectedProperty()),
                JavaFxObservable.valuesOf(httpUsernameField.textProperty()),
                (checked, username) -> !checked || username.length() > 0);
        Observable<Boolean> httpPasswordValid = Observable.combineLatest(
                JavaFxObservable.valuesOf(httpRequirePasswordBox.selectedProperty()),
                JavaFxObservable.valuesOf(httpPasswordField.textProperty()),
                (checked, password) -> !checked || password.length() > 0);
        // The HTTP tab is valid only when host, port, username and password are all valid.
        Observable<Boolean> httpValid = Observable.combineLatest(httpHostValid, httpPortValid, httpUsernameValid, httpPasswordValid, (host, port, username, password) -> host && port && username && password);
        Observable<Boolean> httpEnabled = Observable.combineLatest(selectedIndexProperty.map(selectedIndex -> selectedIndex.intValue() == 1), httpValid, (selected, valid) -> selected && valid);

        Observable<Boolean> httpsHostValid = JavaFxObservable.valuesOf(httpsHostField.textProperty()).map(host -> host.length() > 0);
        Observable<Boolean> httpsPortValid = JavaFxObservable.valuesOf(httpsPortField.textProperty()).map(port -> isValidPort(port));
        Observable<Boolean> httpsUsernameValid = Observable.combineLatest(
                JavaFxObservable.valuesOf(httpsRequirePasswordBox.selectedProperty()),
                JavaFxObservable.valuesOf(httpsUsernameField.textProperty()),
                (checked, username) -> !checked || username.length() > 0);
        Observable<Boolean> httpsPasswordValid = Observable.combineLatest(
                JavaFxObservable.valuesOf(httpsRequirePasswordBox.selectedProperty()),
                JavaFxObservable.valuesOf(httpsPasswordField.textProperty()),
                (checked, password) -> !checked || password.length() > 0);
        Observable<Boolean> httpsValid = Observable.combineLatest(httpsHostValid, httpsPortValid, httpsUsernameValid, httpsPasswordValid, (host, port, username, password) -> host && port && username && password);
        Observable<Boolean> httpsEnabled =  Observable.combineLatest(selectedIndexProperty.map(selectedIndex -> selectedIndex.intValue() == 2), httpsValid, (selected, valid) -> selected && valid);

        // The fourth tab has no inputs, so selecting it always enables OK.
        Observable<Boolean> systemEnabled = selectedIndexProperty.map(selectedIndex -> selectedIndex.intValue() == 3);

        // Only the selected tab's flag can be true, so OK follows that tab's validity alone.
        // Example: on tab 1 with host "proxy" and port "0", httpEnabled is false and OK stays
        // disabled.
        paneDisposable.add(Observable.combineLatest(pacEnabled, httpEnabled, httpsEnabled, systemEnabled, (pac, http, https, system) -> pac || http || https || system)
                .subscribe(enabled -> okButton.setDisable(!enabled)));
    }

    private boolean isValidURL(final String urlString) {
        try {
            new URL(urlString);
            return true;
        }
        catch(Exception exception) {
            return false;
        }
    }

    /**
     * Accepts integers from 1 to 65535: "8080" passes, while "0", "65536", "abc" and "" all fail,
     * the last two through NumberFormatException.
     */
    final boolean isValidPort(final String port) {
        try {
            final int p = Integer.parseInt(port);
            return p > 0 && p <= 65535 ? true : false;
        }
        catch(final Exception exception) {
            return false;
        }
    }

    /**
     * The first stored kind found wins, in the order PAC, HTTP, HTTPS. With no settings, or none
     * of those set, the fourth tab is selected.
     */
    private void readSettings() {
        ProxySettings settings = CertificatePinning.getInstance().getProxyConfiguration().getProxySettings();

        if(settings != null && settings.getPacUrl() != null) {
            pacUrl.setText(settings.getPacUrl().toString());
            tabPane.getSelectionModel().select(0);
        } else if(settings != null && settings.getHttpHost() != null) {
            httpHostField.setText(settings.getHttpHost());
            httpPortField.setText(String.valueOf(settings.getHttpPort()));

            // A stored username ticks the checkbox, which also enables the credential fields
            // through the listener from setupViews.
            if(settings.getUsername() != null) {
                httpUsernameField.setText(settings.getUsername());
                httpPasswordField.setText(settings.getPassword());
                httpRequirePasswordBox.setSelected(true);
            }

            tabPane.getSelectionModel().select(1);
        } else if(settings != null && settings.getHttpsHost() != null) {
            httpsHostField.setText(settings.getHttpsHost());
            httpsPortField.setText(String.valueOf(settings.getHttpsPort()));

            if(settings.getHttpsUsername() != null) {
                httpsUsernameField.setText(settings.getHttpsUsername());
                httpsPasswordField.setText(settings.getHttpsPassword());
                httpsRequirePasswordBox.setSelected(true);
            }

            tabPane.getSelectionModel().select(2);
        } else {
            tabPane.getSelectionModel().select(3);
        }
    }

    /**
     * A new settings object is built each time, so values from unselected tabs are never carried
     * over.
     */
    private void onOkButton() {
        ProxySettings settings = new ProxySettings();

        switch(tabPane.getSelectionModel().getSelectedIndex()) {
            case 0: {
                try {
                    settings.setPacUrl(new URL(pacUrl.getText()));
                } catch (MalformedURLException e) {
                    // A malformed URL aborts without saving or signing in. Validation normally
                    // keeps OK disabled before this can happen.
                    return;
                }
            } break;

            case 1: {
                settings.setHttpHost(httpHostField.getText());
                // parseInt relies on validation having already accepted the port text. Text that
                // does not parse throws here.
                settings.setHttpPort(Integer.parseInt(httpPortField.getText()));

                // Credentials are stored only when the box is ticked, which leaves the username
                // null. On the next open, readSettings then leaves the box unticked.
                if(httpRequirePasswordBox.isSelected()) {
                    settings.setUsername(httpUsernameField.getText());
                    settings.setPassword(httpPasswordField.getText());
                }
            } break;

            case 2: {
                settings.setHttpsHost(httpsHostField.getText());
                settings.setHttpsPort(Integer.parseInt(httpsPortField.getText()));

                if(httpsRequirePasswordBox.isSelected()) {
                    settings.setHttpsUsername(httpsUsernameField.getText());
                    settings.setHttpsPassword(httpsPasswordField.getText());
                }
            } break;
        }

        // On the fourth tab, the stored settings have no PAC URL, host or credentials set.
        CertificatePinning.getInstance().getProxyConfiguration().setProxySettings(settings);
        viewModel.signInCommand();
    }
}
