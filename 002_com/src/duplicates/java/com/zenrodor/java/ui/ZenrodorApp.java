/*
 * Runs the desktop JavaFX application. start sizes and shows the window from the screen DPI,
 * creates the ZenrodorMobile core, registers on the event bus, applies settings and the proxy,
 * then calls checkZenrodorState. That method reads the SDK state and, depending on its event type,
 * starts the SDK, logs, or schedules a screen switch through navigateTo. navigateTo loads an FXML
 * view in the chosen language, builds a new scene and adds DPI-specific stylesheets. The stage,
 * scene, main view controller and the static rem factor are shared across these calls, and
 * filtered bus events re-run the state check.
 */
package com.zenrodor.java.ui;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.support.Platform2;
import com.zenrodor.java.core.AccountLinker;
import com.zenrodor.java.events.AuthEvent;
import com.zenrodor.java.events.CancelEvent;
import com.zenrodor.java.events.ItemEvent;
import com.zenrodor.java.events.ProgressEvent;
import com.zenrodor.java.events.StartEvent;
import com.zenrodor.java.events.StopEvent;
import com.zenrodor.java.events.TransferEvent;
import com.zenrodor.java.mobilelocation.MobileLocation;
import com.zenrodor.java.mobilelocation.MobileLocationCache;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.network.NetworkManager;
import com.zenrodor.java.network.ProxyConfig;
import com.zenrodor.java.ui.app.ZenrodorMobile;
import com.zenrodor.java.ui.grouping.PurchaseLinks;
import com.zenrodor.java.ui.eventbus.InAppNewsEventFilter;
import com.zenrodor.java.ui.eventbus.MobileEventBus;
import com.zenrodor.java.ui.eventbus.event.types.ItemSelectedEvent;
import com.zenrodor.java.ui.settings.ApplicationSettings;
import com.zenrodor.java.ui.controller.NavigationController;
import com.zenrodor.java.ui.controller.account.MainViewController;
import com.zenrodor.java.ui.controller.overview.OverviewController;
import com.zenrodor.java.ui.util.platform.PlatformHelperImpl;
import com.zenrodor.java.ui.util.platform.UiResources;
import com.zenrodor.java.ui.util.ui.Multilanguage;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Group;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.MenuBar;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import net.engio.mbassy.listener.Filter;
import net.engio.mbassy.listener.Handler;

/**
 * this is the main application class.
 * every other application layer is accessible from this class.
 *
 */
public class ZenrodorApp extends Application implements AppContext, NavigationController {

    /**
     * Stylesheet paths resolved through UiResources; style is always added, and one DPI sheet is
     * added on top when rem equals one of the values navigateTo assigns.
     */
    final String style = "styles/style.css";
    final String normalDPI = "styles/normalDPI.css";
    final String highDPI = "styles/highDPI.css";
    final String extraHighDPI = "styles/extraHighDPI.css";
    final String ultraHighDPI = "styles/ultraHighDPI.css";
    final String extraUltraHighDPI = "styles/extraUltraHighDPI.css";

    /**
     * Window size multiplier chosen in start from the screen DPI; it scales the default 1124x690
     * window.
     */
    double startSize = 1.0;
    /**
     * Font factor kept static so getRem works without an instance; navigateTo overwrites it from
     * the screen DPI on every navigation.
     */
    static double rem = 1.0;

    private Stage stage;
    private ZenrodorMobile zenrodorMobile;
    private Scene scene;
    private MenuBar macMenu;

    private MainViewController mainViewController;
    /**
     * Set by the constructor, so getInstance returns null until JavaFX has constructed the
     * application, and the most recently built instance after that.
     */
    private static ZenrodorApp instance;

    public ZenrodorApp() {
        instance = this;
    }

    public static ZenrodorApp getInstance() {
        return instance;
    }

    public MainViewController getMainViewController() {
        return mainViewController;
    }

    public Scene getScene() {
        return scene;
    }

    /**
     * Method to get the Font-Factor
     * @return value
     */
    public static double getRem() {
        return rem;
    }

    /**
     * Method to set the Font-Factor
     */
    public static void setRem(double rem) {
        ZenrodorApp.rem = rem;
    }

    /**
     * Method to open Links in the default Browser of the system.
     * @param url link navigation
     */
    public void linkPressed(String url) {
        String link;
        if(url.contains("https:") || url.contains("http:"))
        {
            link = new String(url);
        }
        else
        {
            link = new String("https://" + url);
        }

        getHostServices().showDocument(link);
    }

    public ZenrodorMobile getZenrodorMobile() {
        return zenrodorMobile;
    }

    @Override
    public MobileLocationCache MOBILE_LOCATIONS() {
        return zenrodorMobile.getLocations();
    }

    @Override
    public List<MobileLocationItem> FAVORITES() {
        // Flattens the items of every cached location into a fresh list on each call, in the order
        // getAll returns the locations; duplicates are kept.
        List<MobileLocationItem> favorites = new ArrayList<>();
        for (MobileLocation mobileLocation : MOBILE_LOCATIONS().getAll()) {
            favorites.addAll(mobileLocation.getItems());
        }

        return favorites;
    }

    @Override
    public ApplicationSettings APPLICATION_SETTINGS() {
        return zenrodorMobile.getSettings();
    }

    @Override
    public AccountLinker SDK() {
        return zenrodorMobile.getSdk();
    }

    @Override
    public void start(Stage primaryStage) {
        int resolution = Toolkit.getDefaultToolkit().getScreenResolution();
        Dimension screesize = Toolkit.getDefaultToolkit().getScreenSize();

        // Picks the window multiplier from DPI: for example 144 dpi gives 1.4, so the width
        // becomes min(1124*1.4 = 1573.6, screen width). A DPI from 97 to 119 matches no branch and
        // keeps the field's current value.
        if(resolution <= 96)
        {
            startSize = 1.0;
        }
        else if(resolution >= 120 && resolution < 144)
        {
            startSize = 1.2;
        }
        else if(resolution >= 144 && resolution < 192)
        {
            startSize = 1.4;
        }
        else if(resolution >= 192 && resolution < 240)
        {
            startSize = 1.8;
        }
        else if(resolution >= 240)
        {
            startSize = 2.2;
        }

        try {
            stage = primaryStage;
            stage.getIcons().add(UiResources.getImage("AppIcon_32x32_1.png"));
            stage.setMinWidth(640);
            stage.setWidth(Math.min(1124*startSize, screesize.getWidth()));

            stage.setMinHeight(480);

            stage.setHeight(Math.min(690*startSize, screesize.getHeight()));
            stage.setTitle("Zenrodor");
            // Closing the window terminates the whole JVM rather than only hiding the stage.
            stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    System.exit(0);
                }

            });
            stage.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must be created before any APPLICATION_SETTINGS or SDK call, since both dereference
        // zenrodorMobile; the window is already showing by this point.
        zenrodorMobile = new ZenrodorMobile();
        // Registers this object's @Handler methods, so events from the bus can reach
        // onZenrodorStateDidChange.
        MobileEventBus.getBus().subscribe(this);

        // set value for app starts
        APPLICATION_SETTINGS().setAppStarts(APPLICATION_SETTINGS().getAppStarts()+1);
        APPLICATION_SETTINGS().setShowInAppNews(true);

        // load proxy from settings
        ProxyConfig config = APPLICATION_SETTINGS().getProxySettings();
        // A stored proxy is applied; without one, resetProxy is called instead.
        if (config != null) {
            NetworkManager.getInstance().setProxy(config);
        }
        else {
            NetworkManager.getInstance().resetProxy();
        }

        // initialize the app
        checkZenrodorState();
    }

    @Override
    public Initializable navigateTo(String path) throws Exception {
        final FXMLLoader fxmlLoader = new FXMLLoader();

        // Applies the saved language tag before the resource bundle is fetched, so the FXML
        // resolves its strings in that language; with no saved setting the current language stays.
        if(APPLICATION_SETTINGS().getLanguageSettings() != null)
            Multilanguage.instance().changeLanguage(Locale.forLanguageTag(APPLICATION_SETTINGS().getLanguageSettings()));
        fxmlLoader.setResources(Multilanguage.instance().getCurrentLanguageResourceBundle());
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
        fxmlLoader.setLocation(UiResources.getResource(path));
        Parent rootElement;
        try {
            rootElement = fxmlLoader.load();
            PlatformHelperImpl helper = new PlatformHelperImpl();
            // On macOS a Group holding a system MenuBar is appended, which requires the loaded
            // root to be a Pane; any other root type throws ClassCastException, which the catch
            // below handles.
            if(helper.isMac())
            {
                ((Pane) rootElement).getChildren().add(setMacMenuBar());
            }
        } catch (Exception ex) {
            // Load failures are logged and yield null, and the current scene is left unchanged.
            Logger.getNavigation().errorWithThrowable("zenrodor-app navigate-to", ex);
            return null;
        }

        // Each navigation builds a new Scene at the stage's current size, replacing the previous
        // one.
        scene = new Scene(rootElement, stage.getWidth(), stage.getHeight());
        scene.getStylesheets().add(UiResources.getResource(style).toString());
        stage.setScene(scene);
        int resolution = Toolkit.getDefaultToolkit().getScreenResolution();

        // Sets rem from DPI, for example 192 dpi gives 2.2, which selects ultraHighDPI.css below;
        // 97 to 119 dpi leaves rem as it was.
        if(resolution <= 96)
        {
            rem = 1.0;
        }
        else if(resolution >= 120 && resolution < 144)
        {
            rem = 1.6;
        }
        else if(resolution >= 144 && resolution < 192)
        {
            rem = 1.8;
        }
        else if(resolution >= 192 && resolution < 240)
        {
            rem = 2.2;
        }
        else if(resolution >= 240)
        {
            rem = 2.6;
        }
        // Exact double comparison matches because rem holds the same literals assigned above; if
        // setRem stored any other value, no DPI sheet is added.
        if(rem == 1.0) {
            scene.getStylesheets().add(UiResources.getResource(normalDPI).toString());
        }
        else if(rem == 1.6) {
            scene.getStylesheets().add(UiResources.getResource(highDPI).toString());
        }
        else if(rem == 1.8) {
            scene.getStylesheets().add(UiResources.getResource(extraHighDPI).toString());
        }
        else if(rem == 2.2) {
            scene.getStylesheets().add(UiResources.getResource(ultraHighDPI).toString());
        }
        else if(rem == 2.6) {
            scene.getStylesheets().add(UiResources.getResource(extraUltraHighDPI).toString());
        }

        // Returns the controller declared by the FXML; callers cast it to the type they expect.
        return fxmlLoader.getController();
    }

    public javafx.scene.control.MenuBar getMacMenu() {
        return macMenu;
    }

    public javafx.scene.Group setMacMenuBar() {
        // Replaces macMenu on every call, so getMacMenu returns the bar from the latest
        // navigation.
        macMenu = new MenuBar();
        macMenu.setUseSystemMenuBar(true);
        Group value = new javafx.scene.Group();
        value.getChildren().add(macMenu);
        return value;
    }

    @Override
    public void exit() {
        System.exit(0);
    }

    /**
     * Logout active account.
     */
    @Override
    public void logout() {
        SDK().logout();
    }

    /**
     * Tests the SDK state against event types in a fixed order and acts on the first match,
     * reading getState() anew for each test. A StopEvent starts the SDK; AuthEvent, CancelEvent
     * and ItemEvent lead to UI work; the other matches only log.
     */
    private void checkZenrodorState() {
        if (SDK().getState() instanceof TransferEvent) {
            SDK().getState();

            Logger.getAppInfo().info("zenrodor-app check-zenrodor-state | RequireUserCurrentPassphraseState");

        } else if (SDK().getState() instanceof ProgressEvent) {
            SDK().getState();

            Logger.getAppInfo().info("zenrodor-app check-zenrodor-state | RequireUserNewPassphraseState");

        } else if (SDK().getState() instanceof StopEvent) {
            // A not-yet-started SDK is started here; the state that results is not re-checked in
            // this call.
            SDK().start();

            Logger.getAppInfo().info("zenrodor-app check-zenrodor-state | NotStartedState");

        } else if (SDK().getState() instanceof StartEvent) {
            Logger.getAppInfo().info("zenrodor-app check-zenrodor-state | BusyState");
        }
        else if(SDK().getState() instanceof AuthEvent) {
            // The state is captured before scheduling, so the deferred sign-in uses the email,
            // message and exception from this moment.
            final AuthEvent e = (AuthEvent) SDK().getState();

            // The UI switch runs through Platform2.runAsync, so the log line after this block can
            // appear before the navigation happens.
            Platform2.runAsync(() -> {
                try {
                    // navigate to mainview
                    mainViewController = (MainViewController) navigateTo("/views/account/mainView.fxml");
                    mainViewController.init(ZenrodorApp.this);

                    // navigation to signin
                    mainViewController.showSignIn(e.getEmail(), e.getMessage(), e.getException());
                }
                catch (Exception ex)
                {
                    Logger.getAppInfo().errorWithThrowable("zenrodor-app check-zenrodor-state | RequireUserCredentialsState", ex);
                }
            });
            Logger.getAppInfo().info("zenrodor-app check-zenrodor-state | RequireUserCredentialsState");

        }
        else if(SDK().getState() instanceof CancelEvent) {
            // Same deferred pattern as the sign-in branch, loading the overview and passing this
            // object as both context and navigation controller.
            Platform2.runAsync(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        // navigate to overview
                        OverviewController controller = ((OverviewController)navigateTo("/views/overview/overView.fxml"));
                        controller.show(ZenrodorApp.this, ZenrodorApp.this);
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            });

            Logger.getAppInfo().info("zenrodor-app check-zenrodor-state | RunningState");
        }
        else if(zenrodorMobile.getSdk().getState() instanceof ItemEvent) {
            onZenrodorRequireInAppPurchase();
        }
    }

    public void onZenrodorRequireInAppPurchase() {
        Platform2.runAsync(() -> {
            try {
                // The upgrade dialog needs the main view built on the sign-in path; without it
                // nothing is shown. The state is re-read inside the task and cast to ItemEvent, so
                // a state change before the task runs throws ClassCastException, which is logged.
                if (mainViewController != null) {
                    mainViewController.showUpgradeDialog(new PurchaseLinks((ItemEvent) zenrodorMobile.getSdk().getState()));
                }
            }
            catch (Exception ex){
                Logger.getAppInfo().errorWithThrowable("zenrodor-app on-zenrodor-require-in-app-purchase", ex);
            }
        });
    }

    /**
     * Re-checks the Zenrodor state when a filtered event arrives.
     */
    @Handler(filters = {
            @Filter(InAppNewsEventFilter.class)
    })
    public void onZenrodorStateDidChange(ItemSelectedEvent event) {
        // InAppNewsEventFilter decides which ItemSelectedEvent instances reach here; each one that
        // does re-runs the full state dispatch.
        checkZenrodorState();
    }
}
