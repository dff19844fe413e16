/*
 * Shows one file or folder tile in a JavaFX file browser. It loads its FXML layout, keeps the
 * BrowserItem it displays, and turns mouse and drag events into selection changes, context menus,
 * copy, move, import and rename calls on the owning AbstractFileBrowser. Selection state lives in
 * the browser's view model; this node mirrors it through style classes and reports changes to the
 * browser's changed listener. Drags out of the app put a temporary dummy file on the dragboard and
 * use a FileSystemWatcher to find where it lands, so the real items can be saved there. Item state
 * events from MobileLocationEventBus drive the progress bar, and subclasses supply the icon,
 * spinner, rename field and the pane whose style classes mark selection.
 */
package com.zenrodor.java.ui.controller.browser.browserItem;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.support.Platform2;
import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.location.FileItem;
import com.zenrodor.java.storage.events.ItemStateEventFilter;
import com.zenrodor.java.storage.events.MobileLocationEventBus;
import com.zenrodor.java.location.sync.ItemStateEvent;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.browser.item.BrowserItem;
import com.zenrodor.java.ui.controller.browser.AbstractFileBrowser;
import com.zenrodor.java.ui.controller.browser.FileSystemWatcher;
import com.zenrodor.java.ui.controller.browser.contextMenu.ItemContextMenu;
import com.zenrodor.java.ui.controller.dialog.ProgressDialog;
import com.zenrodor.java.ui.controller.overview.OverviewController;
import com.zenrodor.java.ui.controller.popup.ErrorPopup;
import com.zenrodor.java.ui.util.enums.ButtonType;
import com.zenrodor.java.ui.util.platform.UiResources;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import net.engio.mbassy.listener.Filter;
import net.engio.mbassy.listener.Handler;

public abstract class AbstractBrowserItem extends StackPane {

	@FXML
	ImageView icon;

	@FXML
	Label name;

	@FXML
	ImageView badgeIcon;

	protected AbstractFileBrowser browser;

	/**
	 * Holds the progress bar; it is built hidden in the constructor and toggled by showProgress
	 * and removeProgress.
	 */
	protected AnchorPane progressPane;

	protected ProgressBar progressBar;

	protected BrowserItem dataItem;

	protected OverviewController overviewController;

	protected Pane overviewGroundPane;

	protected TextField inputField;

	/**
	 * Suffix added to the typed name in renameItem when not null, e.g. typing report with .pdf
	 * here renames to report.pdf.
	 */
	protected String renameExtension;

	// DragAndDrop-Data
	protected ChangeListener dragAndDropFileListener;

	/**
	 * Location items to write out once the dummy file is found; rebuilt at each drag start and
	 * cleared after a save.
	 */
	protected ArrayList<MobileLocationItem> draggedFileList = new ArrayList<MobileLocationItem>();

	/**
	 * Empty temporary file placed on the dragboard so other programs see a file drop; its unique
	 * name lets the watcher recognise the folder it was dropped into.
	 */
	protected File dummyFile;

	/**
	 * A new watcher is created at each drag start and reports matching paths to
	 * dragAndDropFileListener.
	 */
	protected FileSystemWatcher fileSystemWatcher;

	/**
	 * Creates a new instance with the given properties.
	 */
	public AbstractBrowserItem(BrowserItem browserItem, AbstractFileBrowser browser, OverviewController overviewController, String path) {

		// Runs first so FXML-injected fields such as icon and name exist before createIcon is
		// called below.
		UiResources.loadFxml(path, this);
		dataItem = browserItem;
		this.browser = browser;
		this.overviewGroundPane = overviewController.getOverviewGroundPane();
		this.overviewController = overviewController;

		progressPane = new AnchorPane();
		progressPane.setVisible(false);
		progressBar = new ProgressBar(0.0);
		progressBar.getStyleClass().add("iconProgressBar");
		AnchorPane.setTopAnchor(progressBar, 0.0);
		progressPane.getChildren().add(progressBar);

		// once the dragged dummy file shows up in a folder, the dragged items are saved there and the dummy is deleted
		this.dragAndDropFileListener = new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> ov, String oldValue, String newValue) {
				try {
					// newValue is the path where a file with the dummy's name appeared; its folder
					// part, e.g. /home/u/Desktop from /home/u/Desktop/abc123.tmp, becomes the save
					// target for every dragged item. A NullPointerException, such as when no dummy
					// exists, is swallowed and nothing is saved.
					if (newValue.contains(dummyFile.getName())) {
						for (MobileLocationItem dragFileItem : draggedFileList) {
							browser.getCurrentMobileLocation().saveTo(dragFileItem, newValue.substring(0, newValue.lastIndexOf(File.separator)));
						}

						File deleteFile = new File(newValue);
						if (deleteFile.exists()) {
							// The dummy is removed from the drop folder so only the saved items
							// remain there.
							deleteFile.delete();
						}

						draggedFileList.clear();
					}
				} catch (NullPointerException exception) {

				}
			}
		};

		// Called after the progress pane and drag listener are set up, so a subclass's createIcon
		// can use them.
		createIcon();

		// Registers with the bus so onItemChanged receives item state events that pass its filter.
		MobileLocationEventBus.getBus().subscribe(this);
	}

	/**
	 * Gets the X value.
	 *
	 * @return the X value
	 */
	public double getX() {
		return getLayoutX();
	}

	/**
	 * Gets the Y value.
	 *
	 * @return the Y value
	 */
	public double getY() {
		return getLayoutY();
	}

	/**
	 * Gets the image.
	 *
	 * @return the image.
	 */
	public Image getImage() {
		return icon.getImage();
	}

	/**
	 * Gets the browser.
	 *
	 * @return the browser.
	 */
	public AbstractFileBrowser getBrowser() {
		return browser;
	}

	/**
	 * Gets the Data-Item.
	 *
	 * @return the Data-Item
	 */
	public BrowserItem getDataItem() {
		return dataItem;
	}

	public abstract void createIcon();

	public abstract void removeSpinner();

	public abstract void showSpinner();

	public abstract ObservableList<String> getStyleClassPane();

	public abstract void showRenameInput();

	public abstract void removeRenameInput();

	public void setCut(boolean isCut) {
		if (isCut) {
			icon.getStyleClass().add("isCut");
		} else {
			icon.getStyleClass().remove("isCut");
		}
	}

	public void setSelected(boolean isSelected) {
		if (isSelected) {
			// Guarded because an ObservableList accepts duplicates while remove drops only one
			// occurrence, so a second add would leave the tile marked after deselecting.
			if (!getStyleClassPane().contains("isSelected")) {
				getStyleClassPane().add("isSelected");
			}
		} else {
			getStyleClassPane().remove("isSelected");
		}
	}

	public void setStyleClass(String className) {
		getStyleClass().add(className);
	}

	public void setProgress(double progress) {
		Platform2.runAsync(() -> {
			progressBar.setProgress(progress);
		});
	}

	public void onMouseClicked(MouseEvent event) {
		// Disabled items ignore clicks entirely, leaving menus, rename input and selection
		// untouched.
		if (getDataItem().isEnabled()) {
			getBrowser().removeItemContextMenu();
			getBrowser().removeBrowserContextMenu();
			getBrowser().removeRenameInput(getBrowser().getRenameItem());

			if (event.getButton() == MouseButton.SECONDARY || (Platform2.isMac() && event.isControlDown() && event.getButton() == MouseButton.PRIMARY)) {
				// With at most one item selected, the selection is replaced by this item, which
				// becomes the anchor. With several selected, the selection is kept only if it
				// already contains this item, so the menu acts on the whole group.
				if (getBrowser().getBrowserViewModel().getSelectedItems().size() <= 1) {
					getBrowser().getBrowserViewModel().clearSelection();
					getDataItem().setSelected(true);
					getBrowser().getBrowserViewModel().setSelectionAnchor(getDataItem());
					showItemContextMenu(event, getBrowser());
				} else {
					if (!getBrowser().getBrowserViewModel().getSelectedItems().contains(getDataItem())) {
						getBrowser().getBrowserViewModel().clearSelection();
					}
					getDataItem().setSelected(true);
					showItemContextMenu(event, getBrowser());
				}

			} else if (event.getButton() == MouseButton.PRIMARY) {
				if (getBrowser().getRenameItem() != this) {
					getBrowser().removeRenameInput(getBrowser().getRenameItem());
				}

				int clickCount = event.getClickCount();

				// Without the shortcut key every primary click clears the selection first, so a
				// plain shift click replaces it with a new range while shortcut clicks add to it.
				if (!event.isShortcutDown()) {
					getBrowser().getBrowserViewModel().clearSelection();
				}

				if (clickCount == 1 && event.isShiftDown() && event.isShortcutDown()) {
					if (getBrowser().getBrowserViewModel().getSelectionAnchor() == null) {
						getBrowser().getBrowserViewModel().setSelectionAnchor(getDataItem());
					} else {
						shiftSelect(getDataItem());
					}
				} else if (clickCount == 1 && event.isShiftDown()) {
					if (getBrowser().getBrowserViewModel().getSelectionAnchor() == null) {
						getBrowser().getBrowserViewModel().setSelectionAnchor(getDataItem());
						getDataItem().setSelected(true);
					} else {
						shiftSelect(getDataItem());
					}
				} else if (clickCount == 1 && event.isShortcutDown()) {
					// A shortcut click toggles this item and makes it the anchor for later shift
					// clicks.
					getDataItem().setSelected(!getDataItem().isSelected());
					getBrowser().getBrowserViewModel().setSelectionAnchor(getDataItem());
				} else if (clickCount == 1) {
					getBrowser().getBrowserViewModel().setSelectionAnchor(getDataItem());
					getDataItem().setSelected(true);
				} else if (clickCount == 2) {
					if (getDataItem().isDirectory()) {
						getBrowser().load(getDataItem().getMobileLocationItem());
					} else {
						getDataItem().setSelected(true);
						getBrowser().openPressed();
					}
				}
			}
			event.consume();
			// Fires for every enabled click, even one that changes nothing, so listeners re-read
			// the selection.
			browser.getBrowserChangedListener().onBrowserChanged();
		}
	}

	/**
	 * Selects every view model item between the selection anchor and stopMarkedItem, inclusive,
	 * stepping up or down by index. The direction comes from comparing the anchor with this item's
	 * own index, so callers pass this item's data item. Example: anchor at 2 and this item at 5
	 * selects 2 through 5; anchor at 5 and item at 2 walks 5, 4, 3, 2. Items already selected stay
	 * selected.
	 */
	public void shiftSelect(BrowserItem stopMarkedItem) {
		if (getBrowser().getBrowserViewModel().indexOf(getBrowser().getBrowserViewModel().getSelectionAnchor()) <= getBrowser().getBrowserViewModel().indexOf(getDataItem())) {
			for (int i = getBrowser().getBrowserViewModel().indexOf(getBrowser().getBrowserViewModel().getSelectionAnchor()); i <= getBrowser().getBrowserViewModel().indexOf(stopMarkedItem); i++) {
				((BrowserItem) getBrowser().getBrowserViewModel().getItem(i)).setSelected(true);
			}
		} else {
			for (int i = getBrowser().getBrowserViewModel().indexOf(getBrowser().getBrowserViewModel().getSelectionAnchor()); i >= getBrowser().getBrowserViewModel().indexOf(stopMarkedItem); i--) {
				((BrowserItem) getBrowser().getBrowserViewModel().getItem(i)).setSelected(true);
			}
		}

		browser.getBrowserChangedListener().onBrowserChanged();
	}

	public void removeStyleClass(String className) {
		getStyleClass().remove(className);
	}

	@Handler(filters = { @Filter(ItemStateEventFilter.class) })
	public void onItemChanged(ItemStateEvent event) {
		if (event.getItem().equals(getDataItem().getMobileLocationItem())) {
			// On a failed event the bar is hidden when the item has no running tasks; otherwise
			// the tile is disabled and shows the mean progress of those tasks, e.g. two tasks at
			// 0.2 and 0.6 give 0.4.
			if (event.isFailed()) {
				if (event.getItem().getRunningTasks().isEmpty()) {
					removeProgress();
				} else {
					showProgress();
					// The running tasks are copied so the sum and the count come from one fixed
					// list.
					List<AbstractMobileLocationTask> runningTasks = new ArrayList(event.getItem().getRunningTasks());
					double progress = 0;
					for (AbstractMobileLocationTask task : runningTasks) {
						progress += task.getResult().getProgress();
					}
					progress = progress / runningTasks.size();
					setProgress(progress);
				}
			} else if (event.isDone()) {
				// A done event replaces the data item's location item with the event's item.
				getDataItem().setMobileLocationItem(event.getItem());
			}
		}
	}

	public void onDragDetected(MouseEvent event) {
		// create dummy
		try {
			// The dummy is named after the item in the app data directory; Java adds a random part
			// and .tmp because the suffix is null.
			dummyFile = File.createTempFile(getDataItem().getName(), null, new File(Platform2.getDataDirectory()));
		} catch (IOException exception) {
			Logger.getUi().errorWithThrowable("abstract-browser-item on-drag-detected", exception);
		} catch (IllegalArgumentException iae) {
			// File.createTempFile rejects prefixes shorter than three characters, so the name is
			// retried with ___ appended, e.g. ab becomes ab___.
			try {
				dummyFile = File.createTempFile(getDataItem().getName() + "___", null, new File(Platform2.getDataDirectory()));
			} catch (IOException exception) {
				Logger.getUi().errorWithThrowable("abstract-browser-item on-drag-detected", iae);
			}
		}

		// create fileWatcher
		fileSystemWatcher = new FileSystemWatcher();

		// The root directory is watched, except on Linux where the user's home directory is used.
		String watchPath = File.separator;
		if (Platform2.isLinux()) {
			watchPath = System.getProperty("user.home");
		}

		fileSystemWatcher.watchForDraggedFile(watchPath, dummyFile.getName(), 1, true, this.dragAndDropFileListener);

		draggedFileList.clear();
		// Every selected tile's location item is dragged, plus this one when it is not among them.
		for (AbstractBrowserItem item : getBrowser().getSelectedUiItems()) {
			draggedFileList.add(item.getDataItem().getMobileLocationItem());
		}
		if (!draggedFileList.contains(getDataItem().getMobileLocationItem())) {
			draggedFileList.add(getDataItem().getMobileLocationItem());
		}

		getBrowser().setDraggedFromIntern(true);

		// Dragging an unselected item makes it the sole selection, so the selection handed to the
		// overview below contains it.
		if (!getBrowser().getBrowserViewModel().getSelectedItems().contains(getDataItem())) {
			getBrowser().getBrowserViewModel().clearSelection();
			getDataItem().setSelected(true);
		}

		// The overview controller keeps the dragged items and source location id so a drop on any
		// tile can copy or move from the right location.
		overviewController.setDraggedFiles(getBrowser().getBrowserViewModel().getSelectedItems());
		overviewController.setSourceMobileLocationId(getBrowser().getCurrentMobileLocation().getId());

		Dragboard db = startDragAndDrop(TransferMode.COPY_OR_MOVE);
		ClipboardContent content = new ClipboardContent();

		List<File> tmpFileList = Arrays.asList(dummyFile);
		content.putFiles(tmpFileList);

		// Only the dummy file goes on the dragboard, with the tile's icon as drag image.
		db.clear();
		db.setContent(content);
		db.setDragView(getImage());
		event.consume();
	}

	public void onDragEntered(DragEvent event) {
		// A null gesture source means the drag started outside this application, so it is handled
		// as an external file drop.
		if (event.getGestureSource() == null) {
			getBrowser().setDraggedFromIntern(false);
		} else {
			getBrowser().setDraggedFromIntern(true);
		}

		if (getBrowser().isDraggedFromIntern()) {
			// Internal drags may only drop onto folders, and a folder refuses a drop that includes
			// itself.
			if (!getDataItem().isDirectory()) {
				getBrowser().setAcceptDrop(false);
			} else {
				getStyleClassPane().add("largeIconDragEntered");

				List<BrowserItem> draggedFiles = overviewController.getDraggedFiles();
				for (BrowserItem item : draggedFiles) {

					if (item.equals(getDataItem())) {
						getBrowser().setAcceptDrop(false);
						return;
					}
				}
				getBrowser().setAcceptDrop(true);
			}
		} else if (getDataItem().isDirectory()) {
			getStyleClassPane().add("largeIconDragEntered");

			for (File file : event.getDragboard().getFiles()) {
				if (file.isDirectory()) {
					getBrowser().setAcceptDrop(false);
					return;
				}
			}
			getBrowser().setAcceptDrop(true);
		}
		event.consume();
	}

	public void onDragOver(DragEvent event) {
		// Reads the flag set in onDragEntered; TransferMode.NONE refuses the drop.
		if (getBrowser().isAcceptDrop()) {
			event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
		} else {
			event.acceptTransferModes(TransferMode.NONE);
		}
		event.consume();
	}

	public void onDragExited(DragEvent event) {
		getStyleClassPane().remove("largeIconDragEntered");
		// The exit is passed on to the browser's own onDragEntered handler.
		getBrowser().onDragEntered(event);
	}

	public void onDragDropped(DragEvent event) {
		if (getBrowser().isDraggedFromIntern()) {
			// Internal drops copy or move the stored items from the source location into this
			// item's location item, according to the transfer mode of the drop.
			if (event.getTransferMode().equals(TransferMode.COPY)) {
				getBrowser().copy(ZenrodorApp.getInstance().getZenrodorMobile().getLocations().getById(overviewController.getSourceMobileLocationId()),
						(ArrayList<BrowserItem>) overviewController.getDraggedFiles(), getDataItem().getMobileLocationItem());
			} else if (event.getTransferMode().equals(TransferMode.MOVE)) {
				getBrowser().move(ZenrodorApp.getInstance().getZenrodorMobile().getLocations().getById(overviewController.getSourceMobileLocationId()),
						(ArrayList<BrowserItem>) overviewController.getDraggedFiles(), getDataItem().getMobileLocationItem());
			}
		} else {
			Dragboard db = event.getDragboard();

			List<File> files;
			files = db.getFiles();

			// External files go to encryptCaseDistinction with this folder as target, or for a
			// file tile with the first entry getParents returns for it.
			if (getDataItem().isDirectory()) {
				getBrowser().encryptCaseDistinction((ArrayList<File>) files, getDataItem().getMobileLocationItem());
			} else {
				List<MobileLocationItem> mobileLocationItemList = getBrowser().getCurrentMobileLocation().getParents(getDataItem().getMobileLocationItem());
				getBrowser().encryptCaseDistinction((ArrayList<File>) files, mobileLocationItemList.get(0));
			}
		}

		// The drop is reported complete and the shared drag state reset, whichever branch ran.
		event.setDropCompleted(true);
		getBrowser().setDraggedFromIntern(false);
		overviewController.getDraggedFiles().clear();
		event.consume();
	}

	public void onDragDone(DragEvent event) {
		// Also clears the shared list for drags that ended without a drop on a tile.
		overviewController.getDraggedFiles().clear();
	}

	public void showProgress() {
		// The tile is disabled while tasks run, blocking clicks and drags on it.
		setDisable(true);
		progressPane.setVisible(true);
	}

	public void removeProgress() {
		setDisable(false);
		progressPane.setVisible(false);
		setProgress(0);
	}

	public void showItemContextMenu(MouseEvent ev, AbstractFileBrowser activeBrowser) {
		getBrowser().setItemContextMenu(new ItemContextMenu(activeBrowser, this));
		ItemContextMenu icm = getBrowser().getItemContextMenu();
		double pxScrolled = activeBrowser.getScrolledPx();

		// The menu opens left of the cursor when it would not fit to the right. Example: pane
		// width 400, cursor at 50 inside a tile at x 300 leaves 50 pixels; with a menu 120 wide,
		// 50 is at most 120, so it opens at 350 minus 120, which is 230.
		if (activeBrowser.getScrollPane().getWidth() - (ev.getX() + getX()) <= icm.getCustomWidth()) {
			icm.setLayoutX(ev.getX() + getX() - icm.getCustomWidth());
		} else {
			icm.setLayoutX(ev.getX() + getX() + 1);
		}
		// The vertical rule is the same after subtracting the scrolled pixels, which puts the
		// cursor in viewport coordinates.
		if (activeBrowser.getScrollPane().getHeight() - (ev.getY() - pxScrolled + getY()) <= icm.getCustomHeight()) {
			icm.setLayoutY((ev.getY() - pxScrolled) + getY() - icm.getCustomHeight());
		} else {
			icm.setLayoutY((ev.getY() - pxScrolled) + getY() + 1);
		}
	}

	/*** RENAME */
	public void renameItem(String newItemName, Pane progressDialogPane) {
		// 'current label name' differs from 'new item name'
		// - otherwise do nothing!
		if (!getDataItem().getName().equals(newItemName)) {
			// The extension is added after the equality check, so that check compares the typed
			// name without it.
			if (this.renameExtension != null) {
				newItemName += this.renameExtension;
			}
			String finalNewItemName = newItemName;

			ProgressDialog progressDialog = new ProgressDialog(progressDialogPane, StringUtils.getString("LAB_CreateNewFolder"), StringUtils.getString("BUSY_Loading"),
				ButtonType.CLOSE);

			// The close button cancels the token handed to findAvailableName below; the listener
			// reads the token only when fired, after setToken has run.
			progressDialog.pressedButtonProperty().addListener((ob, oldValue, newValue) -> {
				progressDialog.getToken().cancel();
			});

			CancellationToken token = new CancellationToken();
			progressDialog.setToken(token);
			progressDialog.show();
			progressDialogPane.getChildren().add(progressDialog);

			// The name lookup runs on a new thread; UI changes from it go through
			// Platform2.runAsync.
			new Thread(() -> {
				FileItem item = null;
				try {
					item = browser.getCurrentMobileLocation().findAvailableName(browser.getCurrentMobileLocationItem(), new FileItem(finalNewItemName, getDataItem().isDirectory()), token);
				} catch (CancelledException e) {
					Platform2.runAsync(() -> {
						progressDialog.hide();
					});
					getBrowser().setRenameItem(null);
					return;
				}

				// A null result or a name differing from the request is treated as a clash: an
				// already-exists error is shown and the input is reset to the returned name, or to
				// the old name when none came back.
				if ((item == null) || (!item.getDisplayName().equals(finalNewItemName))) {
					FileItem finalItem = item;
					Platform2.runAsync(() -> {
						progressDialog.hide();
						new ErrorPopup(StringUtils.getString("LAB_Error"), StringUtils.getString("MSG_FileXAlreadyExistsPleaseChangeFileName", finalNewItemName),
							progressDialogPane);
						inputField.setText(finalItem != null ? finalItem.getDisplayName() : getDataItem().getName());
					});
				} else {
					Platform2.runAsync(() -> {
						progressDialog.hide();

						try {
							// On failure the exception message, or a generic message when it is
							// null, is shown in an error popup.
							browser.getCurrentMobileLocation().rename(getDataItem().getMobileLocationItem(), finalNewItemName);
							getBrowser().setRenameOpen(false);
							name.setText(finalNewItemName);
						} catch (Exception ex) {
							new ErrorPopup(StringUtils.getString("LAB_Error"), ex.getMessage() != null ? ex.getMessage() : StringUtils.getString("MSG_RenameFailed"),
								progressDialogPane);
							ex.printStackTrace();
						}
					});
				}

				// Runs after either outcome, and the cancel path clears it too, so the browser
				// stops treating this tile as being renamed.
				getBrowser().setRenameItem(null);
			}).start();
		}
	}

	/**
	 * Checks if the objects are equal.
	 *
	 * @param o
	 *            the compared object
	 *
	 * @return <code>true</code> which indicates that they are equal
	 */
	@Override
	public boolean equals(Object o) {
		// Equality rests on the data item id, so a tile equals another tile or a bare BrowserItem
		// with the same id; null and other types give false.
		if (o instanceof AbstractBrowserItem) {
			if (((AbstractBrowserItem) o).getDataItem().getId().equals(this.dataItem.getId())) {
				return true;
			}
		} else if (o instanceof BrowserItem) {
			if (((BrowserItem) o).getId().equals(this.dataItem.getId())) {
				return true;
			}
		}

		return false;
	}
}
