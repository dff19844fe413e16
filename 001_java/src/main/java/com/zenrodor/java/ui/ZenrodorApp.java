/*
 * Runs the JavaFX desktop program: start builds the shared session, a pre-session window and the
 * sized main window, counts the launch and subscribes to lifecycle events. Navigation runs through
 * a chain of event streams. Start posts Resume, Resume subscribes to the core's auth status, a
 * Session status shows the main window and subscribes to the protection state, and that state
 * picks which FXML container fills the scene. The static upper-case accessors reach the session's
 * services through the instance the constructor stores, so they need start to have run. The
 * density taken from the screen resolution picks one density stylesheet and the rem scale for
 * every scene that is built.
 */
package com.zenrodor.java.ui;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.event.LogSink;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.protection.SessionStateHolder;
import com.zenrodor.java.protection.LifecycleEvent;
import com.zenrodor.java.protection.LifecycleSource;
import com.zenrodor.java.protection.ProtectionService;
import com.zenrodor.java.c.h.status.AuthEvent;
import com.zenrodor.java.c.h.status.Status;
import com.zenrodor.java.c.h.protection.SyncItemRef;
import com.zenrodor.java.mobile.MobileLocation;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.mobile.MobileLocationCache;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.ui.app.AppSession;
import com.zenrodor.java.ui.settings.ApplicationSettings;
import com.zenrodor.java.ui.level.Density;
import com.zenrodor.java.ui.presession.PreSessionStage;
import com.zenrodor.java.ui.util.dialogs.FxmlLoader;
import com.zenrodor.java.ui.util.ui.Multilanguage;
import com.zenrodor.java.ui.controller.NavigationController;
import com.zenrodor.java.core.AccountLinker;
import com.zenrodor.java.events.ItemEvent;
import com.zenrodor.java.ui.app.ZenrodorMobile;
import com.zenrodor.java.ui.grouping.PurchaseLinks;

import io.reactivex.disposables.Disposable;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Group;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.MenuBar;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

public class ZenrodorApp extends Application implements NavigationController {

    /**
     * Set by the constructor; each static accessor reads the session through it.
     */
    private static ZenrodorApp instance;
    private AppSession commonZenrodorApp;
    private Stage preSessionStage;
    /**
     * Controller of the loaded container; it is disposed before a new container replaces it and on
     * reset.
     */
    private View currentContainer;
    /**
     * Replaced each time a view or container loads; setStyleSheets works on it, so it must be set
     * before that runs.
     */
    private Scene currentScene;

    private MenuBar macMenu;
    private Stage stage;

    /* The engine of 002's own screens (sign-in, upgrade, overview); 001's window never creates it. */
    private ZenrodorMobile zenrodorMobile;

    private static final String PROTECTION_CONTAINER = "/views/protection/container.fxml";
    private static final String SESSION_CONTAINER = "/views/session/container.fxml";
    private static final String style = "styles/style.css";
    private static final String mediumDensity = "styles/normalDPI.css";
    private static final String highDensity = "styles/highDPI.css";
    private static final String xHighDensity = "styles/extraHighDPI.css";
    private static final String xxHighDensity = "styles/ultraHighDPI.css";
    private static final String xxxHighDensity = "styles/extraUltraHighDPI.css";

    /**
     * Handles for the three subscriptions; dispose() releases whichever are set, before a reset
     * and on exit.
     */
    private Disposable lifecycleDisposable;
    private Disposable coreStateDisposable;
    private Disposable protectionStateDisposable;

    /**
     * The display scale of the current density (1.0 at normal density), by which the screens
     * scale their pixel values; setStyleSheets keeps it in step with the density sheet.
     */
    static double rem = 1.0;

    public static double getRem() {
        return rem;
    }

    public static void setRem(double rem) {
        ZenrodorApp.rem = rem;
    }

    public static ZenrodorApp getInstance() {
        return instance;
    }

    /**
     * The engine of 002's own screens (their locations and account), created on first use.
     */
    public synchronized ZenrodorMobile getZenrodorMobile() {
        // The method is synchronized, so concurrent first calls still create a single instance.
        if (zenrodorMobile == null) {
            zenrodorMobile = new ZenrodorMobile();
        }
        return zenrodorMobile;
    }

    public AccountLinker SDK() {
        return getZenrodorMobile().getSdk();
    }

    /**
     * The account needs a purchase (device limit): the purchase page opens in the browser; the
     * limit itself stays in force.
     */
    public void onZenrodorRequireInAppPurchase() {
        // Runs on the FX thread; the purchase link is built only when the SDK's current state is
        // an ItemEvent, otherwise nothing opens.
        javafx.application.Platform.runLater(() -> {
            try {
                if (SDK().getState() instanceof ItemEvent) {
                    linkPressed(new PurchaseLinks((ItemEvent) SDK().getState()).getPersonalUrl());
                }
            } catch (Exception ex) {
                Logger.app().error("zenrodor-app on-zenrodor-require-in-app-purchase", ex);
            }
        });
    }

    public ZenrodorApp() {
        instance = this;
    }

    public static MobileLocationCache MOBILE_LOCATIONS() {
        // Like the other upper-case accessors, this dereferences the session that start creates,
        // so it must not be called before start.
        return ZenrodorApp.getInstance().commonZenrodorApp.services().getMobileLocations();
    }

    public static List<MobileLocationItem> FAVORITES() {
        // Flattens every location's items into one new list, in location order; an empty cache
        // gives an empty list.
        List<MobileLocationItem> favorites = new ArrayList<>();
        for (MobileLocation item : MOBILE_LOCATIONS().getAll()) {
            favorites.addAll(item.getAllItems());
        }
        return favorites;
    }

    public static ApplicationSettings APPLICATION_SETTINGS() {
        return ZenrodorApp.getInstance().commonZenrodorApp.getApplicationSettings();
    }

    public static LogSink AUTHENTICATION() {
        return ZenrodorApp.getInstance().commonZenrodorApp.services().getLogSink();
    }

    public static SessionStateHolder CORE() {
        return ZenrodorApp.getInstance().commonZenrodorApp.services().getCore();
    }

    public static ProtectionService PROTECTION() {
        return ZenrodorApp.getInstance().commonZenrodorApp.services().getProtection();
    }

    public static LifecycleSource LIFECYCLE() {
        return ZenrodorApp.getInstance().commonZenrodorApp.services().getLifecycle();
    }

    @Override
    public void start(Stage stage) {
        commonZenrodorApp = new AppSession();

        preSessionStage = new PreSessionStage();
        preSessionStage.getIcons().add(FxmlLoader.loadIcon("AppIcon_32x32_1.png"));
        preSessionStage.setTitle("Zenrodor");
        // Closing either window posts Suspend, which the lifecycle handler turns into Exit.
        preSessionStage.setOnCloseRequest(e -> LIFECYCLE().post(LifecycleEvent.Suspend));

        // Example: at 150 dpi the factor is 1.4, so the window asks for 1573.6 by 966 pixels, each
        // capped at the screen size, with minimums of 640 by 480.
        double factor = calculateStartSizeFactor();
        Dimension size = Toolkit.getDefaultToolkit().getScreenSize();

        // If setting up the stage fails, the error is logged and start still goes on to count the
        // launch and subscribe.
        try {
            this.stage = stage;

            this.stage.getIcons().add(FxmlLoader.loadIcon("AppIcon_32x32_1.png"));
            this.stage.setMinWidth(640);
            this.stage.setWidth(Math.min(1124 * factor, size.getWidth()));
            this.stage.setMinHeight(480);
            this.stage.setHeight(Math.min(690 * factor, size.getHeight()));
            this.stage.setTitle("Zenrodor");
            this.stage.setOnCloseRequest(e -> LIFECYCLE().post(LifecycleEvent.Suspend));
        } catch (Exception e) {
            com.zenrodor.java.logging.Logger.app().error("zenrodor-app start | stage could not be initialized", e);
        }

        // Counts this launch in the stored settings and marks the program as started.
        APPLICATION_SETTINGS().setLaunchCount(APPLICATION_SETTINGS().getLaunchCount() + 1);
        APPLICATION_SETTINGS().setStarted(true);

        // Neither window is shown here; they stay hidden until an auth status picks one.
        subscribeLifecycle();
    }

    /**
     * The scene of the main window's current container.
     */
    public Scene getScene() {
        return currentScene;
    }

    public MenuBar getMacMenu() {
        return macMenu;
    }

    public void setStyleSheets() {
        Density density = APPLICATION_SETTINGS().getDensity();
        // The density is computed from the screen only when none is stored, and is then saved, so
        // later calls and launches reuse it.
        if (density == null) {
            density = calculateDensity();
            APPLICATION_SETTINGS().setDensity(density);
        }

        // the scene holds the sheets by their resolved URLs (as added below)
        for (String sheet : new String[] {mediumDensity, highDensity, xHighDensity, xxHighDensity, xxxHighDensity}) {
            // Removing every density sheet before adding one keeps a single density sheet on the
            // scene when this runs again.
            currentScene.getStylesheets().remove(FxmlLoader.getResource(sheet).toString());
        }
        currentScene.getStylesheets().add(FxmlLoader.getResource(densityToCss(density)).toString());
        // rem takes the scale of the same density as the sheet just added, so pixel values and
        // styles agree.
        setRem(FxmlLoader.getDensityScale(density));
    }

    /**
     * Shows the given view in the main window, with the session's style and density sheets, and
     * returns its controller.
     */
    @Override
    public Initializable navigateTo(String fxmlPath) throws Exception {
        FXMLLoader loader = new FXMLLoader();
        // The loader uses the current language bundle as is; unlike switchContainer, it does not
        // apply the saved language tag first.
        loader.setResources(Multilanguage.instance().getCurrentLanguageResourceBundle());
        loader.setBuilderFactory(new JavaFXBuilderFactory());
        loader.setLocation(FxmlLoader.getResource(fxmlPath));
        Parent view = loader.load();

        // A new scene at the window's current size replaces the old one; the base sheet goes on
        // before setStyleSheets adds the density sheet.
        currentScene = new Scene(view, stage.getWidth(), stage.getHeight());
        currentScene.getStylesheets().add(FxmlLoader.getResource(style).toString());
        stage.setScene(currentScene);
        setStyleSheets();

        // Returns the controller the FXML declares; currentContainer is left unchanged here.
        return loader.getController();
    }

    /**
     * Ends the program the way closing its window does.
     */
    @Override
    public void exit() {
        LIFECYCLE().post(LifecycleEvent.Exit);
    }

    /**
     * Signs out: the session is reset and the start flow runs again.
     */
    @Override
    public void logout() {
        reset(false);
    }

    /**
     * Opens a link in the system browser (see onHyperlinkClicked), under the name the joined
     * screens use.
     */
    public void linkPressed(String url) {
        onHyperlinkClicked(url);
    }

    public void onHyperlinkClicked(String url) {
        if (!url.contains("https:") && !url.contains("http:")) {
            url = "https://" + url;
        }
        getHostServices().showDocument(url);
    }

    public void initLocation(StorageType type, CancelToken token) {
        commonZenrodorApp.initLocation(type, token);
    }

    public void reset(boolean exit) {
        // Subscriptions and the container are released first, so no stale events drive navigation
        // while the services restart.
        dispose();
        if (currentContainer != null) {
            currentContainer.dispose();
        }

        // retry(5) resubscribes up to five times after an error, so startServices is tried at most
        // six times on the IO scheduler; the outcome is handled on the main scheduler.
        commonZenrodorApp.startServices()
                .retry(5)
                .subscribeOn(AppInfo.getIoScheduler())
                .observeOn(AppInfo.getMainScheduler())
                .subscribe(
                        () -> {
                            // With exit set, the Exit event ends the program; otherwise Start runs
                            // the flow again through Resume.
                            if (exit) {
                                LIFECYCLE().post(LifecycleEvent.Exit);
                            } else {
                                LIFECYCLE().post(LifecycleEvent.Start);
                            }

                            // dispose() above released the lifecycle subscription, so it is made
                            // again here.
                            subscribeLifecycle();
                        },
                        throwable -> {
                            // When every attempt fails, ResetFailed ends the program and schedules
                            // the internals directory for deletion.
                            LIFECYCLE().post(LifecycleEvent.ResetFailed);
                            subscribeLifecycle();
                        }
                );
    }

    private void subscribeLifecycle() {
        // The method reference picks the LifecycleEvent overload of navigate from the stream's
        // element type; the same name handles protection and auth states.
        lifecycleDisposable = LIFECYCLE().observe().subscribe(this::navigate);
    }

    private void navigate(LifecycleEvent lifecycleState) {
        switch (lifecycleState) {
            case Start: {
                // Start only leads on to Resume, which starts watching the auth status.
                LIFECYCLE().post(LifecycleEvent.Resume);
                break;
            }

            case Resume: {
                subscribeCoreState();
                break;
            }

            case Exit: {
                dispose();
                // Subscriptions are released before the JVM exits; the break after it is never
                // reached.
                System.exit(0);
                break;
            }

            case Suspend: {
                LIFECYCLE().post(LifecycleEvent.Exit);
                break;
            }

            case ResetFailed: {
                dispose();
                // deleteOnExit registers the directory for removal when the JVM ends, which the
                // next line triggers.
                new File(AppInfo.getInternalsDirectory()).deleteOnExit();
                System.exit(0);
                break;
            }
        }
    }

    private void subscribeProtectionState() {
        // The earlier subscription is disposed first, because each Session status calls this again
        // and would otherwise add another subscriber.
        if (protectionStateDisposable != null) {
            protectionStateDisposable.dispose();
        }
        protectionStateDisposable = PROTECTION().observeState()
                .observeOn(AppInfo.getMainScheduler())
                .subscribe(this::navigate);
    }

    private void navigate(SyncItemRef protectionState) {
        Logger.navigation().info("zenrodor-app navigate-protection | %s", protectionState.getTag());

        // Any state other than Protected and Released leaves the current container in place.
        switch (protectionState) {
            case Protected: {
                switchContainer(PROTECTION_CONTAINER);
                break;
            }

            case Released: {
                switchContainer(SESSION_CONTAINER);
                break;
            }
        }
    }

    private void subscribeCoreState() {
        // Maps each auth event to its status and delivers it on the main scheduler, because the
        // handler shows and hides windows.
        coreStateDisposable = CORE().observeStates()
                .map(AuthEvent::getStatus)
                .observeOn(AppInfo.getMainScheduler())
                .subscribe(this::navigate);
    }

    private void navigate(Status authState) {
        Logger.navigation().info("zenrodor-app navigate-core | %s", authState.getTag());

        // Each pre-session status shows the pre-session window and hides the main one; Session
        // does the reverse and then watches protection to pick the container.
        switch (authState) {
            case Idle:
            case Busy:
            case RequireCredentials:
            case RequireCurrentPassphrase:
            case RequireInAppPurchase:
            case RequireNewPassphrase: {
                preSessionStage.show();
                stage.hide();
                break;
            }

            case Session: {
                preSessionStage.hide();
                stage.show();

                subscribeProtectionState();
                break;
            }
        }
    }

    private void dispose() {
        if (lifecycleDisposable != null) {
            lifecycleDisposable.dispose();
        }

        if (coreStateDisposable != null) {
            coreStateDisposable.dispose();
        }

        if (protectionStateDisposable != null) {
            protectionStateDisposable.dispose();
        }
    }

    private void switchContainer(String fxmlPath) {
        try {
            if (currentContainer != null) {
                currentContainer.dispose();
            }

            FXMLLoader loader = new FXMLLoader();
            // The saved language tag, if one is set, is applied before loading, so the container's
            // text uses that language.
            if (APPLICATION_SETTINGS().getLanguageTag() != null) {
                Multilanguage.instance().changeLanguage(Locale.forLanguageTag((APPLICATION_SETTINGS().getLanguageTag())));
            }
            loader.setResources(Multilanguage.instance().getCurrentLanguageResourceBundle());
            loader.setBuilderFactory(new JavaFXBuilderFactory());
            loader.setLocation(FxmlLoader.getResource(fxmlPath));

            Parent container = loader.load();

            // On macOS a system menu bar is added to the container's root, which the cast requires
            // to be a Pane.
            if (AppInfo.isMac()) {
                ((Pane) container).getChildren().add(createMacMenuBar());
            }

            currentScene = new Scene(container, stage.getWidth(), stage.getHeight());

            currentScene.getStylesheets().add(FxmlLoader.getResource(style).toString());

            stage.setScene(currentScene);
            setStyleSheets();

            // The FXML controller must be a View, because it is stored and shown as one.
            currentContainer = loader.getController();
            currentContainer.show();

        } catch (Exception e) {
            Logger.app().error("zenrodor-app load-container", e);
            // Load failures are logged and then rethrown as unchecked exceptions to the subscriber
            // that called this.
            throw new RuntimeException(e);
        }
    }

    private Group createMacMenuBar(){
        macMenu = new MenuBar();
        // setUseSystemMenuBar places the menu in the macOS screen menu bar rather than inside the
        // window.
        macMenu.setUseSystemMenuBar(true);
        Group root  = new Group();
        root.getChildren().add(macMenu);
        return root;
    }

    //Calculate start size of app by Screen resolution
    private double calculateStartSizeFactor() {
        // Example: 130 dpi falls in the 120 to 143 band and gives 1.2; 240 dpi or more gives 2.2.
        int resolution = Toolkit.getDefaultToolkit().getScreenResolution();

        if (resolution < 120) {
            return 1.0;
        } else if (resolution >= 120 && resolution < 144) {
            return 1.2;
        } else if (resolution >= 144 && resolution < 192) {
            return 1.4;
        } else if (resolution >= 192 && resolution < 240) {
            return 1.8;
        } else {
            return 2.2;
        }
    }

    // Berechnet Pixeldichte des Bildschirms und liefert die passende Density.
    private Density calculateDensity(){
        // Uses the same dpi bands as calculateStartSizeFactor, so 150 dpi gives X_HIGH here and a
        // factor of 1.4 there.
        int resolution = Toolkit.getDefaultToolkit().getScreenResolution();

        if (resolution < 120) {
            return Density.MEDIUM;
        } else if (resolution >= 120 && resolution < 144) {
            return Density.HIGH;
        } else if (resolution >= 144 && resolution < 192) {
            return Density.X_HIGH;
        } else if (resolution >= 192 && resolution < 240) {
            return Density.XX_HIGH;
        } else {
            return Density.XXX_HIGH;
        }
    }

    private String densityToCss(Density density){
        switch (density){
            case MEDIUM: return mediumDensity;
            case HIGH: return highDensity;
            case X_HIGH: return xHighDensity;
            case XX_HIGH: return xxHighDensity;
            case XXX_HIGH: return xxxHighDensity;
            // Any density not listed falls back to the medium sheet.
            default: return mediumDensity;
        }
    }
}
