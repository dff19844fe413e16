/*
 * Builds a File menu and an Edit menu for the application's Mac menu bar, links each item to a
 * method of one file browser controller, and updates item state each time a menu opens.
 * registerBrowser or updateMenu calls createMacMenu, which makes fresh items, replaces every menu
 * in app.getMacMenu() with the two new ones, and then calls bindMenuActions. The item fields must
 * therefore be built before actions are bound. The browser field keeps the last controller so the
 * menus can be built again later. Enablement is set in two places: whole menus through
 * setMenusDisabled, and single items in each menu's onShowing handler.
 */
package com.zenrodor.java.ui.util.platform;

import com.zenrodor.java.support.Platform2;
import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.mobilelocation.MobileLocation;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.controller.browser.AbstractFileBrowser;
import com.zenrodor.java.ui.browser.item.DirectoryBrowser;
import com.zenrodor.java.ui.browser.item.ItemAction;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.Clipboard;

public class MacMenuHelper {

    /**
     * Both menus stay null until createMacMenu runs on a Mac, and setMenusDisabled checks for
     * that.
     */
    private Menu fileMenu;
    private Menu editMenu;

    // Edit menu
    private MenuItem open;
    private MenuItem rename;
    private MenuItem copy;
    private MenuItem cut;
    private MenuItem delete;
    private MenuItem export;
    private MenuItem encrypt;
    private MenuItem decrypt;
    private MenuItem addFavoriteItem;
    private MenuItem removeFavoriteItem;

    // File menu
    private MenuItem refresh;
    private MenuItem paste;
    private MenuItem newFolder;
    private MenuItem uploadFiles;
    private MenuItem uploadFolders;
    private MenuItem sortByEncrypted;
    private MenuItem sortByName;
    private MenuItem sortBySize;
    private MenuItem sortByCreated;
    private MenuItem sortByLastAccessed;
    private MenuItem sortByLastModified;

    /**
     * Submenu of the File menu that holds the six sort items, in the order they are added in
     * createMacMenu.
     */
    private Menu sortByMenu;

    // the browser the menus act on, kept to build the menus again in another language
    private AbstractFileBrowser browser;

    /**
     * Turns the File and Edit menus off or on together. It does nothing off a Mac or before
     * createMacMenu has built both menus, so it may be called at any point in startup.
     */
    public void setMenusDisabled(boolean disable) {
        if (Platform2.isMac() && this.fileMenu != null && this.editMenu != null) {
            this.fileMenu.setDisable(disable);
            this.editMenu.setDisable(disable);
        }
    }

    // 002's screens call the menu bar under these names.

    public void setBrowserMenuDisabled(boolean disable) {
        setMenusDisabled(disable);
    }

    public void setActive(boolean active) {
        // Active means enabled, so the flag is inverted: setActive(true) calls
        // setMenusDisabled(false).
        setMenusDisabled(!active);
    }

    /**
     * The favorites list has no browser selection: the File and Edit menus are off while it shows.
     */
    public void setFavoritesView(boolean favoritesView) {
        setMenusDisabled(favoritesView);
    }

    public void registerBrowser(ZenrodorApp app, AbstractFileBrowser fileBrowserController) {
        // The controller is stored first so that a later updateMenu call with a null argument can
        // rebuild the menus for it.
        this.browser = fileBrowserController;
        createMacMenu(app, fileBrowserController);
    }

    /**
     * Builds the menus again (after a language change) for the given browser, or for the
     * registered one when none is given.
     */
    public void updateMenu(ZenrodorApp app, AbstractFileBrowser fileBrowserController) {
        // A null argument keeps the registered browser; if none was ever registered, the call does
        // nothing.
        if (fileBrowserController != null) {
            this.browser = fileBrowserController;
        }
        if (this.browser != null) {
            createMacMenu(app, this.browser);
        }
    }

    public void createMacMenu(ZenrodorApp app, AbstractFileBrowser fileBrowserController) {
        // Each call makes new Menu and MenuItem objects with labels read again from StringUtils,
        // so a rebuild picks up the current language and drops the earlier items from the bar.
        if (Platform2.isMac()) {
            this.fileMenu = new Menu(StringUtils.getString("LAB_File"));
            this.refresh = new MenuItem(StringUtils.getString("LAB_Refresh"));
            // The separator sits between Refresh and the paste, create, upload and sort entries.
            SeparatorMenuItem separatorMenuItem = new SeparatorMenuItem();
            this.paste = new MenuItem(StringUtils.getString("LAB_Paste"));
            this.newFolder = new MenuItem(StringUtils.getString("LAB_NewFolder"));
            this.uploadFiles = new MenuItem(StringUtils.getString("LAB_UploadFiles"));
            this.uploadFolders = new MenuItem(StringUtils.getString("LAB_UploadFolders"));
            this.sortByMenu = new Menu(StringUtils.getString("LAB_SortBy"));

            this.sortByEncrypted = new MenuItem(StringUtils.getString("LAB_Encrypted"));
            this.sortByName = new MenuItem(StringUtils.getString("LAB_Name"));
            this.sortBySize = new MenuItem(StringUtils.getString("LAB_Size"));
            this.sortByCreated = new MenuItem(StringUtils.getString("LAB_Created"));
            this.sortByLastAccessed = new MenuItem(StringUtils.getString("DESC_LastAccessed"));
            this.sortByLastModified = new MenuItem(StringUtils.getString("DESC_LastModified"));
            this.sortByMenu
                    .getItems()
                    .addAll(this.sortByEncrypted, this.sortByName, this.sortBySize, this.sortByCreated,
                            this.sortByLastAccessed, this.sortByLastModified);

            this.fileMenu
                    .getItems()
                    .addAll(this.refresh, separatorMenuItem, this.paste, this.newFolder, this.uploadFiles,
                            this.uploadFolders, this.sortByMenu);

            this.editMenu = new Menu(StringUtils.getString("LAB_Edit"));
            this.open = new MenuItem(StringUtils.getString("LAB_Open"));
            this.rename = new MenuItem(StringUtils.getString("LAB_Rename"));
            this.copy = new MenuItem(StringUtils.getString("LAB_Copy"));
            this.cut = new MenuItem(StringUtils.getString("LAB_Cut"));
            this.delete = new MenuItem(StringUtils.getString("LAB_Delete"));
            this.export = new MenuItem(StringUtils.getString("LAB_Export"));
            this.encrypt = new MenuItem(StringUtils.getString("LAB_Encrypt"));
            this.decrypt = new MenuItem(StringUtils.getString("LAB_Decrypt"));
            this.addFavoriteItem = new MenuItem(StringUtils.getString("LAB_Add_Favorites"));
            this.removeFavoriteItem = new MenuItem(StringUtils.getString("LAB_Remove_Favorites"));

            this.editMenu.getItems().addAll(this.open, this.rename, this.copy, this.cut, this.delete, this.export,
                    this.encrypt, this.decrypt, this.addFavoriteItem, this.removeFavoriteItem);

            // Removing the list's own contents clears every menu already on the bar, so a rebuild
            // replaces the File and Edit menus rather than adding a second pair.
            app.getMacMenu().getMenus().removeAll(app.getMacMenu().getMenus());
            app.getMacMenu().getMenus().addAll(this.fileMenu, this.editMenu);

            // Binding must come after construction, because bindMenuActions sets handlers on the
            // item fields assigned just above.
            this.bindMenuActions(fileBrowserController);
        }
    }

    public void bindMenuActions(AbstractFileBrowser fileBrowserController) {
        // Each handler forwards to the controller passed in, not to the browser field, so the
        // items keep acting on that controller until the menus are built again.
        if (Platform2.isMac()) {
            this.open.setOnAction((event) -> {
                fileBrowserController.openPressed();
            });
            this.rename.setOnAction((event) -> {
                // Acts on the first selected item only. The Edit menu's showing handler below
                // turns Rename off unless the model reports exactly one selected item.
                fileBrowserController.getSelectedUiItems().get(0).showRenameInput();
            });
            this.copy.setOnAction((event) -> {
                fileBrowserController.copyCutPressed(ItemAction.COPY);
            });
            this.cut.setOnAction((event) -> {
                fileBrowserController.copyCutPressed(ItemAction.MOVE);
            });
            this.delete.setOnAction((event) -> {
                fileBrowserController.delete();
            });
            this.export.setOnAction((event) -> {
                fileBrowserController.exportPressed();
            });
            this.encrypt.setOnAction((event) -> {
                fileBrowserController.encryptPressed();
            });
            this.decrypt.setOnAction((event) -> {
                fileBrowserController.decryptPressed();
            });
            // Add and Remove both call onFavoriteClicked; which of the two the user can pick is
            // decided when the Edit menu opens.
            this.addFavoriteItem.setOnAction((event) -> {
                fileBrowserController.onFavoriteClicked();
            });
            this.removeFavoriteItem.setOnAction((event) -> {
                fileBrowserController.onFavoriteClicked();
            });

            this.refresh.setOnAction((event) -> {
                fileBrowserController.refreshPressed();
            });
            this.paste.setOnAction((event) -> {
                fileBrowserController.pastePressed();
            });
            this.newFolder.setOnAction((event) -> {
                fileBrowserController.newFolderPressed();
            });
            this.uploadFiles.setOnAction((event) -> {
                fileBrowserController.uploadFilesPressed();
            });
            this.uploadFolders.setOnAction((event) -> {
                fileBrowserController.uploadFoldersPressed();
            });
            this.sortByEncrypted.setOnAction((event) -> {
                fileBrowserController.sortByEncryptedPressed();
            });
            this.sortByName.setOnAction((event) -> {
                fileBrowserController.sortByNamePressed();
            });
            this.sortBySize.setOnAction((event) -> {
                fileBrowserController.sortBySizePressed();
            });
            this.sortByCreated.setOnAction((event) -> {
                fileBrowserController.sortByCreatedPressed();
            });
            this.sortByLastAccessed.setOnAction((event) -> {
                fileBrowserController.sortByAccessedPressed();
            });
            this.sortByLastModified.setOnAction((event) -> {
                fileBrowserController.sortByModifiedPressed();
            });

            // Paste is enabled when the overview controller holds files copied inside the app.
            // Otherwise it is enabled only when the system clipboard holds a non-empty list of
            // files, for example files copied in another application.
            this.fileMenu.setOnShowing((event) -> {
                if (!fileBrowserController.getOverviewController().getCopiedFiles().isEmpty()) {
                    this.paste.setDisable(false);
                } else {
                    this.paste.setDisable(!Clipboard.getSystemClipboard().hasFiles() || Clipboard.getSystemClipboard().getFiles().isEmpty());
                }
            });

            this.editMenu.setOnShowing((event) -> {
                // With several items selected, Open and Rename are off and the encrypt labels
                // switch to their All forms. With zero or one item selected, they return to the
                // single forms.
                if (fileBrowserController.getSelectedUiItems().size() > 1) {
                    this.open.setDisable(true);
                    this.rename.setDisable(true);
                    this.encrypt.setText(StringUtils.getString("LAB_EncryptAll"));
                    this.decrypt.setText(StringUtils.getString("LAB_DecryptAll"));
                } else {
                    this.open.setDisable(false);
                    this.rename.setDisable(false);
                    this.encrypt.setText(StringUtils.getString("LAB_Encrypt"));
                    this.decrypt.setText(StringUtils.getString("LAB_Decrypt"));
                }
                // The favorite items are updated only for a single selection. With none or several
                // selected, they keep whatever state the last showing left them in.
                if (fileBrowserController.getSelectedUiItems().size() == 1) {
                    if (fileBrowserController.getSelectedUiItems().get(0).getDataItem().getMobileLocationItem().isFavorite()) {
                        this.addFavoriteItem.setDisable(true);
                        this.removeFavoriteItem.setDisable(false);
                    } else {
                        this.addFavoriteItem.setDisable(false);
                        this.removeFavoriteItem.setDisable(true);
                    }
                }
                MobileLocation location = fileBrowserController.getCurrentMobileLocation();
                DirectoryBrowser model = fileBrowserController.getBrowserViewModel();
                // Copy and Cut are turned off only when the current location lacks the capability
                // and at least one file is selected, so a selection of directories alone leaves
                // them on.
                this.copy.setDisable(!location.supports(Capability.COPY_FILE) && model.getSelectedFiles().size() > 0);
                this.cut.setDisable(!location.supports(Capability.MOVE_FILE) && model.getSelectedFiles().size() > 0);
                // Rename is decided again here from the model's selection count, replacing what
                // the branch above set; the two capability checks below can then only turn it off.
                // Example: one file selected in a location without RENAME_FILE is enabled on this
                // line, then disabled by the next check.
                this.rename.setDisable(model.getSelectedItems().size() != 1);
                if (!location.supports(Capability.RENAME_FILE) && model.getSelectedFiles().size() == 1)
                    this.rename.setDisable(true);
                if (!location.supports(Capability.RENAME_FOLDER) && model.getSelectedDirectories().size() == 1)
                    this.rename.setDisable(true);
            });
        }
    }
}
