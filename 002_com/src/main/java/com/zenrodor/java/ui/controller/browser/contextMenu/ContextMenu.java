/*
 * Builds the file browser's background right-click menu from an FXML layout, styles its icons, and
 * routes each menu click to the matching action on the owning file browser. The constructor loads
 * the layout, stores the browser and overview controller, decides once whether paste is available,
 * then sizes icons and rows and shows the current location's provider name. Every handler first
 * detaches the menu through removeContextMenu, which also clears the browser's reference to it,
 * and only then asks the browser to act. Callers size the popup with getCustomHeight and
 * getCustomWidth, which depend on the app's rem value.
 */
package com.zenrodor.java.ui.controller.browser.contextMenu;

import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.countries.ProviderLabels;
import com.zenrodor.java.ui.controller.browser.AbstractFileBrowser;
import com.zenrodor.java.ui.controller.overview.OverviewController;
import com.zenrodor.java.ui.util.platform.UiResources;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class ContextMenu extends AnchorPane {

	@FXML
	HBox pastePane;

	@FXML
	VBox menu;

	@FXML
	ImageView refreshView;

	@FXML
	ImageView pasteView;

	@FXML
	ImageView newFolderView;

	@FXML
	ImageView uploadFilesView;

	@FXML
	ImageView uploadFoldersView;

	@FXML
	ImageView sortView;

	@FXML
	HBox pasteHbox;

	@FXML
	HBox refreshHbox;

	@FXML
	HBox newfolderHbox;

	@FXML
	HBox uploadFilesHbox;

	@FXML
	HBox uploadFoldersHbox;

	@FXML
	HBox sortHbox;

	@FXML
	Label providerLabel;

	private AbstractFileBrowser fileBrowser;

	private OverviewController overviewController;

	private String fxmlpath = "/views/fileBrowser/contextMenu/contextMenu.fxml";

	public ContextMenu(AbstractFileBrowser fileBrowser, OverviewController overviewController) {

		// Loads the layout before any of the @FXML fields below is dereferenced.
		UiResources.loadFxml(fxmlpath, this);

		this.fileBrowser = fileBrowser;

		this.overviewController = overviewController;

		// Runs only after overviewController is assigned, since the check reads its copied files;
		// the paste state is decided here once and is not refreshed while the menu stays open.
		this.checkAndSetPaste();

		refreshView.setImage(UiResources.getImage("appbar.refresh.png"));
		newFolderView.setImage(UiResources.getImage("appbar.folder.png"));
		uploadFilesView.setImage(UiResources.getImage("appbar.cloud.upload.png"));
		uploadFoldersView.setImage(UiResources.getImage("appbar.cloud.upload.png"));
		sortView.setImage(UiResources.getImage("sort.png"));

		refreshView.setFitWidth(20);
		newFolderView.setFitWidth(20);
		uploadFilesView.setFitWidth(20);
		uploadFoldersView.setFitWidth(20);
		pasteView.setFitWidth(20);
		sortView.setFitWidth(20);

		pasteHbox.setMinWidth(28);
		refreshHbox.setMinWidth(28);
		newfolderHbox.setMinWidth(28);
		uploadFilesHbox.setMinWidth(28);
		uploadFoldersHbox.setMinWidth(28);
		sortHbox.setMinWidth(28);

		pasteHbox.setMinHeight(20);
		refreshHbox.setMinHeight(20);
		newfolderHbox.setMinHeight(20);
		uploadFilesHbox.setMinHeight(20);
		uploadFoldersHbox.setMinHeight(20);
		sortHbox.setMinHeight(20);

		this.providerLabel.setText(ProviderLabels.getDisplayName(fileBrowser.getCurrentMobileLocation().getProvider()));
	}

	public VBox getMenu() {
		return menu;
	}

	public double getCustomHeight() {

		// Height is one row per menu child, each 24 plus a rem-dependent extra, plus 3; rem is
		// matched exactly against five values and any other rem leaves the extra at 0. Example:
		// rem 2.2 with 6 children gives 6 * (10 + 24) + 3 = 207.
		double extraHeight = 0;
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

	public void onRefreshClicked(MouseEvent event) {
		removeContextMenu();
		this.fileBrowser.refreshPressed();
		// Consuming the event stops the click from being dispatched further to nodes beneath the
		// menu.
		event.consume();
	}

	public void onPasteClicked(MouseEvent event) {
		removeContextMenu();
		this.fileBrowser.pastePressed();
		event.consume();
	}

	public void onNewFolderClicked(MouseEvent event) {
		removeContextMenu();
		this.fileBrowser.newFolderPressed();
		event.consume();
	}

	public void onUploadFilesClicked(MouseEvent event) {
		removeContextMenu();
		this.fileBrowser.uploadFilesPressed();
		event.consume();
	}

	public void onUploadFoldersClicked(MouseEvent event) {
		removeContextMenu();
		this.fileBrowser.uploadFoldersPressed();
		event.consume();
	}

	/**
	 * Unlike the handlers above, the sort handlers take no event and consume nothing.
	 */
	public void onSortByEncryptedClicked() {
		removeContextMenu();
		fileBrowser.sortByEncryptedPressed();
	}

	public void onSortByNameClicked() {
		removeContextMenu();
		fileBrowser.sortByNamePressed();
	}

	public void onSortBySizeClicked() {
		removeContextMenu();
		fileBrowser.sortBySizePressed();
	}

	public void onSortByCreatedClicked() {
		removeContextMenu();
		fileBrowser.sortByCreatedPressed();
	}

	public void onSortByLastAccessedClicked() {
		removeContextMenu();
		fileBrowser.sortByAccessedPressed();
	}

	public void onSortByLastModifiedClicked() {
		removeContextMenu();
		fileBrowser.sortByModifiedPressed();
	}

	private void checkAndSetPaste() {
		// Paste is disabled only when both sources are empty: no files copied within the app, and
		// the system clipboard either holds no files or an empty file list.
		if (this.overviewController.getCopiedFiles().isEmpty() && (!Clipboard.getSystemClipboard().hasFiles() || Clipboard.getSystemClipboard().getFiles().isEmpty())) {
			pastePane.setDisable(true);
			pasteView.setImage(UiResources.getImage("appbar.clipboard.paste.disabled.png"));
		} else {
			pastePane.setDisable(false);
			pasteView.setImage(UiResources.getImage("appbar.clipboard.paste.png"));
		}
	}

	public void removeContextMenu() {
		// The presence check lets this run even when the menu was already removed; the browser's
		// reference is cleared either way.
		if (fileBrowser.getContentPane().contains(this)) {
			fileBrowser.getContentPane().remove(this);
		}
		this.fileBrowser.setContextMenu(null);
	}
}
