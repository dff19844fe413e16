/*
 * Shared JavaFX behaviour for a file browser view over one MobileLocation. Subclasses supply the
 * scroll pane, content lists and how items are added, removed and updated. This class connects
 * keyboard, mouse, drag-and-drop, clipboard and context menus to a DirectoryBrowser view model and
 * to the location's operations. The constructor loads the FXML, subscribes to two event buses, and
 * either builds a fresh view model at the root folder or reuses the one from an earlier browser;
 * unregister detaches and unsubscribes again. Copy and cut store the selection in the
 * OverviewController, so a later paste or drop can read it back, possibly in another browser.
 */
package com.zenrodor.java.ui.controller.browser;

import com.zenrodor.java.common.util.Pair;
import com.zenrodor.java.support.Platform2;
import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.encryption.NoAccessException;
import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;
import com.zenrodor.java.mobilelocation.MobileLocation;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.location.FileItem;
import com.zenrodor.java.storage.events.FinishedTaskEventFilter;
import com.zenrodor.java.storage.events.ItemsEventFilter;
import com.zenrodor.java.storage.events.MobileLocationEventBus;
import com.zenrodor.java.storage.events.TaskResultEventFilter;
import com.zenrodor.java.location.sync.ItemsEvent;
import com.zenrodor.java.location.sync.TaskEvent;
import com.zenrodor.java.location.sync.TaskResultEvent;
import com.zenrodor.java.e.view.SortType;
import com.zenrodor.java.mobilelocation.sync.error.AuthError;
import com.zenrodor.java.mobilelocation.task.file.PurgeFileTask;
import com.zenrodor.java.mobilelocation.task.file.RenameFileTask;
import com.zenrodor.java.ui.AppContext;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.controller.browser.browserItem.AbstractBrowserItem;
import com.zenrodor.java.ui.controller.browser.contextMenu.ContextMenu;
import com.zenrodor.java.ui.controller.browser.contextMenu.ItemContextMenu;
import com.zenrodor.java.ui.controller.dialog.CustomDialog;
import com.zenrodor.java.ui.controller.dialog.Dialog;
import com.zenrodor.java.ui.controller.overview.OverviewController;
import com.zenrodor.java.ui.controller.overview.OverviewController.UnRegisterMenuPage;
import com.zenrodor.java.ui.controller.popup.ErrorPopup;
import com.zenrodor.java.ui.controller.popup.SuccessPopup;
import com.zenrodor.java.ui.controller.popup.WarningPopup;
import com.zenrodor.java.ui.util.platform.DialogUtil;
import com.zenrodor.java.ui.util.platform.EntryListUtil;
import com.zenrodor.java.ui.util.dialogs.FileOpener;
import com.zenrodor.java.ui.util.platform.UiResources;
import com.zenrodor.java.ui.browser.item.BrowserItem;
import com.zenrodor.java.ui.browser.item.DirectoryBrowser;
import com.zenrodor.java.ui.browser.item.ItemAction;
import com.zenrodor.java.ui.browser.item.ItemBatch;
import com.zenrodor.java.ui.browser.item.ItemProperty;
import com.zenrodor.java.ui.events.BaseEvent;
import com.zenrodor.java.ui.events.ElementChangeEvent;
import com.zenrodor.java.ui.events.ExceptionEvent;
import com.zenrodor.java.ui.events.ExceptionEventFilter;
import com.zenrodor.java.ui.events.ListElementFilter;
import com.zenrodor.java.ui.events.ParentIdEventFilter;
import com.zenrodor.java.ui.events.TypedChangeEvent;
import com.zenrodor.java.ui.eventbus.ViewModelEventBus;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

import net.engio.mbassy.listener.Filter;
import net.engio.mbassy.listener.Handler;

/**
 * Base class for the concrete browser layouts; it registers itself with both event buses in the
 * constructor and must be unregistered to stop receiving events.
 */
public abstract class AbstractFileBrowser extends VBox implements UnRegisterMenuPage {
	/**
	 * Host for popups and dialogs: popups are constructed against it and dialogs are added to its
	 * children.
	 */
	private Pane overviewGroundPane;
	/**
	 * Passed together with overviewGroundPane to the DialogUtil helpers.
	 */
	private Pane overviewPane;

	/*
	 * this pane will be used when the current MobileLocation is empty
	 */
	protected AnchorPane emptyPane;

	/**
	 * True while a navigation is pending: set by the constructor, load, back and forward, and
	 * cleared by onRefreshFinished; always written through setBrowsingProgress.
	 */
	private BooleanProperty browsingProgress = new SimpleBooleanProperty();

	public BooleanProperty getBrowsingProgressProperty() {
		return browsingProgress;
	}

	/*
	 * true if a Element is dragged over BoxcryptoPane, else false
	 */
	private boolean acceptDrop = false;

	/**
	 * Inside this class acceptDrop is only ever set to true (by onDragEntered); onDragOver rejects
	 * the drag with TransferMode.NONE while it is false.
	 */
	public boolean isAcceptDrop() {
		return acceptDrop;
	}

	public void setAcceptDrop(boolean acceptDrop) {
		this.acceptDrop = acceptDrop;
	}

	/*
	 * if the dragboard contains files from Zenrodor UI the value is true else
	 * the values is set to false
	 */
	private boolean draggedFromIntern = true;

	/**
	 * Decides both the transfer modes offered in onDragOver and whether onDragDropped copies or
	 * moves internal items or uploads external files.
	 */
	public boolean isDraggedFromIntern() {
		return draggedFromIntern;
	}

	public void setDraggedFromIntern(boolean draggedFromIntern) {
		this.draggedFromIntern = draggedFromIntern;
	}

	protected OverviewController overviewController;

	protected AppContext zenrodorApp;

	/**
	 * Shared between browsers of the same location when the constructor is given a previous
	 * browser, so selection and history carry over.
	 */
	protected DirectoryBrowser browserViewModel;

	public DirectoryBrowser getBrowserViewModel() {
		return browserViewModel;
	}

	/*
	 * current location we are browsing e.g. lbox, dbox, .....
	 */
	private MobileLocation currentMobileLocation;

	public MobileLocation getCurrentMobileLocation() {
		return currentMobileLocation;
	}

	/*
	 * current folder in the MobileLocation we are browsing
	 */
	private ObjectProperty<MobileLocationItem> currentMobileLocationItemProperty = new SimpleObjectProperty<MobileLocationItem>();

	public MobileLocationItem getCurrentMobileLocationItem() {
		return currentMobileLocationItemProperty.getValue();
	}

	/**
	 * Writing through the property notifies any listeners bound to the current folder.
	 */
	public void setCurrentMobileLocationItem(MobileLocationItem currentMobileLocationItem) {
		currentMobileLocationItemProperty.setValue(currentMobileLocationItem);
	}

	public ObjectProperty<MobileLocationItem> getCurrentMobileLocationItemProperty() {
		return currentMobileLocationItemProperty;
	}

	public OverviewController getOverviewController() {
		return overviewController;
	}

	/**
	 * Selection marker drawn while dragging; it is added to and removed from the content pane, and
	 * onMouseClicked and checkIfSelected test for its presence there.
	 */
	Rectangle rectangle = new Rectangle();

	/**
	 * When browser is null, this starts at the location's root folder with a new view model;
	 * otherwise it continues in the previous browser's view model and folder. The FXML file named
	 * by fileName is loaded first so the subclass nodes exist before anything else runs.
	 */
	public AbstractFileBrowser(AbstractFileBrowser browser, OverviewController overviewController, MobileLocation currentMobileLocation, AppContext app, String fileName) {
		/*
		 * load the correct fx file
		 */
		UiResources.loadFxml(fileName, this);

		this.zenrodorApp = app;
		overviewGroundPane = overviewController.getOverviewGroundPane();
		overviewPane = overviewController.getOverviewPane();

		/*
		 * instantiate variables
		 */
		this.overviewController = overviewController;
		// The overview controller is told the current location before this browser registers with
		// its menu helper.
		this.overviewController.setCurrentMobileLocation(currentMobileLocation);
		this.currentMobileLocation = currentMobileLocation;

		/*
		 * pass reference of this browser to overviewController
		 */
		overviewController.getMacMenuHelper().registerBrowser(ZenrodorApp.getInstance(), this);

		// From here on, the @Handler methods below receive filtered events from both buses;
		// unregister reverses both subscriptions.
		ViewModelEventBus.getBus().subscribe(this);
		MobileLocationEventBus.getBus().subscribe(this);

		/*
		 * ViewModel
		 */
		if (browser == null) {
			/*
			 * new location or first time
			 */
			// progress on
			setBrowsingProgress(true);
			// A new view model starts with syncing switched off, and progress is shown until
			// onRefreshFinished arrives.
			browserViewModel = new DirectoryBrowser(currentMobileLocation);
			browserViewModel.setSyncing(false);
			// set current MoblieLocationitem to root
			setCurrentMobileLocationItem(currentMobileLocation.getRootFolder());
		} else {
			/*
			 * folder in same location
			 */
			browserViewModel = browser.getBrowserViewModel();
			// Keeps the folder the previous browser was showing, so switching layout does not
			// change the location.
			setCurrentMobileLocationItem(browser.getCurrentMobileLocationItem());
		}
		// Runs in both branches; paired with detach in unregister.
		browserViewModel.attach();

		// Mouse transparency keeps the selection rectangle from becoming the target of drag
		// events, which must hit the content node itself (see onMouseDragged).
		rectangle.setMouseTransparent(true);

	}

	// property which gives the change of the item browser state to the main
	// controller
	private BrowserChangedListener browserChangedListener;

	/**
	 * The listener is called without a null check in onKeyPressed, onMouseClicked, onMouseDragged
	 * and checkIfSelected, so it has to be set before any of those run.
	 */
	public BrowserChangedListener getBrowserChangedListener() {
		return browserChangedListener;
	}

	public void setBrowserChangedListener(BrowserChangedListener browserChangedListener) {
		this.browserChangedListener = browserChangedListener;
	}

	// right click menu
	private ContextMenu contextMenu;
	private ItemContextMenu itemContextMenu;

	public ContextMenu getContextMenu() {
		return contextMenu;
	}

	/**
	 * A non-null menu is added to the content pane on each call, so the lazy creation in
	 * showContextMenu adds it once.
	 */
	public void setContextMenu(ContextMenu contextMenu) {
		this.contextMenu = contextMenu;
		if (contextMenu != null) {
			getContentPane().add(contextMenu);
		}
	}

	public ItemContextMenu getItemContextMenu() {
		return itemContextMenu;
	}

	public void setItemContextMenu(ItemContextMenu itemContextMenu) {
		this.itemContextMenu = itemContextMenu;
		if (itemContextMenu != null) {
			getContentPane().add(itemContextMenu);
		}
	}

	/*
	 * rename control variables
	 */
	private boolean renameClickable = true;
	/**
	 * While true, Enter does not open the selection; removeRenameInput sets it back to false.
	 */
	private boolean renameOpen = false;

	/**
	 * When false, onMouseClicked skips menu removal, selection changes and rectangle cleanup;
	 * onMouseReleased sets it back to true after every release.
	 */
	public void setRenameClickable(boolean renameClickable) {
		this.renameClickable = renameClickable;
	}

	public void setRenameOpen(boolean renameOpen) {
		this.renameOpen = renameOpen;
	}

	/*
	 * if an item of this view should be renamed
	 */
	private AbstractBrowserItem renameItem;

	public AbstractBrowserItem getRenameItem() {
		return renameItem;
	}

	public void setRenameItem(AbstractBrowserItem renameItem) {
		this.renameItem = renameItem;
	}

	/*
	 * true while the mouse is being dragged
	 */
	private boolean isDragged = false;

	/*
	 * artificial pixels scrolled
	 */
	double scrolledPx;
	/*
	 * start Point
	 */
	double startX;
	/**
	 * Drag start point; startY is stored with scrolledPx already subtracted, so it is relative to
	 * the visible viewport.
	 */
	double startY;
	/*
	 * current Point
	 */
	double currentX = 0;
	/**
	 * Latest drag point, updated on every drag event; currentY is also made viewport-relative by
	 * subtracting scrolledPx.
	 */
	double currentY = 0;
	/*
	 * decides weather the startx and starty shall be set
	 */
	private boolean xySet = false;
	/*
	 * timeline for auto scrolling on mouse drag
	 */
	private Timeline tl;

	/**
	 * Pixels scrolled past the top, as Vvalue times the difference between content height and
	 * viewport height. Example: content 1000, viewport 400, Vvalue 0.5 gives 1000*0.5 - 400*0.5 =
	 * 300.
	 */
	public double getScrolledPx() {
		double heightVal = getScrollPane().getVvalue();
		return getScrollHeight() * heightVal - getScrollPane().getHeight() * heightVal;
	}

	public abstract ScrollPane getScrollPane();

	public abstract ObservableList<Node> getContentList();

	public abstract ObservableList<Node> getContentPane();

	public abstract void clear();

	/**
	 * Called from onViewModelChanged with the id of the view model's current directory and the
	 * element index taken from the change event.
	 */
	public abstract void addItem(String parentId, BrowserItem item, int index);

	public abstract void removeItem(BrowserItem item);

	public abstract void updateItemProperty(BrowserItem item, ItemProperty itemProperty);

	public abstract double getScrollHeight();

	/**
	 * onMouseDragged starts a rectangle selection only when the drag target's id equals this
	 * value.
	 */
	public abstract String getContentId();

	/**
	 * Only renamePressed uses this, and only when exactly one item is selected.
	 */
	public abstract ArrayList<AbstractBrowserItem> getSelectedUiItems();

	/**
	 * The property write is handed to Platform2.runAsync instead of being done on the caller's
	 * thread, so listeners see the new value later.
	 */
	public void setBrowsingProgress(boolean browsingProgress) {
		Platform2.runAsync(() -> {
			this.browsingProgress.set(browsingProgress);
		});
	}

	/**
	 * Only NoAccessException and AuthError are handled. For those, the current folder is reset to
	 * the top entry of the view model's history copy and an access-denied popup is shown; every
	 * other exception is ignored here.
	 */
	@Handler(filters = { @Filter(ExceptionEventFilter.class) })
	public synchronized void onViewModelException(BaseEvent e) {
		if (e instanceof ExceptionEvent) {
			Exception ex = ((ExceptionEvent) e).getException();

			if (ex instanceof NoAccessException || ex instanceof AuthError) {
				Platform2.runAsync(() -> {
					MobileLocationItem lastLocationItem = getBrowserViewModel().getHistoryCopy().peek();
					setCurrentMobileLocationItem(lastLocationItem);
					new ErrorPopup(StringUtils.getString("LAB_AccessDenied"), StringUtils.getString("MSG_YouDontHaveAccessToThisResource"), overviewGroundPane);
				});
			}
		}
	}

	/**
	 * Translates view-model list changes into the subclass's UI calls; the casts assume the filter
	 * only lets through element change events whose element is a BrowserItem.
	 */
	@Handler(filters = { @Filter(ListElementFilter.class) })
	public synchronized void onViewModelChanged(BaseEvent e) {
		ElementChangeEvent changeEvent = (ElementChangeEvent) e;
		BrowserItem item = (BrowserItem) changeEvent.getElement();

		switch (changeEvent.getChangeType()) {
		case ADDED:
			addItem(browserViewModel.getCurrentDirectory().getId(), item, changeEvent.getElementIndex());
			break;
		case REMOVED:
			removeItem(item);
			break;
		// A CHANGED event updates a single property only when it is typed and carries an
		// ItemProperty payload; untyped CHANGED events are ignored.
		case CHANGED:
			/*
			 * change of content
			 */
			if (changeEvent instanceof TypedChangeEvent) {
				updateItemProperty(item, (ItemProperty) ((TypedChangeEvent) changeEvent).getPayload());
			}
			break;
		}
	}

	/**
	 * Any event passing ParentIdEventFilter turns the progress indicator off, whatever it carries.
	 */
	@Handler(filters = { @Filter(ParentIdEventFilter.class) })
	public synchronized void onRefreshFinished(BaseEvent e) {
		setBrowsingProgress(false);
	}

	@Handler(filters = { @Filter(FinishedTaskEventFilter.class) })
	public synchronized void onTaskFinished(TaskEvent e) {
		AbstractMobileLocationTask task = e.getTask();

		// RenameFileTask instances are excluded even when they also pass the PurgeFileTask test;
		// for the rest, the item's presentation cache path is opened.
		if (task instanceof PurgeFileTask && !(task instanceof RenameFileTask)) {
			openFile(((PurgeFileTask) task).getItem().getPresentationCachePath());
		}
	}

	@Handler(filters = { @Filter(ItemsEventFilter.class) })
	public synchronized void onItemAlreadyExists(ItemsEvent e) {
		DialogUtil.showItemAlreadyExistsDialog(overviewGroundPane, overviewPane, e.getItem(), e.isRecursive(), e.getTarget(), e.getOptions());
	}

	@Handler(filters = { @Filter(TaskResultEventFilter.class) })
	public synchronized void onOperationFailed(TaskResultEvent e) {
		DialogUtil.showOperationFailedDialog(overviewGroundPane, overviewPane, e.getTask(), e.getHandler());
	}

	/**
	 * The warning popup is queued whenever desktop support exists, before the file is checked; a
	 * missing file then gets an additional error popup. The unsupported-OS popup is created
	 * directly on the caller's thread, not through runAsync.
	 */
	public void openFile(String file) {
		if (Desktop.isDesktopSupported()) {
			/*
			 * show warning popup under current stage
			 */
			Platform2.runAsync(() -> {
				new WarningPopup(StringUtils.getString("LAB_Warning"), StringUtils.getString("MSG_SyncOpenFile"), overviewGroundPane);
			});

			File openFile = new File(file);

			if (openFile.exists()) {
				FileOpener.openFile(openFile);
			} else {
				Platform2.runAsync(() -> {
					new ErrorPopup(StringUtils.getString("LAB_Error"), StringUtils.getString("MSG_NoFile"), overviewGroundPane);
				});
			}
		} else {
			new ErrorPopup(StringUtils.getString("LAB_Error"), StringUtils.getString("MSG_OSNoSupport"), overviewGroundPane);
		}
	}

	/**
	 * Hands the item to purgeItem on the current location when desktop support exists, otherwise
	 * shows an error popup.
	 */
	public void downloadFile(MobileLocationItem random) {
		if (Desktop.isDesktopSupported()) {
			/*
			 * download
			 */
			currentMobileLocation.purgeItem(random);
		} else {
			new ErrorPopup(StringUtils.getString("LAB_Error"), StringUtils.getString("MSG_OSNoSupport"), overviewGroundPane);
		}
	}

	public void createNewFolder(String foldername, boolean encrypted) {
		// The folder is created in the folder currently being browsed, not in a selected one.
		currentMobileLocation.createFolder(getCurrentMobileLocationItem(), foldername, encrypted);
	}

	/**
	 * method to handle key pressed
	 * 
	 * @param event
	 */
	public void onKeyPressed(KeyEvent event) {
		/*
		 * STRG-A
		 */
		if (event.isShortcutDown() && event.getCode() == KeyCode.A) {
			// Shortcut-based combinations are tested first; the A branch selects everything and
			// then notifies the listener.
			getBrowserViewModel().selectAll();
			browserChangedListener.onBrowserChanged();
		}
		/*
		 * STRG-C
		 */
		else if (event.isShortcutDown() && event.getCode() == KeyCode.C) {
			copyCutPressed(ItemAction.COPY);
		}
		/*
		 * STRG-X
		 */
		else if (event.isShortcutDown() && event.getCode() == KeyCode.X) {
			copyCutPressed(ItemAction.MOVE);
		}
		/*
		 * STRG-V
		 */
		else if (event.isShortcutDown() && event.getCode() == KeyCode.V) {
			pastePressed();
		}
		/*
		 * del
		 */
		else if (event.getCode() == KeyCode.DELETE || new KeyCodeCombination(KeyCode.BACK_SPACE, KeyCombination.SHORTCUT_DOWN).match(event)) {
			// Shortcut+Backspace is matched here, before the plain BACK_SPACE branch, so it
			// deletes instead of navigating back.
			delete();
		}
		/*
		 * back
		 */
		else if (event.getCode() == KeyCode.BACK_SPACE) {
			back();
		} else if (event.getCode() == KeyCode.ENTER && !renameOpen) {
			openPressed();
		}

		// Consumed for every key, including ones none of the branches handle.
		event.consume();
	}

	/**
	 * This Method checks for existing files with the same name in the upload
	 * directory
	 * 
	 * @param fileName
	 * @param targetItem
	 * @return true if a file exists already
	 */
	public <T> boolean fileAlreadyExisting(String fileName, MobileLocationItem targetItem) {
		// The name is wrapped in a new FileItem so the location can compare it against the
		// children of targetItem.
		return currentMobileLocation.hasDuplicateName(targetItem, new FileItem(fileName));
	}

	/**
	 * This Method gets filenames after insensitive/sensitive case distinction
	 * 
	 * @param object
	 *            file like object to get the filename from
	 * @return the file name, or null if the object has none
	 */
	@SuppressWarnings("unchecked")
	public <T> String getFilenameForCaseDistinction(T object) {
		// Returns null for null or for any object that is neither a File nor a BrowserItem.
		String fileName = null;
		if (object instanceof File) {
			fileName = ((File) object).getName();
		} else if (object instanceof BrowserItem) {
			fileName = ((BrowserItem) object).getName();
		}

		return fileName;
	}

	public void onFavoriteClicked() {
		// Toggles each selected item on its own and shows one success popup per item, so a mixed
		// selection is partly marked and partly unmarked.
		for (BrowserItem entry : browserViewModel.getSelectedItems()) {
			if (entry.getMobileLocationItem().isFavorite()) {
				entry.getMobileLocationItem().getMobileLocation().unmarkAsOffline(entry.getMobileLocationItem());
				new SuccessPopup(StringUtils.getString("LAB_Congratulations"), StringUtils.getString("TEXT_RemovedFromFavorites"), overviewGroundPane);
			} else {
				entry.getMobileLocationItem().getMobileLocation().markAsOffline(entry.getMobileLocationItem());
				new SuccessPopup(StringUtils.getString("LAB_Congratulations"), StringUtils.getString("TEXT_AddedToFavorites"), overviewGroundPane);
			}
		}
	}

	public void encryptCaseDistinction(ArrayList<File> files, MobileLocationItem targetItem) {
		// An encrypted target uploads straight away with encryption on; otherwise a dialog lets
		// the user decide before upload runs.
		if (targetItem.isEncrypted()) {
			upload(files, targetItem, true);
		} else {
			DialogUtil.showUploadEncryptionDialog(overviewGroundPane, overviewPane, files, targetItem, this);
		}
	}

	public void removeRenameInput(AbstractBrowserItem item) {
		if (item != null) {
			// Null-safe, so it can be called with no pending rename; the open flag is cleared
			// either way.
			item.removeRenameInput();
		}

		renameOpen = false;
	}

	/**
	 * shows the right click menu
	 * 
	 * @param e
	 */
	public void showContextMenu(MouseEvent e) {
		// The menu is created lazily on the first right click and reused afterwards.
		if (contextMenu == null) {
			setContextMenu(new ContextMenu(this, overviewController));
		}

		// set the x position of the contextMenu
		if (getScrollPane().getWidth() - e.getX() <= contextMenu.getCustomWidth()) {
			contextMenu.setLayoutX(e.getX() - contextMenu.getCustomWidth());
		} else {
			contextMenu.setLayoutX(e.getX());
		}

		// set the y position of the contextMenu
		if (this instanceof IconBrowser) {
			// For IconBrowser the click y is used as is; other browsers subtract the scrolled
			// pixels in the branch below before the same flip test.
			if (getScrollPane().getHeight() - e.getY() <= contextMenu.getCustomHeight()) {
				contextMenu.setLayoutY(e.getY() - contextMenu.getCustomHeight());
			} else {
				contextMenu.setLayoutY(e.getY());
			}
		} else {
			// Example: viewport height 400, click y 700, scrolled 300: 400-(700-300) = 0 <= menu
			// height, so the menu opens above at 400 minus its height.
			if (getScrollPane().getHeight() - (e.getY() - getScrolledPx()) <= contextMenu.getCustomHeight()) {
				contextMenu.setLayoutY(e.getY() - getScrolledPx() - contextMenu.getCustomHeight());
			} else {
				contextMenu.setLayoutY(e.getY() - getScrolledPx());
			}
		}
	}

	/*
	 * removes the right click menu of the corresponding browser
	 */
	public void removeBrowserContextMenu() {
		// Null checks cover browsers where no menu has been created yet.
		if (getContextMenu() != null) {
			getContextMenu().removeContextMenu();
		}
	}

	/*
	 * removes the item right click menu of the corresponding item
	 */
	public void removeItemContextMenu() {
		if (getItemContextMenu() != null) {
			getItemContextMenu().removeItemContextMenu();
		}
	}

	/**
	 * method to handle mouse click events
	 * 
	 * @param event
	 */
	public void onMouseClicked(MouseEvent event) {
		if (renameClickable) {
			// Menu handling and selection clearing apply only to a real click; the end of a
			// rectangle drag skips them and goes straight to finalising the selection.
			if (!isDragged) {
				/*
				 * single click
				 */
				/*
				 * remove all existing menus
				 */
				removeItemContextMenu();
				removeBrowserContextMenu();

				// On macOS, Control plus primary click is treated as a right click, so that
				// combination is kept out of this branch.
				if (event.getButton() == MouseButton.PRIMARY && !(Platform2.isMac() && event.isControlDown())) {
					/*
					 * left click
					 */
					browserViewModel.clearSelection();
				} else if (event.getButton() == MouseButton.SECONDARY || (Platform2.isMac() && event.isControlDown() && event.getButton() == MouseButton.PRIMARY)) {
					/*
					 * right click
					 */
					browserViewModel.clearSelection();
					showContextMenu(event);
				}
			}

			/*
			 * stop Timeline and rectangle
			 */
			if (tl != null) {
				// Stops the auto-scroll timeline started in onMouseDragged; xySet is reset so the
				// next drag records a new start point.
				tl.stop();
			}
			xySet = false;

			// Must run before the rectangle is removed, because it only selects anything while the
			// rectangle is still in the content pane.
			checkIfSelected();

			if (getContentPane().contains(rectangle)) {
				getContentPane().remove(rectangle);
			}
		}
		event.consume();
		// Reset after every click so the next click counts as a plain click again.
		isDragged = false;
		browserChangedListener.onBrowserChanged();
	}

	/**
	 * method to handle mouse released events
	 * 
	 * @param event
	 */
	public void onMouseReleased(MouseEvent event) {
		// Any pending rename input is closed on every mouse release.
		removeRenameInput(getRenameItem());

		// if mouse is released outside the pane
		if (event.getX() <= 0 || event.getX() >= getScrollPane().getWidth() || event.getY() - getScrolledPx() <= 0 || event.getY() - getScrolledPx() >= getScrollPane().getHeight()) {
			onMouseClicked(event);
		}

		// Reset here so a click that was blocked during a drag does not stay blocked.
		renameClickable = true;
		event.consume();
	}

	/**
	 * method to handle mouse dragged the vertical scrolling/rectangle frame
	 * 
	 * @param event
	 */
	public void onMouseDragged(MouseEvent event) {
		/*
		 * remove all available context menus
		 */
		removeItemContextMenu();
		removeBrowserContextMenu();

		// Uses the scrolledPx captured when the current drag started (0 before the first drag),
		// not a fresh value.
		currentY = event.getY() - scrolledPx;
		currentX = event.getX();

		Node target = (Node) event.getTarget();

		// The rectangle selection only starts when the drag target is the content container
		// itself, not an item on it.
		if (target != null && target.getId() != null && target.getId().equals(getContentId())) {
			if (!isDragged) {
				isDragged = true;
			}

			// Without Shift the previous selection is cleared so only the rectangle's items end up
			// selected; with Shift it is added to.
			if (event.isPrimaryButtonDown() && !event.isShiftDown()) {
				// clear selection
				browserViewModel.clearSelection();
			}

			// Only the first drag event of a gesture records the start point and scroll offset and
			// starts the timeline; xySet blocks repeats until onMouseClicked resets it.
			if (!xySet) {
				startX = event.getX();
				double height = getScrollPane().getHeight();
				double heightVal = getScrollPane().getVvalue();
				scrolledPx = getScrollHeight() * heightVal - height * heightVal;

				startY = event.getY() - scrolledPx;
				xySet = true;

				// repeating frame that keeps the selection rectangle up to date while dragging
				tl = new Timeline();
				// Fires every 10 ms with no end until onMouseClicked stops it, passing this
				// browser to the handler.
				KeyFrame d = new KeyFrame(Duration.millis(10), new MarkerSelectionScrollHandler(this));

				tl.getKeyFrames().add(d);
				tl.setCycleCount(Timeline.INDEFINITE);
				tl.play();
			}
		}
		event.consume();
		browserChangedListener.onBrowserChanged();
	}

	/**
	 * Only selects, never deselects: every enabled node whose bounds meet the marked area gets
	 * setSelected(true). The box runs vertically from the smaller of startY and the rectangle's y
	 * to the far edge.
	 */
	public void checkIfSelected() {
		if (getContentPane().contains(rectangle)) {
			for (Node node : getContentList()) {

				if (!node.isDisabled()) {
					/*
					 * decides where the rectangle starts drawing from the startPoint
					 */
					double x, y, width, height;
					x = rectangle.getX();
					// Example with scrolledPx 0: startY 100, rectangle y 40 and height 60 gives y
					// = 40 and, since 100 < 100 is false, height = 100 - 40 = 60.
					y = startY + scrolledPx < rectangle.getY() + scrolledPx ? startY + scrolledPx : rectangle.getY() + scrolledPx;
					width = rectangle.getWidth();
					height = startY + scrolledPx < rectangle.getY() + rectangle.getHeight() + scrolledPx ? rectangle.getY() + rectangle.getHeight() + scrolledPx - (startY + scrolledPx)
							: startY + scrolledPx - (rectangle.getY() + scrolledPx);

					Rectangle rect = new Rectangle(x, y, width, height);
					Bounds rectangleBounds = rect.getBoundsInLocal();
					Bounds nodeBounds = node.getBoundsInParent();
					if (nodeBounds.intersects(rectangleBounds)) {
						((AbstractBrowserItem) node).getDataItem().setSelected(true);
					}
				}

			}

			browserChangedListener.onBrowserChanged();
		}
	}

	/**
	 * The parameters shadow the fields of the same name. The start y is shifted by scrolledPx; the
	 * smaller coordinates give the top-left corner; all values are clamped to 0..scrollWidth and
	 * 0..scrollHeight. Example: x 300, currentX 100, y 50, scrolled 200, currentY 120 gives left
	 * 100, top 120, width 200 and height 250-120 = 130.
	 */
	public void drawRectangle(double x, double y, double currentX, double currentY, double scrolledPx, double scrollHeight, double scrollWidth) {
		y = y + scrolledPx;
		double left = x < currentX ? x : currentX;
		double top = y < currentY ? y : currentY;

		left = left <= 0 ? 0 : left;
		left = left >= scrollWidth ? scrollWidth : left;
		currentX = currentX <= 0 ? 0 : currentX;
		currentX = currentX >= scrollWidth ? scrollWidth : currentX;
		x = x <= 0 ? 0 : x;
		x = x >= scrollWidth ? scrollWidth : x;

		y = y <= 0 ? 0 : y;
		y = y >= scrollHeight ? scrollHeight : y;
		top = top <= 0 ? 0 : top;
		top = top >= scrollHeight ? scrollHeight : top;
		currentY = currentY <= 0 ? 0 : currentY;
		currentY = currentY >= scrollHeight ? scrollHeight : currentY;

		double width = x < currentX ? Math.abs(currentX - left) : Math.abs(x - left);
		double height = y < currentY ? Math.abs(currentY - top) : Math.abs(y - top);

		rectangle.setX(left);
		rectangle.setY(top);
		rectangle.setWidth(width);
		rectangle.setHeight(height);
	}

	/**
	 * loads a new location with the given item
	 * 
	 * @param mobileLocationItem
	 */
	public void load(MobileLocationItem mobileLocationItem) {
		// progress on
		setBrowsingProgress(true);

		// Progress is switched on first, then the view model navigates, and only afterwards are
		// the property and the overview's last item updated.
		browserViewModel.navigateTo(mobileLocationItem);
		setCurrentMobileLocationItem(mobileLocationItem);
		overviewController.setLastMobileLocationItem(mobileLocationItem);
	}

	/**
	 * method to handle drag entered
	 * 
	 * @param event
	 */
	public void onDragEntered(DragEvent event) {
		// A drag counts as internal only when the overview controller still holds dragged files
		// from this UI.
		setDraggedFromIntern(!overviewController.getDraggedFiles().isEmpty());
		acceptDrop = true;
		event.consume();
	}

	/**
	 * method to handle dragging over
	 * 
	 * @param event
	 */
	public void onDragOver(DragEvent event) {
		// Internal drags may copy or move; external drags are only offered COPY.
		if (acceptDrop) {
			if (draggedFromIntern) {
				event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
			} else {
				event.acceptTransferModes(TransferMode.COPY);
			}
		} else {
			event.acceptTransferModes(TransferMode.NONE);
		}

		event.consume();
	}

	/**
	 * method to handle dropped event
	 * 
	 * @param event
	 */
	@SuppressWarnings("unchecked")
	public void onDragDropped(DragEvent event) {
		// move on same mobileLocation
		if (draggedFromIntern) {
			// Internal drops copy or move according to the transfer mode the user chose, with the
			// source location looked up by the id stored in the overview controller; other modes
			// do nothing.
			if (event.getTransferMode().equals(TransferMode.MOVE)) {
				move(zenrodorApp.MOBILE_LOCATIONS().getById(overviewController.getSourceMobileLocationId()), overviewController.getDraggedFiles(), getCurrentMobileLocationItem());
			} else if (event.getTransferMode().equals(TransferMode.COPY)) {
				copy(zenrodorApp.MOBILE_LOCATIONS().getById(overviewController.getSourceMobileLocationId()), overviewController.getDraggedFiles(), getCurrentMobileLocationItem());
			}
		} else {
			// External drops are uploaded into the current folder; the cast relies on the
			// dragboard's list being an ArrayList.
			encryptCaseDistinction((ArrayList<File>) event.getDragboard().getFiles(), getCurrentMobileLocationItem());
		}

		event.setDropCompleted(true);
		// Cleared after every drop, so the next drag starts with no internal files.
		overviewController.getDraggedFiles().clear();
		event.consume();
	}

	public void uploadFilesPressed() {
		FileChooser fileChooser = new FileChooser();
		// Each chooser starts in the default directory and is owned by a new Stage.
		fileChooser.setInitialDirectory(new File(UiResources.getDefaultDirectory()));
		fileChooser.setTitle(StringUtils.getString("DESC_SelectFilesToUpload"));
		List<File> list = fileChooser.showOpenMultipleDialog(new Stage());

		// The chooser returns null on cancel, so nothing is uploaded then.
		if (list != null && !list.isEmpty()) {
			encryptCaseDistinction(new ArrayList<File>(list), getCurrentMobileLocationItem());
		}
	}

	public void uploadFoldersPressed() {
		DirectoryChooser directoryChooser = new DirectoryChooser();
		directoryChooser.setInitialDirectory(new File(UiResources.getDefaultDirectory()));
		directoryChooser.setTitle(StringUtils.getString("DESC_SelectFoldersToUpload"));
		File selectedDirectory = directoryChooser.showDialog(new Stage());

		// A single chosen folder is wrapped in a one-element list and goes through the same upload
		// path as files.
		if (selectedDirectory != null) {
			ArrayList<File> fileList = new ArrayList<File>();
			fileList.add(selectedDirectory);
			encryptCaseDistinction(fileList, getCurrentMobileLocationItem());
		}
	}

	public void openPressed() {
		// Acts only with exactly one selected item: a file sends the focused item to purgeItem, a
		// directory is navigated into with load.
		if (getBrowserViewModel().getSelectedItems().size() == 1) {
			if (getBrowserViewModel().getSelectedDirectories().isEmpty()) {
				if (getBrowserViewModel().getFocused() != null) {
					currentMobileLocation.purgeItem(getBrowserViewModel().getFocused().getMobileLocationItem());
				}
			} else {
				load(browserViewModel.getSelectedDirectories().get(0).getMobileLocationItem());
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void pastePressed() {
		/*
		 * paste files from OS
		 */
		if (Clipboard.getSystemClipboard().hasFiles() && !Clipboard.getSystemClipboard().getFiles().isEmpty()) {
			// Files on the system clipboard win over items copied inside this UI; copyCutPressed
			// empties the system clipboard so the internal path is reached after an in-app copy or
			// cut.
			encryptCaseDistinction((ArrayList<File>) Clipboard.getSystemClipboard().getFiles(), getCurrentMobileLocationItem());
		}
		/*
		 * paste from Zenrodor
		 */
		else if (!overviewController.getCopiedFiles().isEmpty()) {
			// Actions other than COPY and MOVE paste nothing.
			switch (overviewController.getBrowserItemOperation().getAction()) {
			case COPY:
				copy(zenrodorApp.MOBILE_LOCATIONS().getById(overviewController.getSourceMobileLocationId()), overviewController.getCopiedFiles(), getCurrentMobileLocationItem());
				break;
			case MOVE:
				move(zenrodorApp.MOBILE_LOCATIONS().getById(overviewController.getSourceMobileLocationId()), overviewController.getCopiedFiles(), getCurrentMobileLocationItem());
				break;
			}
		}
	}

	public void newFolderPressed() {
		// The new-folder dialog is shown by adding it to the ground pane.
		Dialog d = DialogUtil.createNewFolderDialog(overviewPane, overviewGroundPane, this);
		overviewGroundPane.getChildren().add(d);
	}

	public void renamePressed() {
		// Renaming only starts with exactly one selected UI item.
		if (getSelectedUiItems().size() == 1) {
			getSelectedUiItems().get(0).showRenameInput();
		}
	}

	public void copyCutPressed(ItemAction operation) {
		// An empty string replaces the system clipboard content, so pastePressed finds no files
		// there and falls through to the internally copied items.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(""), null);

		overviewController.clearCopiedFiles();

		// copy selected files in navigation
		overviewController.setCopiedFiles(browserViewModel.getSelectedItems());
		// Stores the selection, the action, the source location id and the source folder, so a
		// paste in any browser can rebuild the operation.
		overviewController.setBrowserItemOperation(new ItemBatch(browserViewModel.getSelectedItems(), operation));
		overviewController.setSourceMobileLocationId(currentMobileLocation.getId());
		overviewController.setSourceParentItem(getCurrentMobileLocationItem());

		// Earlier cut marks are cleared first; only a MOVE marks the new items as cut.
		browserViewModel.clearCut();
		if (operation == ItemAction.MOVE) {
			for (BrowserItem item : overviewController.getBrowserItemOperation().getItems()) {
				item.setCut(true);
			}
		}
	}

	/**
	 * This method performs the export command of selected files/ folders
	 */
	public void exportPressed() {
		DirectoryChooser directoryChooser = new DirectoryChooser();
		directoryChooser.setTitle(StringUtils.getString("DESC_ChooseDestination"));
		directoryChooser.setInitialDirectory(new File(UiResources.getDefaultDirectory()));
		File selectedDirectory = directoryChooser.showDialog(new Stage());
		if (selectedDirectory != null) {
			String destination = selectedDirectory.getPath();
			// The selected items and the chosen directory path are passed to renameItems;
			// cancelling the chooser does nothing.
			currentMobileLocation.renameItems(EntryListUtil.toMobileLocationItems(browserViewModel.getSelectedItems()), destination);
		}
	}

	public void encryptPressed() {
		encrypt();
	}

	public void decryptPressed() {
		decrypt();
	}

	public void refreshPressed() {
		// The view model is asked to reload the current directory with the true flag.
		browserViewModel.reload(true);
	}

	public void deletePressed() {
		delete();
	}

	public void copy(MobileLocation sourceMobileLocation, List<BrowserItem> sourceItems, MobileLocationItem targetDirectory) {
		// Copies into an encrypted folder are refused. Otherwise the whole batch is refused if any
		// item's parent is the target or the item appears in the view model's history copy, so
		// nothing is copied in that case.
		if (targetDirectory.isEncrypted()) {
			Platform2.runAsync(() -> {
				new ErrorPopup(StringUtils.getString("LAB_Error"), StringUtils.getString("MSG_CopyMoveNotAllowed"), overviewGroundPane);
			});
		} else {
			for (MobileLocationItem item : EntryListUtil.toMobileLocationItems(sourceItems)) {
				if (targetDirectory.getId().equals(item.getParentId()) || browserViewModel.getHistoryCopy().contains(item)) {
					Platform2.runAsync(() -> {
						new ErrorPopup(StringUtils.getString("LAB_Error"), StringUtils.getString("LAB_InsertWithinParentFolder"), overviewGroundPane);
					});
					return;
				}
			}
			currentMobileLocation.copy(sourceMobileLocation, EntryListUtil.toMobileLocationItems(sourceItems), targetDirectory);
		}
	}

	/**
	 * Same checks as copy, including rejecting the whole batch on the first offending item, before
	 * asking the location to move.
	 */
	public void move(MobileLocation sourceMobileLocation, List<BrowserItem> sourceItems, MobileLocationItem targetDirectory) {
		if (targetDirectory.isEncrypted()) {
			Platform2.runAsync(() -> {
				new ErrorPopup(StringUtils.getString("LAB_Error"), StringUtils.getString("MSG_CopyMoveNotAllowed"), overviewGroundPane);
			});
		} else {
			for (MobileLocationItem item : EntryListUtil.toMobileLocationItems(sourceItems)) {
				if (targetDirectory.getId().equals(item.getParentId()) || browserViewModel.getHistoryCopy().contains(item)) {
					Platform2.runAsync(() -> {
						new ErrorPopup(StringUtils.getString("LAB_Error"), StringUtils.getString("LAB_InsertWithinParentFolder"), overviewGroundPane);
					});
					return;
				}
			}
			currentMobileLocation.move(sourceMobileLocation, EntryListUtil.toMobileLocationItems(sourceItems), targetDirectory);
		}
	}

	/**
	 * This method uploads all files in the list to the overview
	 * 
	 * @param fileList
	 *            - The list of files to be uploaded
	 * @param targetItem
	 *            - The parent item
	 */
	public void upload(ArrayList<File> fileList, MobileLocationItem targetItem, boolean encrypted) {
		// Each file becomes a (name, path) pair; folders go through the same way as files.
		List<Pair<String, String>> files = new ArrayList<Pair<String, String>>();
		for (File file : fileList) {
			files.add(new Pair<String, String>(file.getName(), file.getPath()));
		}

		currentMobileLocation.uploadFiles(targetItem, files, encrypted);
	}

	/**
	 * Only selected items that are not yet encrypted are collected and passed to restoreItems; an
	 * empty list is still passed on.
	 */
	public void encrypt() {
		ArrayList<MobileLocationItem> items = new ArrayList<MobileLocationItem>();

		for (BrowserItem entry : getBrowserViewModel().getSelectedItems()) {
			if (!entry.isEncrypted()) {
				items.add(entry.getMobileLocationItem());
			}
		}

		currentMobileLocation.restoreItems(items);
	}

	/**
	 * Only selected items that are encrypted are collected and passed to removeItems; an empty
	 * list is still passed on.
	 */
	public void decrypt() {
		ArrayList<MobileLocationItem> items = new ArrayList<MobileLocationItem>();

		for (BrowserItem entry : getBrowserViewModel().getSelectedItems()) {
			if (entry.isEncrypted()) {
				items.add(entry.getMobileLocationItem());
			}
		}

		currentMobileLocation.removeItems(items);
	}

	/**
	 * deletes the selected items (files or folders) after confirmation
	 */
	public void delete() {
		// The selection is read again when the user confirms, so items selected after the dialog
		// opened are deleted too.
		CustomDialog customDialog = DialogUtil.createDeleteDialog(overviewPane, getBrowserViewModel().getSelectedItems());
		overviewGroundPane.getChildren().add(customDialog);

		customDialog.setEventHandler((e) -> {
			customDialog.hide();
			getCurrentMobileLocation().deleteItems(EntryListUtil.toMobileLocationItems(getBrowserViewModel().getSelectedItems()));
		});
	}

	/**
	 * Each sort button toggles between its two orders; coming from any other order it starts with
	 * the first one. Example: AZ pressed while sorted by SIZE_BIG sets AZ, pressed again sets ZA.
	 */
	public void sortByEncryptedPressed() {
		if (browserViewModel.getSortOrder() == SortType.ENCRYPTED) {
			browserViewModel.setSortOrder(SortType.UNENCRYPTED);
		} else {
			browserViewModel.setSortOrder(SortType.ENCRYPTED);
		}
	}

	public void sortByNamePressed() {
		if (browserViewModel.getSortOrder() == SortType.AZ) {
			browserViewModel.setSortOrder(SortType.ZA);
		} else {
			browserViewModel.setSortOrder(SortType.AZ);
		}
	}

	public void sortBySizePressed() {
		if (browserViewModel.getSortOrder() == SortType.SIZE_BIG) {
			browserViewModel.setSortOrder(SortType.SIZE_SMALL);
		} else {
			browserViewModel.setSortOrder(SortType.SIZE_BIG);
		}
	}

	/**
	 * Reverses the constructor: detaches the view model and leaves both event buses, so no further
	 * handlers run for this browser.
	 */
	@Override
	public void unregister() {
		browserViewModel.detach();
		ViewModelEventBus.getBus().unsubscribe(this);
		MobileLocationEventBus.getBus().unsubscribe(this);
	}

	public void sortByCreatedPressed() {
		if (browserViewModel.getSortOrder() == SortType.CREATED_NEW) {
			browserViewModel.setSortOrder(SortType.CREATED_OLD);
		} else {
			browserViewModel.setSortOrder(SortType.CREATED_NEW);
		}
	}

	public void sortByAccessedPressed() {
		if (browserViewModel.getSortOrder() == SortType.ACCESSED_NEW) {
			browserViewModel.setSortOrder(SortType.ACCESSED_OLD);
		} else {
			browserViewModel.setSortOrder(SortType.ACCESSED_NEW);
		}
	}

	public void sortByModifiedPressed() {
		if (browserViewModel.getSortOrder() == SortType.MODIFIED_NEW) {
			browserViewModel.setSortOrder(SortType.MODIFIED_OLD);
		} else {
			browserViewModel.setSortOrder(SortType.MODIFIED_NEW);
		}
	}

	/**
	 * goes to the next entry in the history
	 */
	public void forward() {
		/*
		 * progress_on
		 */
		setBrowsingProgress(true);

		// After navigating, the current folder and the overview's last item are both taken from
		// the top of the history copy.
		browserViewModel.navigateForward();
		setCurrentMobileLocationItem(browserViewModel.getHistoryCopy().peek());
		overviewController.setLastMobileLocationItem(browserViewModel.getHistoryCopy().peek());
	}

	/**
	 * goes to the previous entry in the history
	 */
	public void back() {
		/*
		 * progress_on
		 */
		setBrowsingProgress(true);

		// Mirrors forward: the view model navigates back first, then the current folder is read
		// from the history copy.
		browserViewModel.navigateBack();
		setCurrentMobileLocationItem(browserViewModel.getHistoryCopy().peek());
		overviewController.setLastMobileLocationItem(browserViewModel.getHistoryCopy().peek());
	}
}
