/*
 * Shows the screens that come before a session, driven by a stream of models from the view model
 * that is shared with every pane and the toolbar. While the stage is showing, each distinct model
 * goes to render, which disposes the old pane and then puts a new pane in the center or opens a
 * native file dialog. A path picked in a dialog goes back to the view model as a command. The busy
 * state wins over an error, and an error wins over the target, except for an invalid-grant error
 * on the select target.
 */
package com.zenrodor.java.ui.presession;

import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.Localization;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.protection.keyserver.error.InvalidGrantException;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.util.dialogs.FxmlLoader;

import io.reactivex.disposables.Disposable;

import java.io.File;

import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;

public class PreSessionStage extends Stage {

    /**
     * Shared by the toolbar and every pane: panes send commands to it, and the models it emits
     * come back through render.
     */
    private ViewModel viewModel = new ViewModel(ZenrodorApp.CORE(), ZenrodorApp.AUTHENTICATION());
    private Disposable viewModelDisposable;

    private BorderPane root = new BorderPane();
    /**
     * The pane that the next render disposes. It is null after the busy pane, after a file dialog
     * or for the browser target, so nothing is disposed then.
     */
    private DisposablePane currentPane;

    public PreSessionStage() {
        Scene scene = new Scene(root, 420, 690);
        scene.getStylesheets().addAll(
                FxmlLoader.getResource("css/material-design.css").toExternalForm(),
                FxmlLoader.getResource("css/local-account-overview.css").toExternalForm(),
                FxmlLoader.getResource("css/local-account-keyfile.css").toExternalForm(),
                FxmlLoader.getResource("css/local-account-create.css").toExternalForm(),
                FxmlLoader.getResource("css/local-account-select.css").toExternalForm(),
                FxmlLoader.getResource("css/proxy.css").toExternalForm());
        // The minimum size matches the scene size, so the window cannot shrink below the 420 by
        // 690 layout.
        setMinHeight(690);
        setMinWidth(420);
        setScene(scene);

        // The toolbar and the subscription exist only while the stage is shown.
        // distinctUntilChanged skips a model equal to the last one, so the pane is not rebuilt,
        // and observeOn moves render onto the main scheduler.
        setOnShowing(event -> {
            // initialize ui
            root.setTop(new Toolbar(viewModel));
            // subscribe on view model model updates
            viewModelDisposable = viewModel.model()
                    .distinctUntilChanged()
                    .observeOn(AppInfo.getMainScheduler())
                    .subscribe(this::render);
        });
        // Undoes the showing handler. The cast relies on the top node being the toolbar set there,
        // and a later show builds a new toolbar and subscribes again.
        setOnHiding(event -> {
            ((Toolbar)root.getTop()).dispose();
            viewModelDisposable.dispose();
        });

        // check whether Zenrodor is executed in the application folder (or from a volume) on macOS or not
        if (AppInfo.isMacOsSierra()) {
            String appPath = AppInfo.getAppPath();
            // For example, a path under /Volumes or /Applications passes, while an app run from a
            // folder under /Users reports the application folder error. This is checked once, in
            // the constructor.
            if (!appPath.startsWith(File.separator + "Volumes") && !appPath.startsWith(File.separator + "Applications")) {
                viewModel.macOsSierraApplicationFolderError();
            }
        }
    }

    final void render(Model model) {
        Logger.getInstance().info("pre-session-stage render | " + model);

        if (currentPane != null) {
            currentPane.dispose();
        }

        if (model.isBusy()) {
            currentPane = null;
            root.setCenter(new BusyPane(viewModel));
            return;
        }

        // An invalid-grant error on the select target skips the error pane and falls through to
        // the select pane, which gets the flag at its constructor.
        if (model.getError() != null && !isSelectLocalInvalidGrant(model)) {
            ErrorPane errorPane = new ErrorPane(viewModel, model.getError());
            currentPane = errorPane;
            root.setCenter(errorPane);
            return;
        }

        switch (model.getTarget()) {
            case WEBAUTH:
                WebAppPane webAppPane = new WebAppPane(viewModel);
                currentPane = webAppPane;
                root.setCenter(webAppPane);
                break;
            case LOCAL_ACCOUNT_OVERVIEW:
                LocalAccountOverviewPane overviewPane = new LocalAccountOverviewPane(viewModel);
                currentPane = overviewPane;
                root.setCenter(overviewPane);
                break;
            case LOCAL_ACCOUNT_KEYFILE:
                LocalAccountKeyFilePane keyFilePane = new LocalAccountKeyFilePane(viewModel);
                currentPane = keyFilePane;
                root.setCenter(keyFilePane);
                break;
            case LOCAL_ACCOUNT_CREATE:
                LocalAccountCreatePane createPane = new LocalAccountCreatePane(viewModel, model.getLocalKeyFilePath());
                currentPane = createPane;
                root.setCenter(createPane);
                break;
            // Instead of a pane, a modal save dialog opens. Cancelling returns null, which sends
            // the keyfile command to go back to key file handling.
            case LOCAL_ACCOUNT_CREATE_BROWSE:
                currentPane = null;

                FileChooser createFileChooser = new FileChooser();
                createFileChooser.setTitle(Localization.getString("LAB_CreateKeyFile"));
                createFileChooser.setInitialFileName("keyfile.bckey");
                File targetFile = createFileChooser.showSaveDialog(this);
                if (targetFile == null) {
                    viewModel.localAccountKeyfileCommand();
                    return;
                }

                LocalFile localTargetFile = LocalFile.fromPath(targetFile.getAbsolutePath());
                // A name such as "mykey" is rebuilt with the ".bckey" extension, while
                // "mykey.bckey" is kept as it is.
                if (!localTargetFile.getName().endsWith(".bckey")) {
                    localTargetFile = LocalFile.withExtension(localTargetFile.getPath(), ".bckey");
                }

                viewModel.localAccountCreateCommand(localTargetFile.getUri());
                break;
            case LOCAL_ACCOUNT_SELECT:
                LocalAccountSelectPane selectPane = new LocalAccountSelectPane(viewModel, model.getLocalKeyFilePath(), isSelectLocalInvalidGrant(model));
                currentPane = selectPane;
                root.setCenter(selectPane);
                break;
            case LOCAL_ACCOUNT_SELECT_BROWSE:
                currentPane = null;

                FileChooser selectFileChooser = new FileChooser();
                selectFileChooser.setTitle(Localization.getString("LAB_SelectKeyFile"));
                // Only this filter limits the choice to .bckey files, and unlike the create branch
                // there is no extension check afterwards.
                selectFileChooser.getExtensionFilters().add(new ExtensionFilter(Localization.getString("LAB_ZenrodorKeyfiles"), "*.bckey"));
                File keyFile = selectFileChooser.showOpenDialog(this);
                if (keyFile == null) {
                    viewModel.localAccountKeyfileCommand();
                    return;
                }

                LocalFile keyLocalFile = LocalFile.fromPath(keyFile.getAbsolutePath());
                viewModel.localAccountSelectCommand(keyLocalFile.getUri());
                break;
            case PROXY_SELECT:
                ProxyPane proxyPane = new ProxyPane(viewModel);
                currentPane = proxyPane;
                root.setCenter(proxyPane);
                break;
            // The browser target builds no pane and leaves the center as it is.
            case BROWSER:
                currentPane = null;
                break;
        }
    }

    /**
     * True only when the target is the select screen and the error's exception is an
     * InvalidGrantException, so a model with no error is never treated as one.
     */
    private boolean isSelectLocalInvalidGrant(Model model) {
        return model.getTarget() == Target.LOCAL_ACCOUNT_SELECT && model.getError() != null &&
                model.getError().getException() instanceof InvalidGrantException;
    }
}
