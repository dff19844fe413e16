/*
 * Builds and switches the main session screen: a sidebar on the left, a shared toolbar on top, and
 * one swappable centre pane that shows a file browser, add-storage, favorites, recents or
 * settings. show() must run first, because it creates the menu, sidebar, toolbar and screen
 * controllers that every switch method uses. Each switch method sets the centre pane, enables or
 * disables the mac menu, and gives the toolbar content that matches the screen. The one file
 * browser is kept in a field so that returning to the same location reuses it instead of
 * rebuilding it. show() also starts two background threads for an update check and in-app news,
 * and each passes its dialog back to the UI thread.
 */
package com.zenrodor.java.ui.session;

import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.task.Result;
import com.zenrodor.java.mobile.MobileLocation;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.e.view.ViewType;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.View;
import com.zenrodor.java.ui.innews.InAppNewsLoader;
import com.zenrodor.java.ui.lambdas.BrowserItem;
import com.zenrodor.java.ui.lambdas.ItemListController;
import com.zenrodor.java.ui.session.browser.AbstractBrowserController;
import com.zenrodor.java.ui.session.browser.grid.GridBrowserController;
import com.zenrodor.java.ui.session.browser.grid.GridBrowserToolbar;
import com.zenrodor.java.ui.session.browser.list.ListBrowserController;
import com.zenrodor.java.ui.session.browser.list.ListBrowserToolbar;
import com.zenrodor.java.ui.session.favorites.FavoritesController;
import com.zenrodor.java.ui.session.recents.RecentsController;
import com.zenrodor.java.ui.session.recents.RecentsToolbarContent;
import com.zenrodor.java.ui.session.settings.SettingsController;
import com.zenrodor.java.ui.session.sidebar.Sidebar;
import com.zenrodor.java.ui.session.storages.AddStorageController;
import com.zenrodor.java.ui.controller.overview.MacMenu;
import com.zenrodor.java.ui.controller.overview.toolbar.DefaultToolbarContent;
import com.zenrodor.java.ui.controller.overview.toolbar.ToolBarController;
import com.zenrodor.java.ui.util.dialogs.DialogFactory;
import com.zenrodor.java.ui.util.update.UpdateUtils;
import com.zenrodor.java.ui.util.update.UpdateInfo;

import java.util.Date;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

public class SessionContainer extends BorderPane implements View {

    /**
     * Injected by FXML loading; show() and the dialogs need it, so show() must run only after the
     * markup has been loaded.
     */
    @FXML
    StackPane sessionWindow;

    @FXML
    BorderPane sessionLayout;

    private MacMenu macMenu;
    private Sidebar sidebar;
    private ToolBarController toolbarController;
    /**
     * Stays null until a location is first opened, and is set to null again by refreshContent;
     * code that reads it must check for null.
     */
    private AbstractBrowserController fileBrowser;
    private AddStorageController addStorageController;
    private FavoritesController favoritesController;
    private RecentsController recentsController;
    private SettingsController settingsController;
    /**
     * The referral dialog opens at startup only when the stored count equals this value exactly,
     * not when it is at or above it.
     */
    private static final int SHOW_REFERRAL_DIALOG_COUNT = 10;

    /**
     * shows the session container
     */
    @Override
    public void show() {
        Logger.getInstance().info("session-container show");

        macMenu = new MacMenu(this);
        sidebar = new Sidebar(this);
        sessionLayout.setLeft(sidebar.getController());
        toolbarController = new ToolBarController();
        sessionLayout.setTop(toolbarController);

        // Keeps the toolbar aligned with the sidebar by passing each new sidebar width to the
        // toolbar as its left margin.
        sidebar.getController().widthProperty().addListener((observable, oldValue, newValue) -> {
            toolbarController.setSidebarMargin((Double) newValue);
        });

        // These controllers must exist before the first switch below, because switchToAddStorage
        // puts addStorageController in the centre pane.
        addStorageController = new AddStorageController(this);
        favoritesController = new FavoritesController(this);
        recentsController = new RecentsController(this);
        settingsController = new SettingsController(this);

        // With no stored locations the user starts on add-storage; otherwise the location used
        // most recently opens in the browser.
        if (ZenrodorApp.MOBILE_LOCATIONS().getAll().isEmpty()) {
            switchToAddStorage();
        } else {
            switchToMobileLocation(ZenrodorApp.MOBILE_LOCATIONS().getMostRecent());
        }

        // All three checks must pass: the count equals 10, an account is available, and
        // isReferralShown returns true for that account.
        if (ZenrodorApp.APPLICATION_SETTINGS().getReferralDialogCount() == SHOW_REFERRAL_DIALOG_COUNT &&
                ZenrodorApp.CORE().isAccountAvailable() && ZenrodorApp.APPLICATION_SETTINGS().isReferralShown(ZenrodorApp.CORE().getAccount())) {
            DialogFactory.showReferDialog(sessionLayout, sessionWindow, ZenrodorApp.CORE().getAccount().getReferralCode());
        }

        // The update check runs in a JavaFX Task on its own thread so it does not block the UI;
        // its result is wrapped in a Result.
        Task<Result<UpdateInfo>> task = new Task<Result<UpdateInfo>>() {
            @Override
            public Result<UpdateInfo> call() {
                return Result.ofResult(UpdateUtils.checkForUpdate());
            }
        };

        // onSucceeded fires only when call() returns normally, so a failed check shows no dialog;
        // the dialog is shown through runOnUiThread.
        task.setOnSucceeded(event -> AppInfo.runOnUiThread(() -> {
            Result<UpdateInfo> updateInfoResult = task.getValue();

            // A dialog appears only when the Result holds a value and that value is not null.
            if (updateInfoResult.hasResult() && updateInfoResult.getResult() != null) {
                DialogFactory.showUpdateDialog(ZenrodorApp.getInstance(), sessionLayout, sessionWindow, updateInfoResult.getResult());
            }
        }));

        new Thread(task).start();

        // The news check also runs off the UI thread, and only the dialog is posted back to the UI
        // thread, with the loader's URL.
        new Thread(() -> {
            InAppNewsLoader check;
            if ((check = new InAppNewsLoader()).shouldShowInAppNews(ZenrodorApp.CORE().getAccount(), ZenrodorApp.APPLICATION_SETTINGS()))
                AppInfo.runOnUiThread(() -> DialogFactory.showWebDialog(ZenrodorApp.getInstance(), sessionLayout, sessionWindow, check.getUrl()));
        }).start();
    }

    /**
     * disposes the session container
     */
    @Override
    public void dispose() {
        // Only the controllers created in show() and the current browser are unsubscribed, so this
        // must run after show().
        addStorageController.unsubscribeFromEvents();
        recentsController.unsubscribeFromEvents();
        settingsController.unsubscribeFromEvents();

        // The browser may never have been built, for example when the session began on the
        // add-storage screen.
        if (fileBrowser != null) {
            fileBrowser.unsubscribeFromEvents();
        }
    }

    public BorderPane getSessionLayout() {
        return sessionLayout;
    }

    public StackPane getSessionWindow() {
        return sessionWindow;
    }

    /**
     * returns the current fileBrowserController
     *
     * @return the current fileBrowserController
     */
    AbstractBrowserController getFileBrowser() {
        return fileBrowser;
    }

    /**
     * refreshes the sidebar content
     */
    public void refreshSidebar() {
        Logger.getInstance().info("session-container refresh-sidebar");
        sidebar.refresh();
    }

    /**
     * The two flags are independent, so the recents entry can show progress and an error at the
     * same time, or neither.
     */
    public void refreshRecentsSidebar(boolean isLoading, boolean isError) {
        Logger.getInstance().info("session-container refresh-recents-sidebar");
        if (isLoading) {
            sidebar.showRecentsProgress();
        } else {
            sidebar.removeRecentsProgress();
        }

        if (isError) {
            sidebar.showRecentsError();
        } else {
            sidebar.removeRecentsError();
        }
    }

    /**
     * switches the content of the sessionLayout centre to the browser with the given mobileLocation displayed
     */
    public void switchToMobileLocation(MobileLocation mobileLocation) {
        this.switchToMobileLocation(mobileLocation, null);
    }

    /**
     * switches the content of the sessionLayout centre to the browser with the given mobileLocation and mobileLocationItem displayed
     */
    public void switchToMobileLocation(MobileLocation mobileLocation, MobileLocationItem mobileLocationItem) {
        Logger.getInstance().info("session-container switch-to-mobile-location");
        macMenu.enable();
        sidebar.selectStorage(mobileLocation);

        // The browser is reused when it already shows the same location and either no item was
        // asked for or its current item matches. In that case the method returns early, so the
        // last-used date is not updated.
        if (fileBrowser != null) {
            if (fileBrowser.getBrowserViewModel().getMobileLocation().equals(mobileLocation) &&
                    (mobileLocationItem == null || fileBrowser.getBrowserViewModel().getCurrentItem().equals(mobileLocationItem))) {
                switchToBrowser();
                return;
            }

            // The old browser stops listening for events before it is replaced, so it does not
            // react to events after it leaves the screen.
            fileBrowser.unsubscribeFromEvents();
        }

        // The location is stamped with the current time and passed back to the store, which is
        // what getMostRecent later reads in show().
        mobileLocation.setLastUsed(new Date());
        ZenrodorApp.MOBILE_LOCATIONS().add(mobileLocation);

        // Any view type other than GRID gives a list browser.
        if (mobileLocation.getViewType() == ViewType.GRID) {
            fileBrowser = new GridBrowserController(this, mobileLocation);
            GridBrowserToolbar gridBrowserToolbar = new GridBrowserToolbar((GridBrowserController) fileBrowser);
            // The toolbar is stored on the browser as well, so switchToBrowser can put it back
            // later through getToolbarContent.
            fileBrowser.setToolbarContent(gridBrowserToolbar);
            toolbarController.setToolbarContent(gridBrowserToolbar);
        } else {
            fileBrowser = new ListBrowserController(this, mobileLocation);
            ListBrowserToolbar listBrowserToolbar = new ListBrowserToolbar((ListBrowserController) fileBrowser);
            fileBrowser.setToolbarContent(listBrowserToolbar);
            toolbarController.setToolbarContent(listBrowserToolbar);
        }

        sessionLayout.setCenter(fileBrowser);
        fileBrowser.requestFocus();
        // With no item, the browser opens at the root of the location. A directory is opened
        // directly. A file is shown inside its parent folder.
        if (mobileLocationItem != null) {
            if (mobileLocationItem.isDirectory()) {
                fileBrowser.browseTo(mobileLocationItem);
            } else {
                // a file is opened by browsing to its resolved location and marking it as the current item
                fileBrowser.browseTo(mobileLocation.getParentItem(mobileLocationItem));
                fileBrowser.getBrowserViewModel().getItems().stream().filter(i -> i instanceof BrowserItem && mobileLocationItem.equals(((BrowserItem) i).getDataItem())).forEach(i -> ((BrowserItem) i).setSelected(true));
            }
        } else {
            fileBrowser.browseTo(mobileLocation.getRootItem());
        }
    }

    /**
     * Requires fileBrowser to be non-null; it is called only from the reuse branch above. It
     * refreshes the pane instead of building a new one.
     */
    private void switchToBrowser() {
        Logger.getInstance().info("session-container switch-to-browser");
        sessionLayout.setCenter(fileBrowser);
        toolbarController.setToolbarContent(fileBrowser.getToolbarContent());
        fileBrowser.requestFocus();
        fileBrowser.refresh();
    }

    /**
     * Does nothing when no browser exists. The new controller is built from the same view model,
     * so the location and current item are kept.
     */
    public void toggleBrowserType() {
        if (this.fileBrowser != null) {
            this.fileBrowser.unsubscribeFromEvents();

            ItemListController browserViewModel = fileBrowser.getBrowserViewModel();

            if (this.fileBrowser instanceof ListBrowserController) {
                // The view type is written to the location itself, so the next
                // switchToMobileLocation for this location opens the same kind of browser.
                browserViewModel.getMobileLocation().setViewType(ViewType.GRID);
                this.fileBrowser = new GridBrowserController(this, browserViewModel);
                GridBrowserToolbar gridBrowserToolbar = new GridBrowserToolbar((GridBrowserController) this.fileBrowser);
                this.fileBrowser.setToolbarContent(gridBrowserToolbar);
                toolbarController.setToolbarContent(gridBrowserToolbar);
            } else {
                browserViewModel.getMobileLocation().setViewType(ViewType.LIST);
                this.fileBrowser = new ListBrowserController(this, browserViewModel);
                ListBrowserToolbar listBrowserToolbar = new ListBrowserToolbar((ListBrowserController) this.fileBrowser);
                this.fileBrowser.setToolbarContent(listBrowserToolbar);
                toolbarController.setToolbarContent(listBrowserToolbar);
            }

            sessionLayout.setCenter(this.fileBrowser);
            this.fileBrowser.requestFocus();
            this.fileBrowser.refresh();
        }
    }

    /**
     * switches the sessionLayout content to the add storage screen
     */
    public void switchToAddStorage() {
        Logger.getInstance().info("session-container switch-to-add-storage");
        sessionLayout.setCenter(addStorageController);
        // The mac menu is disabled on every non-browser screen and enabled again only in
        // switchToMobileLocation.
        macMenu.disable();
        toolbarController.setToolbarContent(new DefaultToolbarContent());
    }

    /**
     * switches the sessionLayout content to the favorites screen
     */
    public void switchToFavorites() {
        Logger.getInstance().info("session-container switch-to-favorites");
        // The list is reloaded each time this screen is entered, not only when the controller is
        // created.
        favoritesController.refreshList();
        sessionLayout.setCenter(favoritesController);
        macMenu.disable();
        toolbarController.setToolbarContent(new DefaultToolbarContent());
    }

    /**
     * switches the sessionLayout content to the recents screen
     */
    public void switchToRecents() {
        Logger.getInstance().info("session-container switch-to-recents");
        sessionLayout.setCenter(recentsController);
        macMenu.disable();
        // Unlike the other screens, recents gets toolbar content bound to its own controller.
        toolbarController.setToolbarContent(new RecentsToolbarContent(recentsController));
    }

    /**
     * switches the sessionLayout content to the settings screen
     */
    public void switchToSettings() {
        Logger.getInstance().info("session-container switch-to-settings");
        sessionLayout.setCenter(settingsController);
        macMenu.disable();
        toolbarController.setToolbarContent(new DefaultToolbarContent());
    }

    /**
     * shows the referral dialog
     */
    public void switchToReferral() {
        Logger.getInstance().info("session-container switch-to-referral");
        // Reads the referral code from the current account, so an account must be available when
        // this is called.
        DialogFactory.showReferDialog(sessionLayout, sessionWindow, ZenrodorApp.CORE().getAccount().getReferralCode());
    }

    /**
     * recreates the controllers and switches to the screen matching the given node
     */
    public void refreshContent(Node node) {
        Logger.getInstance().info("session-container refresh-content");
        // Each old controller is unsubscribed before it is replaced, so a discarded controller
        // does not keep reacting to events.
        addStorageController.unsubscribeFromEvents();

        addStorageController = new AddStorageController(this);
        favoritesController = new FavoritesController(this);

        recentsController.unsubscribeFromEvents();
        recentsController = new RecentsController(this);

        settingsController.unsubscribeFromEvents();
        settingsController = new SettingsController(this);

        if (fileBrowser != null) {
            fileBrowser.unsubscribeFromEvents();
        }

        // Clearing the field stops switchToMobileLocation from reusing the old browser, so a new
        // one is always built below.
        fileBrowser = null;

        // The given node is matched by type to choose the screen to rebuild; a node that matches
        // none of these types leaves the centre pane unchanged.
        if (node == null) {
            switchToAddStorage();
        } else if (node instanceof AddStorageController) {
            switchToAddStorage();
        } else if (node instanceof FavoritesController) {
            switchToFavorites();
        } else if (node instanceof RecentsController) {
            switchToRecents();
        } else if (node instanceof SettingsController) {
            switchToSettings();
        } else if (node instanceof AbstractBrowserController) {
            // The location and current item are read from the old browser's view model, so the new
            // browser opens at the same place.
            ItemListController browserViewModel = ((AbstractBrowserController) node).getBrowserViewModel();
            switchToMobileLocation(browserViewModel.getMobileLocation(), browserViewModel.getCurrentItem());
        }
    }
}
