/*
 * Builds the right-click menu for a browser item, labelled with the item's name, and adapts its
 * entries to the current storage location and the selection. The constructor loads the FXML
 * layout, sets icons, disables copy, move or rename with an explanatory tooltip when the location
 * lacks the matching capability, sets the favorite entry from the item's state, and shows encrypt,
 * decrypt or both depending on the encryption state of the selected items. Each click handler
 * detaches the menu via removeItemContextMenu, which also clears the browser's reference, and
 * delegates to the file browser or the item. getCustomHeight counts the menu's children, so it
 * reflects the encrypt and decrypt rows the constructor added or removed.
 */
package com.zenrodor.java.ui.controller.browser.contextMenu;

import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.browser.item.BrowserItem;
import com.zenrodor.java.ui.browser.item.ItemAction;
import com.zenrodor.java.ui.controller.browser.AbstractFileBrowser;
import com.zenrodor.java.ui.controller.browser.browserItem.AbstractBrowserItem;
import com.zenrodor.java.ui.util.platform.UiResources;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class ItemContextMenu extends AnchorPane {

	@FXML
	VBox menu;

	@FXML
	Label fileName;

	@FXML
	ImageView openView;

	@FXML
	ImageView renameView;

	@FXML
	HBox renameHBox;

	@FXML
	StackPane renameStackPane;

	@FXML
	ImageView copyView;

	@FXML
	HBox copyHBox;

	@FXML
	StackPane copyStackPane;

	@FXML
	ImageView moveView;

	@FXML
	HBox moveHBox;

	@FXML
	StackPane moveStackPane;

	@FXML
	ImageView deleteView;

	@FXML
	ImageView exportToView;

	@FXML
	HBox exportHBox;

	@FXML
	StackPane exportStackPane;

	@FXML
	HBox encryptHBox;

	@FXML
	ImageView encryptView;

	@FXML
	StackPane encryptStackPane;

	@FXML
	Label encrypt;

	@FXML
	HBox decryptHBox;

	@FXML
	ImageView decryptView;

	@FXML
	StackPane decryptStackPane;

	@FXML
	Label decrypt;

	@FXML
	ImageView favoriteView;

	@FXML
	Label favorite;

	private String fxmlpath = "/views/fileBrowser/contextMenu/itemContextMenu.fxml";

	private AbstractFileBrowser fileBrowser;

	private AbstractBrowserItem item;

	public ItemContextMenu(AbstractFileBrowser fileBrowser, AbstractBrowserItem item) {

		// Loads the layout before any of the @FXML fields below is dereferenced.
		UiResources.loadFxml(fxmlpath, this);

		this.item = item;
		this.fileBrowser = fileBrowser;

		fileName.setText(item.getDataItem().getName());

		this.openView.setImage(UiResources.getImage("appbar.page.text.png"));
		this.renameView.setImage(UiResources.getImage("appbar.page.edit.png"));
		this.copyView.setImage(UiResources.getImage("appbar.page.duplicate.png"));
		this.moveView.setImage(UiResources.getImage("appbar.page.arrow.png"));
		this.deleteView.setImage(UiResources.getImage("appbar.page.delete.png"));
		this.exportToView.setImage(UiResources.getImage("appbar.page.download.png"));
		this.decryptView.setImage(UiResources.getImage("appbar.page.heartbreak.png"));
		this.encryptView.setImage(UiResources.getImage("appbar.page.heart.png"));

		this.openView.setFitWidth(20);
		this.renameView.setFitWidth(20);
		this.copyView.setFitWidth(20);
		this.moveView.setFitWidth(20);
		this.deleteView.setFitWidth(20);
		this.exportToView.setFitWidth(20);
		this.decryptView.setFitWidth(20);
		this.encryptView.setFitWidth(20);

		// Copy is disabled only when the location lacks COPY_FILE and at least one file is
		// selected; with no selected files the entry stays enabled even without the capability.
		// Move below follows the same rule with MOVE_FILE.
		if (!fileBrowser.getCurrentMobileLocation().isOperationSupported(Capability.COPY_FILE)
				&& item.getBrowser().getBrowserViewModel().getSelectedFiles().size() > 0) {
			this.copyHBox.setDisable(true);
			this.copyView.setImage(UiResources.getImage("appbar.page.duplicate.disabled.png"));

			Tooltip.install(copyStackPane, new Tooltip(StringUtils.getString("LAB_OperationNotSupportedByProviderX",
					fileBrowser.getCurrentMobileLocation().getDisplayName())));
		}

		if (!fileBrowser.getCurrentMobileLocation().isOperationSupported(Capability.MOVE_FILE)
				&& item.getBrowser().getBrowserViewModel().getSelectedFiles().size() > 0) {
			this.moveHBox.setDisable(true);
			this.moveView.setImage(UiResources.getImage("appbar.page.arrow.disabled.png"));

			Tooltip.install(moveStackPane, new Tooltip(StringUtils.getString("LAB_OperationNotSupportedByProviderX",
					fileBrowser.getCurrentMobileLocation().getDisplayName())));
		}

		// The capability checked depends on the clicked item: RENAME_FILE for a file,
		// RENAME_FOLDER for a directory, so a location that renames files but not folders disables
		// rename only when a folder is clicked.
		if (!fileBrowser.getCurrentMobileLocation().isOperationSupported(Capability.RENAME_FILE) && !item.getDataItem().isDirectory()) {
			this.renameHBox.setDisable(true);
			this.renameView.setImage(UiResources.getImage("appbar.page.edit.disabled.png"));

			Tooltip.install(renameStackPane, new Tooltip(StringUtils.getString("LAB_OperationNotSupportedByProviderX",
					fileBrowser.getCurrentMobileLocation().getDisplayName())));
		} else if (!fileBrowser.getCurrentMobileLocation().isOperationSupported(Capability.RENAME_FOLDER) && item.getDataItem().isDirectory()) {
			this.renameHBox.setDisable(true);
			this.renameView.setImage(UiResources.getImage("appbar.page.edit.disabled.png"));

			Tooltip.install(renameStackPane, new Tooltip(StringUtils.getString("LAB_OperationNotSupportedByProviderX",
					fileBrowser.getCurrentMobileLocation().getDisplayName())));
		}

		updateFavoriteView();
		this.favoriteView.setFitWidth(20);

		// With exactly one selected item, only the opposite of its current state is offered, using
		// the singular label.
		if (item.getBrowser().getBrowserViewModel().getSelectedItems().size() == 1) {
			if (item.getDataItem().isEncrypted()) {

				decrypt.setText(StringUtils.getString("LAB_Decrypt"));
				showOnlyDecryt();
			} else {
				encrypt.setText(StringUtils.getString("LAB_Encrypt"));
				showOnlyEncrypt();
			}
		} else {

			// Several or no selected items: a mix shows both entries with the "All" labels, all
			// encrypted shows only decrypt, all unencrypted only encrypt. Example: three selected
			// with one encrypted sets both flags and shows both rows. With no selected items
			// neither flag is set, so the encrypt and decrypt rows stay as the layout defined
			// them.
			boolean foundEncrypted = false;
			boolean foundDecrypted = false;

			// stop as soon as both kinds of items have been seen
			for (BrowserItem selectedItem : item.getBrowser().getBrowserViewModel().getSelectedItems()) {
				if (foundEncrypted && foundDecrypted)
					break;

				if (selectedItem.isEncrypted())
					foundEncrypted = true;
				else
					foundDecrypted = true;
			}

			if (foundEncrypted && foundDecrypted) {

				encrypt.setText(StringUtils.getString("LAB_EncryptAll"));
				decrypt.setText(StringUtils.getString("LAB_DecryptAll"));

				showEncryptAndDecrypt();
			} else if (foundEncrypted) {
				decrypt.setText(StringUtils.getString("LAB_DecryptAll"));
				showOnlyDecryt();
			} else if (foundDecrypted) {
				encrypt.setText(StringUtils.getString("LAB_EncryptAll"));
				showOnlyEncrypt();
			}
		}
	}

	public VBox getMenu() {
		return menu;
	}

	public double getCustomHeight() {

		double extraHeight = 0;
		// Same formula as the background menu: children count times (24 + extra) plus 3, the extra
		// being 0, 0, 5, 10, 15 for rem 1.0, 1.6, 1.8, 2.2, 2.6 and 0 for any other rem. Example:
		// rem 1.8 with 9 children gives 9 * 29 + 3 = 264.
		if (ZenrodorApp.getRem() == 1.0) {
			extraHeight = 0;
		} else if (ZenrodorApp.getRem() == 1.6) {
			extraHeight = 0;
		} else if (ZenrodorApp.getRem() == 1.8) {
			extraHeight = 5;
		} else if (ZenrodorApp.getRem() == 2.2) {
			extraHeight = 10;
		} else if (ZenrodorApp.getRem() == 2.6) {
			extraHeight = 15;
		}

		return (this.menu.getChildren().size() * (extraHeight + 24) + 3);
	}

	public double getCustomWidth() {
		return (this.menu.getMaxWidth() - ZenrodorApp.getRem());
	}

	public void onOpenClicked(MouseEvent event) {
		removeItemContextMenu();
		fileBrowser.openPressed();
		event.consume();
	}

	public void onRenameClicked(MouseEvent event) {
		removeItemContextMenu();
		// Rename goes to the item itself, which is asked to show its rename input, rather than to
		// the browser.
		item.showRenameInput();
		event.consume();
	}

	public void onCopyClicked(MouseEvent event) {
		removeItemContextMenu();
		// Copy and move share one browser entry point and differ only in the ItemAction passed.
		fileBrowser.copyCutPressed(ItemAction.COPY);
		event.consume();
	}

	public void onMoveClicked(MouseEvent event) {
		removeItemContextMenu();
		fileBrowser.copyCutPressed(ItemAction.MOVE);
		event.consume();
	}

	public void onDeleteClicked(MouseEvent event) {
		removeItemContextMenu();
		fileBrowser.delete();
		event.consume();
	}

	public void onExportToClicked(MouseEvent event) {
		removeItemContextMenu();
		fileBrowser.exportPressed();
		event.consume();
	}

	public void onEncryptClicked(MouseEvent event) {
		removeItemContextMenu();
		fileBrowser.encryptPressed();
		event.consume();
	}

	public void onDecryptClicked(MouseEvent event) {
		removeItemContextMenu();
		fileBrowser.decryptPressed();
		event.consume();
	}

	public void onFavoriteClicked(MouseEvent event) {
		// Unlike the other handlers, the menu is removed last, after the favorite view is
		// refreshed and the browser has handled the click.
		updateFavoriteView();
		fileBrowser.onFavoriteClicked();
		removeItemContextMenu();
		event.consume();
	}

	private void updateFavoriteView() {
		// Icon and label follow the item's current favorite flag: a favorite offers removal,
		// anything else offers adding.
		if (item.getDataItem().getMobileLocationItem().isFavorite()) {
			favoriteView.setImage(UiResources.getImage("appbar.star.delete.png"));
			favorite.setText(StringUtils.getString("LAB_Remove_Favorites"));
		} else {
			favoriteView.setImage(UiResources.getImage("appbar.star.add.png"));
			favorite.setText(StringUtils.getString("LAB_Add_Favorites"));
		}
	}

	private void showOnlyEncrypt() {
		// Adding appends the row at the end of the menu, and the contains checks keep each row
		// present at most once.
		if (!menu.getChildren().contains(encryptStackPane)) {
			menu.getChildren().add(encryptStackPane);
		}
		if (menu.getChildren().contains(decryptStackPane)) {
			menu.getChildren().remove(decryptStackPane);
		}
	}

	private void showOnlyDecryt() {
		if (!menu.getChildren().contains(decryptStackPane)) {
			menu.getChildren().add(decryptStackPane);
		}
		if (menu.getChildren().contains(encryptStackPane)) {
			menu.getChildren().remove(encryptStackPane);
		}
	}

	private void showEncryptAndDecrypt() {
		if (!menu.getChildren().contains(encryptStackPane)) {
			menu.getChildren().add(encryptStackPane);
		}
		if (!menu.getChildren().contains(decryptStackPane)) {
			menu.getChildren().add(decryptStackPane);
		}
	}

	public void removeItemContextMenu() {
		// As in the background menu, the check makes repeated calls harmless, and the browser's
		// item-menu reference is cleared every time.
		if (fileBrowser.getContentPane().contains(this)) {
			fileBrowser.getContentPane().remove(this);
		}
		this.fileBrowser.setItemContextMenu(null);
	}
}
