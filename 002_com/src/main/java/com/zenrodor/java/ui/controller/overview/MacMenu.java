/*
 * Builds the File and Edit menus for the macOS menu bar and wires each item to the matching action
 * of a file browser. The main constructor creates all items, puts the two menus into the app's mac
 * menu bar when there is one, and then either registers the handlers or disables both menus. When
 * a browser is given, two showing handlers recheck state each time a menu opens: the File menu
 * enables Paste by looking at the copied files and the system clipboard, and the Edit menu adapts
 * Open, Rename and the encrypt labels to the selection size. enable and disable later toggle both
 * menus as a whole.
 */
package com.zenrodor.java.ui.controller.overview;

import com.zenrodor.java.core.Localization;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.browser.item.ItemAction;
import com.zenrodor.java.ui.controller.browser.AbstractFileBrowser;
import com.zenrodor.java.ui.session.SessionContainer;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.Clipboard;

/**
 * @Description   MacMenu for macOS SystemMenu
 */
public class MacMenu {

  /**
   * fileMenu and refresh are created as field initializers, before either constructor body runs.
   * editMenu and sortByMenu are set only in the main constructor, and enable and disable depend on
   * them, so every construction path must go through it.
   */
  private Menu fileMenu = new Menu(Localization.getString("LAB_File")), editMenu,
               sortByMenu;
  MenuItem open, rename;
  private MenuItem copy, cut, delete, export;
  MenuItem encrypt, decrypt;
  private MenuItem refresh = new MenuItem(Localization.getString("LAB_Refresh"));
  MenuItem paste;
  private MenuItem newFolder, uploadFiles, uploadFolders,
  sortByEncrypted, sortByName, sortBySize, sortByCreated, sortByLastAccessed, sortByLastModified;

  /**
   * @Description   The mac menus of 001's session window, which enables them while a browser is shown
   */
  public MacMenu(SessionContainer container) {
    // Delegates to the main constructor with the app instance and no browser, so both menus are
    // installed in the bar but start disabled and their items get no actions.
    this(ZenrodorApp.getInstance(), null);
  }

  /**
   * @Description   Lets the file and edit menus be used while a browser is shown
   */
  public void enable() {
    fileMenu.setDisable(false);
    editMenu.setDisable(false);
  }

  /**
   * @Description   Greys out the file and edit menus while no browser is shown
   */
  public void disable() {
    fileMenu.setDisable(true);
    editMenu.setDisable(true);
  }

  /**
   * @Description   Builds the file and edit menus and installs them in the app's mac menu bar
   */
  public MacMenu(ZenrodorApp app, AbstractFileBrowser browser) {

    // initialize file menu items
    SeparatorMenuItem separat = new SeparatorMenuItem();
    paste = new MenuItem(Localization.getString("LAB_Paste"));
    newFolder = new MenuItem(Localization.getString("LAB_NewFolder"));
    uploadFiles = new MenuItem(Localization.getString("LAB_UploadFiles"));
    uploadFolders = new MenuItem(Localization.getString("LAB_UploadFolders"));

    // sortByMenu becomes a submenu, placed as the last entry of the file menu.
    sortByMenu = new Menu(Localization.getString("LAB_SortBy"));
    sortByEncrypted = new MenuItem(Localization.getString("LAB_Encrypted"));
    sortByName = new MenuItem(Localization.getString("LAB_Name"));
    sortBySize = new MenuItem(Localization.getString("LAB_Size"));
    sortByCreated = new MenuItem(Localization.getString("LAB_Created"));
    sortByLastAccessed = new MenuItem(Localization.getString("DESC_LastAccessed"));
    sortByLastModified = new MenuItem(Localization.getString("DESC_LastModified"));

    sortByMenu.getItems().addAll(sortByEncrypted, sortByName, sortBySize, sortByCreated, sortByLastAccessed, sortByLastModified);

    // add all items to menu
    fileMenu.getItems().addAll(refresh, separat, paste, newFolder, uploadFiles, uploadFolders, sortByMenu);

    // initialize edit menu items
    editMenu = new Menu(Localization.getString("LAB_Edit"));
    open = new MenuItem(Localization.getString("LAB_Open"));
    rename = new MenuItem(Localization.getString("LAB_Rename"));
    copy = new MenuItem(Localization.getString("LAB_Copy"));
    cut = new MenuItem(Localization.getString("LAB_Cut"));
    delete = new MenuItem(Localization.getString("LAB_Delete"));
    export = new MenuItem(Localization.getString("LAB_Export"));
    encrypt = new MenuItem(Localization.getString("LAB_Encrypt"));
    decrypt = new MenuItem(Localization.getString("LAB_Decrypt"));

    // add all items to menu
    editMenu.getItems().addAll(open, rename, copy, cut, delete, export, encrypt, decrypt);

    // clear and add menus to mac menu bar (there is one on macOS only)
    if (app.getMacMenu() != null) {
      // Removes every menu the bar holds before adding these two, so a newly built MacMenu
      // replaces the earlier menus instead of being appended next to them.
      app.getMacMenu().getMenus().removeAll(app.getMacMenu().getMenus());
      app.getMacMenu().getMenus().addAll(fileMenu, editMenu);
    }

    // handle menu item actions
    if (browser != null) {
      // This runs each time the File menu opens, because the copied files and the clipboard can
      // change between openings.
      fileMenu.setOnShowing(new EventHandler<Event>() {
        @Override
        public void handle(Event event) {

          // Paste is disabled only when no files are copied inside the app and the system
          // clipboard holds no files; hasFiles is checked first, so getFiles is called only when
          // it is true. For example, no copied files and a clipboard holding only text disables
          // Paste, while any one copied file enables it.
          if (browser.getOverviewController().getCopiedFiles().isEmpty() && (!Clipboard.getSystemClipboard().hasFiles() || Clipboard.getSystemClipboard().getFiles().isEmpty()))
            paste.setDisable(true);
          else
            paste.setDisable(false);
        }
      });

      // The handlers from here on pass the click straight to the browser; they are registered only
      // on this path, so items built without a browser carry no actions.
      refresh.setOnAction(new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
          browser.refreshPressed();
        }
      });

      paste.setOnAction(new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
          browser.pastePressed();
        }
      });
      newFolder.setOnAction(new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
          browser.newFolderPressed();
        }
      });
      uploadFiles.setOnAction(new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
          browser.uploadFilesPressed();
        }
      });
      uploadFolders.setOnAction(new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
          browser.uploadFoldersPressed();
        }
      });

      sortByEncrypted.setOnAction(new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
          browser.sortByEncryptedPressed();
        }
      });
      sortByName.setOnAction(new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
          browser.sortByNamePressed();
        }
      });
      sortBySize.setOnAction(new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
          browser.sortBySizePressed();
        }
      });
      sortByCreated.setOnAction(new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
          browser.sortByCreatedPressed();
        }
      });
      sortByLastAccessed.setOnAction(new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
          browser.sortByAccessedPressed();
        }
      });
      sortByLastModified.setOnAction(new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
          browser.sortByModifiedPressed();
        }
      });

      // Like the File menu check, this runs each time the Edit menu opens, so it always reflects
      // the current selection.
      editMenu.setOnShowing(new EventHandler<Event>() {
        @Override
        public void handle(Event event) {

          // With more than one item selected, Open and Rename are disabled and the encrypt and
          // decrypt items switch to their "all" labels. With zero or one item selected, both are
          // enabled again and the single labels come back; for example, a selection of 3 disables
          // Open, and a selection of 1 enables it.
          if (browser.getSelectedUiItems().size() > 1) {
            open.setDisable(true);
            rename.setDisable(true);
            encrypt.setText(Localization.getString("LAB_EncryptAll"));
            decrypt.setText(Localization.getString("LAB_DecryptAll"));
          }
          else {
            open.setDisable(false);
            rename.setDisable(false);
            encrypt.setText(Localization.getString("LAB_Encrypt"));
            decrypt.setText(Localization.getString("LAB_Decrypt"));
          }
        }
      });

      open.setOnAction(new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
          browser.openPressed();
        }
      });
      rename.setOnAction(new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
          browser.renamePressed();
        }
      });
      copy.setOnAction(new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
          // Copy and cut call the same browser method and differ only in the action passed: COPY
          // here, MOVE for cut.
          browser.copyCutPressed(ItemAction.COPY);
        }
      });
      cut.setOnAction(new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
          browser.copyCutPressed(ItemAction.MOVE);
        }
      });
      delete.setOnAction(new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
          browser.deletePressed();
        }
      });
      export.setOnAction(new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
          browser.exportPressed();
        }
      });
      encrypt.setOnAction(new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
          browser.encryptPressed();
        }
      });
      decrypt.setOnAction(new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
          browser.decryptPressed();
        }
      });
    }
    else {
      // With no browser, both menus stay greyed out until enable is called; even then their items
      // have no action handlers.
      fileMenu.setDisable(true);
      editMenu.setDisable(true);
    }
  }
}
