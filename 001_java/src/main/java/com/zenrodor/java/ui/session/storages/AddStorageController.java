/*
 * The add-location screen of the session window: one button per provider that 001's locations can
 * be created for. A click starts ZenrodorApp.initLocation; the provider's authenticator then asks
 * for what it needs through the storage messages on the event bus (a local path or a token, a user
 * and password, a server with user and password, a choice from a list, a certificate decision, an
 * authorization page), and each is answered here in an in-window dialog. AppSession reports the
 * end through a ProviderResultEvent on the StorageEventBus: on success the sidebar shows the new
 * location and the browser opens it. The account's location limit is checked before a start.
 */
package com.zenrodor.java.ui.session.storages;

import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.Localization;
import com.zenrodor.java.event2.EventBus;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.mobile.MobileLocation;
import com.zenrodor.java.storage.event.StorageEventBus;
import com.zenrodor.java.storage.event.message.ErrorEvent;
import com.zenrodor.java.storage.event.message.ItemEvent;
import com.zenrodor.java.storage.event.message.ListEvent;
import com.zenrodor.java.storage.event.message.NamedEvent;
import com.zenrodor.java.storage.event.message.ProgressEvent;
import com.zenrodor.java.storage.event.message.ResultEvent;
import com.zenrodor.java.storage.event.message.StatusEvent;
import com.zenrodor.java.storage.event.provider.ProviderResultEvent;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.display.ProviderNames;
import com.zenrodor.java.ui.extensions.CustomDialog;
import com.zenrodor.java.ui.extensions.Popup;
import com.zenrodor.java.ui.extensions.Popup.Type;
import com.zenrodor.java.ui.session.SessionContainer;
import com.zenrodor.java.ui.util.dialogs.FxmlLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import net.engio.mbassy.listener.Handler;

public class AddStorageController extends ScrollPane {

    /**
     * the providers offered, in the order shown
     */
    static final StorageType[] PROVIDERS = {
            StorageType.LOCAL, StorageType.WEBDAV, StorageType.AMAZONS3, StorageType.DROPBOX, StorageType.GOOGLEDRIVE,
            StorageType.ONEDRIVE, StorageType.ONEDRIVE_BUSINESS, StorageType.BOX, StorageType.SUGARSYNC, StorageType.EGNYTE,
            StorageType.AMAZONCLOUDDRIVE, StorageType.CLOUDME, StorageType.CUBBY, StorageType.GMX, StorageType.GRAUDATA,
            StorageType.STRATO, StorageType.LIVEDRIVE, StorageType.MAGENTACLOUD, StorageType.SMARTDRIVE, StorageType.YANDEX,
            StorageType.MAILBOX, StorageType.STOREGATE, StorageType.PSMAIL, StorageType.HUBIC,
            StorageType.SHAREPOINT_ONLINE, StorageType.GRAPH, StorageType.GRAPH_SHAREPOINT, StorageType.GRAPH_DE,
            StorageType.GRAPH_SHAREPOINT_DE, StorageType.HOTBOX, StorageType.NUTSTORE
    };

    private final SessionContainer container;
    private final List<CustomDialog> dialogs = new ArrayList<>();
    private CancelToken token;

    public AddStorageController(SessionContainer container) {
        this.container = container;
        getStyleClass().add("add-storage");
        setFitToWidth(true);
        setHbarPolicy(ScrollBarPolicy.NEVER);

        FlowPane providerPane = new FlowPane(10, 10);
        for (StorageType type : PROVIDERS) {
            Button button = new Button(ProviderNames.getDisplayNameForType(type));
            button.setId("provider-" + type.name());
            button.setGraphic(new ImageView(FxmlLoader.loadImage("Provider" + File.separator + ProviderNames.getLogoForType(type) + ".png")));
            button.getStyleClass().add("provider-button");
            button.setOnAction(event -> startStorageAuthentication(type));
            providerPane.getChildren().add(button);
        }
        Label title = new Label(Localization.getString("LAB_AddProvider"));
        title.getStyleClass().add("title");
        setContent(new VBox(15, title, providerPane));

        EventBus.getInstance().subscribe(this);
        StorageEventBus.getBus().subscribe(this);
    }

    public void unsubscribeFromEvents() {
        EventBus.getInstance().unsubscribe(this);
        StorageEventBus.getBus().unsubscribe(this);
    }

    /**
     * Starts adding a location of the given type, unless the account has reached its location limit.
     */
    public void startStorageAuthentication(StorageType type) {
        int count = ZenrodorApp.MOBILE_LOCATIONS().getAll().size();
        if (ZenrodorApp.CORE().getUser() != null && count >= ZenrodorApp.CORE().getUser().getMaxLocations()) {
            Popup.show(container.getSessionWindow(), Type.ERROR, Localization.getString("LAB_Error"), Localization.getString("MSG_MaxAmountProvider"));
            return;
        }
        Logger.getInstance().info("add-storage-controller start | %s", type);
        token = new CancelToken();
        ZenrodorApp.getInstance().initLocation(type, token);
    }

    @Handler
    public void onLocationResult(ProviderResultEvent event) {
        AppInfo.runOnUiThread(() -> {
            closeDialogs();
            switch (event.getCode()) {
                case SUCCEEDED:
                    container.refreshSidebar();
                    MobileLocation added = ZenrodorApp.MOBILE_LOCATIONS().getAll().stream()
                            .max(Comparator.comparingInt(MobileLocation::getOrderIndex)).orElse(null);
                    if (added != null) {
                        Popup.show(container.getSessionWindow(), Type.SUCCESS, Localization.getString("LAB_Congratulations"),
                                Localization.getString("MSG_ProviderXAdded", added.getDisplayName()));
                        container.switchToMobileLocation(added);
                    }
                    break;
                case FAILED_WITH_ERROR:
                    Logger.getInstance().errorWithException("add-storage-controller on-location-result | failed", event.getError());
                    Popup.show(container.getSessionWindow(), Type.ERROR, Localization.getString("LAB_Error"), Localization.getString("MSG_OperationCouldNotBeCompleted"));
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * a path (local folder) or another single input the provider asks for (Egnyte's domain)
     */
    @Handler
    public void onInputRequest(ErrorEvent event) {
        AppInfo.runOnUiThread(() -> {
            CustomDialog dialog = dialog(event.getStorageType());
            TextField input = new TextField();
            if (event.getStorageType() == StorageType.LOCAL) {
                dialog.addContent(new Label(Localization.getString("DESC_EnterFavoredPath")));
                input.setPromptText(Localization.getString("LAB_FavoredPath"));
                Button browse = new Button(Localization.getString("LAB_Browse"));
                browse.setOnAction(e -> {
                    DirectoryChooser chooser = new DirectoryChooser();
                    File folder = chooser.showDialog(new Stage());
                    if (folder != null) {
                        input.setText(folder.getPath());
                    }
                });
                HBox row = new HBox(5, input, browse);
                HBox.setHgrow(input, Priority.ALWAYS);
                dialog.addContent(row);
            } else {
                // the only other provider that asks for one input is Egnyte: its domain
                dialog.addContent(new Label(Localization.getString("DESC_EnterDomain")));
                dialog.addContent(input);
            }
            dialog.setOkButtonDisabled(true);
            input.textProperty().addListener((o, oldValue, newValue) -> dialog.setOkButtonDisabled(newValue.trim().isEmpty()));
            dialog.getOkButton().setOnAction(e -> {
                dialog.hide();
                answer(() -> event.getCallback().onTokenReceived(input.getText().trim()));
            });
            open(dialog);
        });
    }

    /**
     * a user name and a password
     */
    @Handler
    public void onUserPasswordRequest(ItemEvent event) {
        AppInfo.runOnUiThread(() -> {
            CustomDialog dialog = dialog(event.getStorageType());
            dialog.addContent(new Label(Localization.getString("DESC_EnterUsernamePassword")));
            TextField user = field(dialog, Localization.getString("LAB_Username"), new TextField());
            TextField password = field(dialog, Localization.getString("LAB_Password"), new PasswordField());
            dialog.getOkButton().setOnAction(e -> {
                dialog.hide();
                answer(() -> event.getCallback().onPairReceived(user.getText(), password.getText()));
            });
            open(dialog);
        });
    }

    /**
     * a server address with a user name and a password
     */
    @Handler
    public void onServerCredentialsRequest(ProgressEvent event) {
        AppInfo.runOnUiThread(() -> {
            CustomDialog dialog = dialog(event.getStorageType());
            dialog.addContent(new Label(Localization.getString("DESC_EnterUsernamePasswordServeraddress")));
            TextField server = field(dialog, Localization.getString("LAB_Serveraddress"), new TextField());
            TextField user = field(dialog, Localization.getString("LAB_Username"), new TextField());
            TextField password = field(dialog, Localization.getString("LAB_Password"), new PasswordField());
            dialog.getOkButton().setOnAction(e -> {
                dialog.hide();
                answer(() -> event.getCallback().onCredentialsReceived(server.getText().trim(), user.getText(), password.getText()));
            });
            open(dialog);
        });
    }

    /**
     * one entry of a list (the index is answered)
     */
    @Handler
    public void onListRequest(ListEvent event) {
        AppInfo.runOnUiThread(() -> {
            CustomDialog dialog = dialog(event.getStorageType());
            dialog.addContent(new Label(Localization.getString("DESC_ChooseSomething")));
            ComboBox<String> choice = new ComboBox<>();
            choice.getItems().addAll(event.getEntries());
            dialog.addContent(choice);
            dialog.setOkButtonDisabled(true);
            choice.setOnAction(e -> dialog.setOkButtonDisabled(choice.getSelectionModel().getSelectedIndex() < 0));
            dialog.getOkButton().setOnAction(e -> {
                dialog.hide();
                int index = choice.getSelectionModel().getSelectedIndex();
                answer(() -> event.getCallback().onResultCode(index));
            });
            open(dialog);
        });
    }

    /**
     * whether to trust a server certificate that is not trusted by default
     */
    @Handler
    public void onCertificateRequest(ResultEvent event) {
        AppInfo.runOnUiThread(() -> {
            CustomDialog dialog = dialog(event.getStorageType());
            dialog.addContent(new Label(Localization.getString("TEXT_CustomCertificateWarning")));
            dialog.addContent(new Label(Localization.getString("DESC_Issuer_COLON") + " " + event.getCertificateInfo().getIssuer()));
            dialog.addContent(new Label(Localization.getString("DESC_Subject_COLON") + " " + event.getCertificateInfo().getSubject()));
            CheckBox understood = new CheckBox(Localization.getString("DESC_UnderstandRisk"));
            dialog.addContent(understood);
            dialog.setOkButtonDisabled(true);
            understood.selectedProperty().addListener((o, oldValue, newValue) -> dialog.setOkButtonDisabled(!newValue));
            dialog.getOkButton().setOnAction(e -> {
                dialog.hide();
                answer(() -> event.getCallback().onCertificateDecision(true, false));
            });
            dialog.getCancelButton().setOnAction(e -> {
                dialog.hide();
                answer(() -> event.getCallback().onCertificateDecision(false, true));
            });
            open(dialog);
        });
    }

    /**
     * an authorization page (OAuth): the page's address once the provider's redirect listener
     * allows it, or once its callback finds the result in it, is handed back to the provider
     */
    @Handler
    public void onNamedRequest(NamedEvent event) {
        AppInfo.runOnUiThread(() -> {
            CustomDialog dialog = dialog(event.getStorageType());
            dialog.hideOkButton(true);
            WebView webView = new WebView();
            webView.getEngine().locationProperty().addListener((o, oldUrl, url) -> {
                if (url == null) {
                    return;
                }
                if (event.getRedirectListener() != null ? event.getRedirectListener().isAllowed(url) : event.getCallback().isAvailable(url)) {
                    dialog.hide();
                    answer(() -> {
                        if (event.getRedirectListener() != null) {
                            event.getRedirectListener().apply(url);
                        } else {
                            event.getCallback().onSelected(url);
                        }
                    });
                }
            });
            webView.getEngine().load(event.getName());
            dialog.addContent(webView);
            open(dialog);
        });
    }

    /**
     * The provider asks for parameters that the window stored for it; the window keeps none, so it
     * answers with none.
     */
    @Handler
    public void onStoredParametersRequest(StatusEvent event) {
        answer(() -> event.getCallback().respond(null, false));
    }

    private CustomDialog dialog(StorageType type) {
        CustomDialog dialog = new CustomDialog(container.getSessionLayout(), Localization.getString("LAB_AddX", ProviderNames.getDisplayNameForType(type)));
        dialog.setIcon("Provider" + File.separator + ProviderNames.getLogoForType(type) + ".png");
        dialog.getCancelButton().setOnAction(e -> {
            dialog.hide();
            if (token != null) {
                token.cancel();
            }
        });
        return dialog;
    }

    private static TextField field(CustomDialog dialog, String prompt, TextField field) {
        field.setPromptText(prompt);
        dialog.addContent(field);
        return field;
    }

    private void open(CustomDialog dialog) {
        dialogs.add(dialog);
        container.getSessionWindow().getChildren().add(dialog);
        dialog.show();
    }

    private void closeDialogs() {
        for (CustomDialog dialog : dialogs) {
            dialog.hide();
        }
        dialogs.clear();
    }

    /**
     * answers the provider off the UI thread: its callback goes on with network work
     */
    private static void answer(Runnable callback) {
        new Thread(callback).start();
    }
}
