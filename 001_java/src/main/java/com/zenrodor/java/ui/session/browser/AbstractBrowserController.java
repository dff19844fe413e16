package com.zenrodor.java.ui.session.browser;

import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.FileUtils;
import com.zenrodor.java.core.Localization;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.mobile.MobileLocation;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.mobile.Task;
import com.zenrodor.java.e.options.SortOrder;
import com.zenrodor.java.e.e.task.DownloadFileTask;
import com.zenrodor.java.e.e.error.StorageError;
import com.zenrodor.java.e.e.error.UploadRunningError;
import com.zenrodor.java.fileencryption.AccessDeniedException;
import com.zenrodor.java.e.e.task.DownloadTask;
import com.zenrodor.java.location.event.bus.ContentEventFilter;
import com.zenrodor.java.location.event.bus.PairEventFilter;
import com.zenrodor.java.location.event.bus.SucceededTaskFilter;
import com.zenrodor.java.location.event.bus.MobileLocationEventBus;
import com.zenrodor.java.location.event.bus.FinishedTaskFilter;
import com.zenrodor.java.location.event.bus.events.ItemAlreadyExistsEvent;
import com.zenrodor.java.location.event.bus.events.OperationFailedEvent;
import com.zenrodor.java.location.event.bus.events.TaskEvent;
import com.zenrodor.java.ui.events.ViewModelChangedEvent;
import com.zenrodor.java.ui.events.ViewModelException;
import com.zenrodor.java.ui.events.ViewModelChangedEventBus;
import com.zenrodor.java.ui.events.ErrorEventFilter;
import com.zenrodor.java.ui.events.ChangeEventFilter;
import com.zenrodor.java.ui.events.ParentEventFilter;
import com.zenrodor.java.ui.events.ErrorEvent;
import com.zenrodor.java.ui.core.events.ListReloadedEvent;
import com.zenrodor.java.ui.events.ValueChangedEvent;
import com.zenrodor.java.ui.common.viewmodels.browser.BrowserViewModelFactory;
import com.zenrodor.java.ui.lambdas.BrowserItem;
import com.zenrodor.java.ui.lambdas.BrowserItemOperationType;
import com.zenrodor.java.ui.lambdas.ItemChange;
import com.zenrodor.java.ui.lambdas.OperationContext;
import com.zenrodor.java.ui.lambdas.ListItem;
import com.zenrodor.java.ui.lambdas.ItemListController;
import com.zenrodor.java.ui.extensions.CustomDialog;
import com.zenrodor.java.ui.extensions.Popup;
import com.zenrodor.java.ui.extensions.Popup.Type;
import com.zenrodor.java.ui.extensions.ProgressDialog;
import com.zenrodor.java.ui.session.SessionContainer;
import com.zenrodor.java.ui.session.browser.dragdrop.DragDropFileSystemWatcher;
import com.zenrodor.java.ui.session.browser.dragdrop.DragDropFileSystemWatcher.DragDropFileSystemWatcherListener;
import com.zenrodor.java.ui.session.browser.dragdrop.DragDropHelper;
import com.zenrodor.java.ui.session.browser.grid.GridBrowserController;
import com.zenrodor.java.ui.util.dialogs.DialogFactory;
import com.zenrodor.java.ui.util.dialogs.FileOpener;
import com.zenrodor.java.ui.util.dialogs.FxmlLoader;

import io.reactivex.disposables.Disposable;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

import net.contentobjects.jnotify.JNotifyException;
import net.engio.mbassy.listener.Filter;
import net.engio.mbassy.listener.Handler;

/**
 * implements an abstract browser for the session layout
 */
public abstract class AbstractBrowserController extends VBox implements DragDropFileSystemWatcherListener {

    /**
     * the container of this session
     */
    protected SessionContainer container;

    /**
     * current instance of the view model
     */
    private ItemListController browserViewModel;

    /**
     * toolbar content of this browser, reference needed to refresh the infobar
     */
    private AbstractBrowserToolbarContent toolbarContent;

    /**
     * browser specific context menu in the client background
     */
    private BrowserContextMenu browserContextMenu;

    /**
     * browser specific context menu for items
     */
    private BrowserItemContextMenu itemContextMenu;

    /**
     * pixels of the scrollPane which has been scrolled off
     */
    private double scrolledPx;

    /**
     * rectangle displayed when selecting items with the mouse
     */
    private Rectangle rectangle = new Rectangle();

    /**
     * timeline for the movements of the rectangle
     */
    private Timeline timeline;

    /**
     * start x value
     */
    private double startX;

    /**
     * start y value
     */
    private double startY;

    /**
     * current x value
     */
    private double currentX = 0;

    /**
     * current y value
     */
    private double currentY = 0;

    /**
     * if the xy position is set
     */
    private boolean xySet = false;

    /**
     * if the mouse clicked has been dragged
     */
    private boolean isMouseDragged = false;

    /**
     * disposable of the current setAll progress
     */
    protected Disposable currentSetAllProgress;

    /**
     * last clicked item
     */
    private AbstractBrowserItem lastSelected;

    /**
     * file system watcher, used for drag drop support
     */
    private DragDropFileSystemWatcher dragDropFileSystemWatcher;

    /**
     * dummy file for drag and drop support
     */
    private File dragDropDummyFile;

    /**
     * the copy/move operation which was applied last
     */
    public static OperationContext copyMoveOperation;

    /**
     * Creates an abstract browser controller with a default view model.
     * @param mobileLocation the location to display
     * @param fxmlPath the fxml path to load
     * @param container the container of this session
     */
    public AbstractBrowserController(SessionContainer container, MobileLocation mobileLocation, String fxmlPath) {
        this(container, new ItemListController(mobileLocation, BrowserViewModelFactory.getInstance().createViewModel(false)), fxmlPath);
    }

    /**
     * Creates an abstract browser controller.
     * @param browserViewModel the view model to display
     * @param fxmlPath the fxml path to load
     * @param container the container of this session
     */
    public AbstractBrowserController(SessionContainer container, ItemListController browserViewModel, String fxmlPath) {
        Logger.getInstance().info("abstract-browser-controller constructor");
        FxmlLoader.load(fxmlPath, this);
        this.container = container;
        this.browserViewModel = browserViewModel;
        this.browserViewModel.initialize();

        this.rectangle.setMouseTransparent(true);

        ViewModelChangedEventBus.getBus().subscribe(this);
        MobileLocationEventBus.getBus().subscribe(this);
    }
    
    /**
     * Unsubscribes browser from event listener.
     */
    public void unsubscribeFromEvents() {
    	Logger.getInstance().info("abstract-browser-controller unsubscribe-from-events");
        ViewModelChangedEventBus.getBus().unsubscribe(this);
        MobileLocationEventBus.getBus().unsubscribe(this);
        this.clear();
    }

    /**
     * Gets the container of this session.
     * @return the container of this session
     */
    public SessionContainer getContainer() {
        return container;
    }

    /**
     * Gets the view model which is displayed by this browser.
     * @return the view model which is displayed by this browser
     */
    public ItemListController getBrowserViewModel() {
        return browserViewModel;
    }

    /**
     * Gets the toolbar content which refers to this browser.
     * @return the toolbar content which refers to this browser
     */
    public AbstractBrowserToolbarContent getToolbarContent() {
        return toolbarContent;
    }

    /**
     * Sets the toolbar content which refers to this browser.
     * @param toolbarContent the toolbar content which refers to this browser
     */
    public void setToolbarContent(AbstractBrowserToolbarContent toolbarContent) {
        this.toolbarContent = toolbarContent;
    }

    /**
     * Gets the last clicked item.
     * @return last clicked item
     */
    AbstractBrowserItem getLastSelected() {
        return lastSelected;
    }

    /**
     * Sets last clicked item
     * @param lastSelected last clicked item
     */
    void setLastSelected(AbstractBrowserItem lastSelected) {
        this.lastSelected = lastSelected;
    }

   /**
     * Gets the dummy file for the drag and drop support.
     * @return the dummy file for the drag and drop support
     */
    File getDragDropDummyFile() {
        return dragDropDummyFile;
    }

    /**
     * Callback method, called when a ViewModelException occurred
     * @param exception the exception event
     */
    @Handler(filters = @Filter(ErrorEventFilter.class))
    public void onViewModelException(ViewModelException exception) {
        AppInfo.runOnUiThread(() -> {
        	// on access errors browse to the home location and show an error message
        	if (exception.getViewModelId().equals(this.browserViewModel.getId()) && exception instanceof ErrorEvent) {
        		Throwable throwable = ((ErrorEvent) exception).getThrowable();
        		if (throwable instanceof com.zenrodor.java.storage.exception.AccessDeniedException || throwable instanceof AccessDeniedException) {
        	    	this.browseTo(this.getBrowserViewModel().getHomeLocation());
                	Popup.show(this.container.getSessionWindow(), Type.ERROR, Localization.getString("LAB_AccessDenied"), Localization.getString("MSG_YouDontHaveAccessToThisResource"));
        		}
        	}
        });
    }

    /**
     * Callback method, called when a ViewModelChangedEvent occurred
     * @param changedEvent the event which occurred
     */
    @Handler(filters = @Filter(ChangeEventFilter.class))
    public void onViewModelChanged(ViewModelChangedEvent changedEvent) {
        AppInfo.runOnUiThread( () -> {

            if (changedEvent.getViewModelId().equals(this.browserViewModel.getId())) {
                // list changed
                if (changedEvent instanceof ListReloadedEvent) {
                    this.setAll(this.browserViewModel.getItems(), ((ListReloadedEvent) changedEvent).isKeepSelection(), false);
                }
                else {
                    BrowserItem item = (BrowserItem) changedEvent.getItem();

                    switch (changedEvent.getChangeType()) {
                        case ADDED:
                            this.addItem(item, changedEvent.getIndex());
                            break;
                        case REMOVED:
                            this.removeItem(item);
                            break;
                        case CHANGED:
                            if (changedEvent instanceof ValueChangedEvent) {
                                ValueChangedEvent itemChangedEvent = (ValueChangedEvent) changedEvent;
                                this.updateItemProperty(item, (ItemChange) itemChangedEvent.getValue());
                            }
                            break;
                        default:
                            break;
                    }
                }
                // refresh infobar
                this.toolbarContent.refreshInfobar();
            }
        });
    }

    /**
     * Callback method, called when the viewmodel refresh finished
     * @param refreshFinishedEvent the event to refresh
     */
    @Handler(filters = @Filter(ParentEventFilter.class))
    public void onRefreshFinished(ViewModelException refreshFinishedEvent) {
        AppInfo.runOnUiThread( () -> {
            if (refreshFinishedEvent.getViewModelId().equals(this.browserViewModel.getId())) {
                this.setAll(this.browserViewModel.getItems(), false, true);
            }
        });
    }

    /**
     * Callback method, called when a task finished
     * @param taskEvent the finished event
     */
    @Handler(filters = @Filter(FinishedTaskFilter.class))
    public void onTaskFinished(TaskEvent taskEvent) {
        AppInfo.runOnUiThread(() -> {
            // check if task download file
            Task task = taskEvent.getTask();
            if (task instanceof DownloadTask && !(task instanceof DownloadFileTask)) {
                // download file -> open downloaded file
                String path = ((DownloadTask) task).getMobileLocationItem().getPresentationCachePath();
                this.openFile(path);
            }
        });
    }

    /**
     * Callback method, called when a task threw an error
     * @param taskEvent the task which threw an error
     */
    @Handler(filters = @Filter(SucceededTaskFilter.class))
    public void onTaskError(TaskEvent taskEvent) {
        AppInfo.runOnUiThread( () -> {
        	if (taskEvent.getTask() instanceof DownloadTask && taskEvent.getTask().getError() instanceof UploadRunningError) {
        		Popup.show(this.container.getSessionWindow(), Type.ERROR, Localization.getString("LAB_Error"), Localization.getString("MSG_DownloadXBeforeOverwriting", ((DownloadTask) taskEvent.getTask()).getMobileLocationItem().getDisplayName()));
        	} else {
	            if (taskEvent.getTask().getError() instanceof StorageError) {
	                String errorMessage = ((StorageError) taskEvent.getTask().getError()).getApiErrorMessage();
	                String errorMessageKey = ((StorageError) taskEvent.getTask().getError()).getErrorMessageId();
	
	                if (errorMessage != null) {
	                	//show Popup with fixed error message
	                	Popup.show(this.container.getSessionWindow(), Type.ERROR, Localization.getString("LAB_Error"), errorMessage);
	                }
	                else if (errorMessageKey != null) {
	                	//get Message from MessageKey -> look up in localization file
	                	Popup.show(this.container.getSessionWindow(), Type.ERROR, Localization.getString("LAB_Error"), Localization.getString(errorMessageKey));
	                }
	                else {
	                	//show default Popup Window
	                	Popup.show(this.container.getSessionWindow(), Type.ERROR, Localization.getString("LAB_Error"), Localization.getString("MSG_OperationCouldNotBeCompleted"));
	                }
	           }
        	}
        });
    }

	@Handler(filters = @Filter(ContentEventFilter.class))
	public void onItemAlreadyExists(ItemAlreadyExistsEvent itemAlreadyExistsEvent) {
		AppInfo.runOnUiThread(() -> {
			DialogFactory.showConflictDialog(this.container.getSessionWindow(), this.container.getSessionLayout(),
					itemAlreadyExistsEvent.getItem(), itemAlreadyExistsEvent.isRecursive(),
					itemAlreadyExistsEvent.getResolver(), itemAlreadyExistsEvent.getFlags());
		});
	}
	
    @Handler(filters = @Filter(PairEventFilter.class))
    public void onOperationFailed(OperationFailedEvent operationFailedEvent) {
        AppInfo.runOnUiThread(() -> {
            DialogFactory.showRetryDialog(this.container.getSessionWindow(),
                    this.container.getSessionLayout(), operationFailedEvent.getSource(), operationFailedEvent.getTarget());
        });
    }

    /**
     * Gets the context menu of an item.
     * @return the context menu of an item
     */
    BrowserItemContextMenu getItemContextMenu() {
        return itemContextMenu;
    }

    /**
     * Sets the context menu of an item and adds it to the content pane.
     * @param itemContextMenu the context menu to add
     */
    void setItemContextMenu(BrowserItemContextMenu itemContextMenu) {
        this.itemContextMenu = itemContextMenu;
        if (itemContextMenu != null) {
            this.getContentPane().add(itemContextMenu);
        }
    }

    /**
     * Removes the item context menu if shown.
     */
    void removeItemContextMenu() {
        if (this.itemContextMenu != null) {
            this.itemContextMenu.removeItemContextMenu();
        }
    }

    /**
     * Sets the browser context menu which opens when clicking on the background of the current view.
     * @param browserContextMenu the browser context menu to add
     */
    void setBrowserContextMenu (BrowserContextMenu browserContextMenu) {
        this.browserContextMenu = browserContextMenu;
        if (browserContextMenu != null) {
            this.getContentPane().add(browserContextMenu);
        }
    }

    /**
     * Removes the browser context menu if shown.
     */
    void removeBrowserContextMenu() {
        if (this.browserContextMenu != null) {
            this.browserContextMenu.removeContextMenu();
        }
    }

    /**
     * Shows the BrowserWindowContextMenu on mouse right click.
     * @param event the event used to get coordinates
     */
    private void showBrowserContextMenu(MouseEvent event) {
        if (this.browserContextMenu == null) {
            this.setBrowserContextMenu(new BrowserContextMenu(this));
        }

        if (this.getRootPane().getWidth() - event.getX() <= this.browserContextMenu.getCustomWidth()) {
            this.browserContextMenu.setLayoutX(event.getX() - this.browserContextMenu.getCustomWidth());
        } else {
            this.browserContextMenu.setLayoutX(event.getX());
        }

        if (this instanceof GridBrowserController) {
            if (this.getRootPane().getHeight() - event.getY() <= this.browserContextMenu.getCustomHeight()) {
                this.browserContextMenu.setLayoutY(event.getY() - this.browserContextMenu.getCustomHeight());
            } else {
                this.browserContextMenu.setLayoutY(event.getY());
            }
        } else {
            if (this.getRootPane().getHeight() - (event.getY() - this.getScrolledPx()) <= this.browserContextMenu.getCustomHeight()) {
                this.browserContextMenu.setLayoutY(event.getY() - this.getScrolledPx() - this.browserContextMenu.getCustomHeight());
            } else {
                this.browserContextMenu.setLayoutY(event.getY() - this.getScrolledPx());
            }
        }
    }

    /**
     * add keyboard functionality when key is pressed
     * @param event event the keyboard event
     */
    @FXML
    public void onKeyPressed(KeyEvent event) {
            // cmd / ctrl + a
        if (event.isShortcutDown() && event.getCode() == KeyCode.A) {
            this.getBrowserViewModel().selectAll();
            // refresh infobar
            this.toolbarContent.refreshInfobar();
        }
        // cmd / ctrl + c
        else if (event.isShortcutDown() && event.getCode() == KeyCode.C) {
            this.copyCutPressed(BrowserItemOperationType.COPY);
        }
        // cmd / ctrl + x
        else if (event.isShortcutDown() && event.getCode() == KeyCode.X) {
            this.copyCutPressed(BrowserItemOperationType.MOVE);
        }
        // cmd / ctrl + v
        else if (event.isShortcutDown() && event.getCode() == KeyCode.V) {
            this.pastePressed();
        }
        // delete
        else if (event.getCode() == KeyCode.DELETE) {
            this.delete();
        }
        // cmd / ctrl + Backspace
        else if (new KeyCodeCombination(KeyCode.BACK_SPACE, KeyCombination.SHORTCUT_DOWN).match(event)) {
            this.delete();
        }
        // Backspace
        else if (event.getCode() == KeyCode.BACK_SPACE) {
            this.browseBack();
        }
        // Enter
        else if (event.getCode() == KeyCode.ENTER) {
            this.openPressed();
        }

        event.consume();
    }

    /**
     * Handles mouse clicks on the browser background.
     * @param event the click event
     */
    @FXML
    public void onMouseClicked(MouseEvent event) {
        if (!this.isMouseDragged) {

            this.removeItemContextMenu();

            this.removeBrowserContextMenu();

            tryStopDragDropFileSystemWatcher();

            if (event.getButton() == MouseButton.PRIMARY && !(AppInfo.isMac() && event.isControlDown())) {
                this.browserViewModel.clearSelection();
            }
            else if (event.getButton() == MouseButton.SECONDARY || (AppInfo.isMac() && event.isControlDown() && event.getButton() == MouseButton.PRIMARY)) {
                this.browserViewModel.clearSelection();

                this.showBrowserContextMenu(event);
            }
        }

        if (this.timeline != null) {
            // stop timeline animation
            this.timeline.stop();
        }
        this.xySet = false;

        this.checkIfSelected();

        if (this.getContentPane().contains(this.rectangle)) {
            this.getContentPane().remove(this.rectangle);
        }

        event.consume();

        this.isMouseDragged = false;

        this.toolbarContent.refreshInfobar();
    }

    /**
     * Listener for released mouse event.
     * @param event the released mouse event
     */
    @FXML
    public void onMouseReleased(MouseEvent event) {
        // released outside of the visible area of the scrollpane
        if (event.getX() <= 0 || event.getX() >= this.getRootPane().getWidth() ||
                (event.getY() - this.getScrolledPx()) <= 0 || (event.getY() - this.getScrolledPx()) >= this.getRootPane().getHeight()) {
            // deselect items
            this.onMouseClicked(event);
        }
        event.consume();
    }

    /**
     * Draws rectangle for selection after mouse clicked.
     * @param event the mouse event
     */
    @FXML
    public void onMouseDragged(MouseEvent event) {
        this.isMouseDragged = true;

        this.removeItemContextMenu();

        this.removeBrowserContextMenu();

        this.currentY = event.getY() - this.scrolledPx;
        this.currentX = event.getX();
        Node target;
        if ((target = (Node) event.getTarget()) != null && target.getId() != null && target.getId().equals(this.getContentId())) {

            if (event.isPrimaryButtonDown() && !event.isShiftDown()) {
                this.browserViewModel.clearSelection();
            }

            if (!this.xySet) {

                double height = this.getRootPane().getHeight();
                double vValueScroller = this.getRootPane().getVvalue();

                this.scrolledPx = this.getScrollHeight() * vValueScroller - height * vValueScroller;

                this.startX = event.getX();
                this.startY = event.getY() - this.scrolledPx;

                this.xySet = true;

                this.timeline = new Timeline();
                KeyFrame keyFrame = new KeyFrame(Duration.millis(10), (ActionEvent actionEvent) -> {

                    double height1 = this.getRootPane().getHeight();
                    double width1 = this.getRootPane().getWidth();
                    double vValueScroller1 = this.getRootPane().getVvalue();
                    this.scrolledPx = this.getScrollHeight() * vValueScroller1 - height1 * vValueScroller1;

                    drawRectangle(this.startX, this.startY, this.currentX, this.currentY, 0, height1, width1);

                    // scroll when the mouse is dragged beyond the visible area
                    if (this.currentY >= height1) {
                        double diff = this.currentY - height1;
                        double percentage = diff * 0.00005;
                        this.getRootPane().setVvalue(this.getRootPane().getVvalue() + percentage);
                    } else if (this.currentY <= 0) {
                        double diff = 0 - this.currentY;
                        double percentage = diff * 0.00005;
                        this.getRootPane().setVvalue(this.getRootPane().getVvalue() - percentage);
                    }

                    // check if rectangle has not been drawn
                    if (!this.getContentPane().contains(this.rectangle)) {
                        this.getContentPane().add(this.rectangle);
                        this.rectangle.getStyleClass().add("rectangleSelection");
                    }
                });
                this.timeline.getKeyFrames().add(keyFrame);
                this.timeline.setCycleCount(Animation.INDEFINITE);
                this.timeline.play();
            }
        }
        event.consume();

        // refresh infobar
        this.toolbarContent.refreshInfobar();
    }

    /**
     * Draws rectangle into the current window.
     * @param x1 x value of first point
     * @param y1 y value of first point
     * @param x2 x value of second point
     * @param y2 y value of second point
     * @param offsetY offset of y axis
     * @param maxHeight maximum height allowed to draw
     * @param maxWidth maximum width allowed to draw
     */
    private void drawRectangle(double x1, double y1, double x2, double y2, double offsetY, double maxHeight, double maxWidth) {

        y1 += offsetY;
        double minX, minY, width, height;

        minX = (x1 < x2) ? x1 : x2;
        minY = (y1 < y2) ? y1 : y2;

        // if smaller than 0 set min x to 0 for no drawing beyond the origin
        minX = (minX <= 0) ? 0 : minX;
        // if larger than max width set min x to max width for no drawing beyond the scrollpane
        minX = (minX >= maxWidth) ? maxWidth : minX;

        x2 = (x2 <= 0) ? 0 : x2;
        x2 = (x2 >= maxWidth) ? maxWidth : x2;

        x1 = (x1 <= 0) ? 0 : x1;
        x1 = (x1 >= maxWidth) ? maxWidth : x1;

        // if smaller than 0 set min y to 0 for no drawing beyond the origin
        y1 = (y1 <= 0) ? 0 : y1;
        // if larger than max height set min y to max height for no drawing beyond the scrollpane
        y1 = (y1 >= maxHeight) ? maxHeight : y1;

        minY = (minY <= 0) ? 0 : minY;
        minY = (minY >= maxHeight) ? maxHeight : minY;

        y2 = (y2 <= 0) ? 0 : y2;
        y2 = (y2 >= maxHeight) ? maxHeight : y2;

        width = (x1 < x2) ? Math.abs(x2 - minX) : Math.abs(x1 - minX);
        height = (y1 < y2) ? Math.abs(y2 - minY) : Math.abs(y1 - minY);

        this.rectangle.setX(minX);
        this.rectangle.setY(minY);
        this.rectangle.setWidth(width);
        this.rectangle.setHeight(height);
    }

    /**
     * Checks all rows which are selected by the rectangle if they intersect.
     */
    private void checkIfSelected() {
        if (this.getContentPane().contains(this.rectangle)) {
            for (Node gridItem : this.getItemList()) {
                if (!gridItem.isDisabled()) {
                    double x = rectangle.getX();
                    double width = rectangle.getWidth();
                    double y = (this.startY + this.scrolledPx < this.rectangle.getY() + this.scrolledPx) ? this.startY + this.scrolledPx : this.rectangle.getY() + this.scrolledPx;
                    double height = (this.startY + this.scrolledPx < this.rectangle.getY() + rectangle.getHeight() + this.scrolledPx) ? this.rectangle.getY() + rectangle.getHeight() + this.scrolledPx - (this.startY + this.scrolledPx) : this.startY + this.scrolledPx - (this.rectangle.getY() + this.scrolledPx);
                    Rectangle r = new Rectangle(x, y, width, height);
                    Bounds bounds = r.getBoundsInLocal();

                    if (gridItem.getBoundsInParent().intersects(bounds)) {
                        ((AbstractBrowserItem) gridItem).getDataItem().setSelected(true);
                    }
                }
            }
            this.toolbarContent.refreshInfobar();
        }
    }

    /**
     * Tries to start the drag drop file system watcher.
     * @param tempFolder the displayed name of the tempFolder
     */
    void tryStartDragDropFileSystemWatcher(String tempFolder) {
        Logger.getInstance().info("abstract-browser-controller try-start-drag-drop-file-system-watcher | displayName: '%s'", tempFolder);

        if (this.dragDropFileSystemWatcher == null) {
            this.createDragDropDummy(tempFolder);
            this.dragDropFileSystemWatcher = new DragDropFileSystemWatcher(this, tempFolder);
        }

        try {
            this.dragDropFileSystemWatcher.start();
        } catch (JNotifyException e) {
            Logger.getInstance().error("abstract-browser try-start-drag-drop-filesystem-watcher | drop to filesystem not available", e);
            this.dragDropFileSystemWatcher.removeListener();
            this.dragDropFileSystemWatcher = null;

            try {
                this.dragDropDummyFile.delete();
            } catch (Exception e1) {
                Logger.getInstance().error("abstract-browser try-start-drag-drop-filesystem-watcher | could not delete dragDropDummyFile", e1);
            }
            this.dragDropDummyFile = null;
        }
    }

    /**
     * Tries to stop the drag drop file system watcher.
     */
    void tryStopDragDropFileSystemWatcher() {
        Logger.getInstance().info("abstract-browser-controller try-stop-drag-drop-file-system-watcher | dragDropDummyFile: '%s'", this.dragDropDummyFile == null ? null : dragDropDummyFile.getPath());
        if (this.dragDropFileSystemWatcher != null) {

            try {
                this.dragDropFileSystemWatcher.stop();
            } catch (JNotifyException e) {
                Logger.getInstance().error("abstract-browser try-stop-drag-drop-filesystem-watcher | could not stop dragDropFileSystemWatcher", e);
            }
            
            try {
                this.dragDropDummyFile.delete();
            } catch (Exception e) {
                Logger.getInstance().error("abstract-browser try-stop-drag-drop-filesystem-watcher | could not delete dragDropDummyFile", e);
            }
            this.dragDropFileSystemWatcher.removeListener();
            this.dragDropFileSystemWatcher = null;
            this.dragDropDummyFile = null;
        }
    }

    /**
     * Creates the dummy file for the drag and drop support.
     * @param displayName the display name used for the dummy file
     */
    private void createDragDropDummy(String displayName) {
        Logger.getInstance().info("abstract-browser-controller create-drag-drop-dummy | displayName: '%s'", displayName);

        this.dragDropDummyFile = new File(FileUtils.getTempPath(displayName));
        try {
            if (!this.dragDropDummyFile.getParentFile().exists()) {
                this.dragDropDummyFile.getParentFile().mkdirs();
            }
            this.dragDropDummyFile.createNewFile();
        } catch (Exception e) {
            Logger.getInstance().error("zenrodor-app start | dragDropDummy could not be initialized", e);
        }
    }

    /**
     * Callback method, called when a filesystem has been dropped to a target.
     * @param targetPath the path of the target
     */
    @Override
    public void onFileSystemDropped(String targetPath) {
        Logger.getInstance().info("abstract-browser-controller on-file-system-dropped | items: '%d' targetPath: '%s'", this.browserViewModel.getSelectedItems().size(), targetPath);

        LocalFile target = LocalFile.fromPath(targetPath);
        String targetFolder = target.getParent();

        // delete dummy folder/file
        target.delete();

        tryStopDragDropFileSystemWatcher();

        List<MobileLocationItem> items = this.browserViewModel.getSelectedItems().stream().map(BrowserItem::getDataItem).collect(Collectors.toCollection(ArrayList::new));

        this.browserViewModel.clearSelection();

        this.browserViewModel.getMobileLocation().renameItems(items, targetFolder);
    }

    /**
     * Listener for OS based drag drop events.
     * @param event the drag enterd event
     */
    @FXML
    public void onDragEntered(DragEvent event) {
        Logger.getInstance().info("abstract-browser-controller on-drag-entered | internal: '%b' event: '%s'", DragDropHelper.isInternal(event.getDragboard(), this.dragDropDummyFile), event.toString());

        // filter own drag drop events
        if (!DragDropHelper.isInternal(event.getDragboard(), this.dragDropDummyFile)) {
            event.acceptTransferModes(TransferMode.COPY);
        }
        else {
            event.acceptTransferModes(TransferMode.NONE);
        }

        event.consume();
    }

    /**
     * Listener for OS based drag drop events.
     * @param event the drag over event
     */
    @FXML
    public void onDragOver(DragEvent event) {
        // filter own drag drop events
        if (!DragDropHelper.isInternal(event.getDragboard(), this.dragDropDummyFile)) {
            event.acceptTransferModes(TransferMode.COPY);
        }
        else {
            event.acceptTransferModes(TransferMode.NONE);
        }

        event.consume();
    }

    /**
     * Listener for OS based drag drop events.
     * @param event the drag drop event
     */
    @FXML
    public void onDragDropped(DragEvent event) {
        Logger.getInstance().info("abstract-browser-controller on-drag-dropped | internal: '%b' event: '%s'", DragDropHelper.isInternal(event.getDragboard(), this.dragDropDummyFile), event.toString());

        Dragboard dragboard = event.getDragboard();

        // filter own drag drop events
        if (!DragDropHelper.isInternal(event.getDragboard(), this.dragDropDummyFile)) {

            this.encryptCaseDistinction(new ArrayList<>(dragboard.getFiles()), this.browserViewModel.getCurrentLocation());
        }

        dragboard.clear();

        event.setDropCompleted(true);

        event.consume();

        // clear selection after drag drop
        this.browserViewModel.clearSelection();

        tryStopDragDropFileSystemWatcher();
    }

    /**
     * Opens a file choosers which lets the user pick one or more files to upload.
     */
    public void uploadFilesPressed() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setInitialDirectory(new File(FxmlLoader.getDefaultDirectory()));
        fileChooser.setTitle(Localization.getString("DESC_SelectFilesToUpload"));
        List<File> selectedFileList = fileChooser.showOpenMultipleDialog(new Stage());
        if (selectedFileList != null && !selectedFileList.isEmpty()) {
            this.encryptCaseDistinction(new ArrayList<>(selectedFileList), this.browserViewModel.getCurrentLocation());
        }
    }

    /**
     * Opens a directory chooser which lets the user pick a folder to upload.
     */
    public void uploadFoldersPressed() {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setInitialDirectory(new File(FxmlLoader.getDefaultDirectory()));
        directoryChooser.setTitle(Localization.getString("DESC_SelectFoldersToUpload"));
        File selected = directoryChooser.showDialog(new Stage());
        if (selected != null) {
            ArrayList<File> fileList = new ArrayList<>();
            fileList.add(selected);
            this.encryptCaseDistinction(fileList, this.browserViewModel.getCurrentLocation());
        }
    }

    /**
     * Opens a file/folder depending on what is selected.
     */
    public void openPressed() {
        if (this.browserViewModel.getSelectedItems().size() == 1) {
            BrowserItem item = this.browserViewModel.getSelectedItems().get(0);
            if (item.isDirectory()) {
                this.browseTo(item.getDataItem());
            }
            else {
                this.browserViewModel.getMobileLocation().purgeItem(item.getDataItem());
            }
        }
    }

    /**
     * Handles the paste file/folder event.
     */
    public void pastePressed() {
        if (Clipboard.getSystemClipboard().hasFiles() && !Clipboard.getSystemClipboard().getFiles().isEmpty()) {
            this.encryptCaseDistinction(new ArrayList<>(Clipboard.getSystemClipboard().getFiles()), this.browserViewModel.getCurrentLocation());
        }
        // copy/move operation (virtual clipboard - doesn't use OS clipboard)
        else if (AbstractBrowserController.copyMoveOperation != null) {
            switch (AbstractBrowserController.copyMoveOperation.getOperationType()) {
                case COPY:
                    this.copy(AbstractBrowserController.copyMoveOperation.getSourceLocation(), AbstractBrowserController.copyMoveOperation.getItems(), this.browserViewModel.getCurrentLocation());
                    break;
                case MOVE:
                    this.move(AbstractBrowserController.copyMoveOperation.getSourceLocation(), AbstractBrowserController.copyMoveOperation.getItems(), this.browserViewModel.getCurrentLocation());
                    break;
                default:
                    break;
            }
            AbstractBrowserController.copyMoveOperation = null;
        }
    }

    /**
     * Opens the newFolderDialog in the current browsing window.
     */
    public void newFolderPressed() {
        ProgressDialog dialog = DialogFactory.showCreateFolderDialog(this.container.getSessionLayout(), this.container.getSessionWindow(), this);
        this.container.getSessionWindow().getChildren().add(dialog);
    }

    /**
     * Opens the renameDialog for current selected item.
     */
    public void renamePressed() {
        if (this.getSelectedUiItems().size() == 1) {
            // get selected item
            AbstractBrowserItem item = this.getSelectedUiItems().get(0);
            CustomDialog renameDialog = DialogFactory.showRenameDialog(this.container.getSessionLayout(), this.container.getSessionWindow(), this, item.getDataItem());
            this.container.getSessionWindow().getChildren().add(renameDialog);
        }
    }

    /**
     * Saves a reference to the selected items to refer to them when pasting.
     * @param operationType the copy/move operation type
     */
    @SuppressWarnings("restriction")
    public void copyCutPressed(BrowserItemOperationType operationType) {
        // clear current clipboard
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(""), null);
        AbstractBrowserController.copyMoveOperation = new OperationContext(this.browserViewModel.getMobileLocation(), this.browserViewModel.getSelectedItems(), operationType);
    }

    /**
     * Handles the export event for current selected items.
     */
    public void exportPressed() {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setInitialDirectory(new File(FxmlLoader.getDefaultDirectory()));
        directoryChooser.setTitle(Localization.getString("DESC_ChooseDestination"));
        File selected = directoryChooser.showDialog(new Stage());
        if (selected != null) {
            String targetFolder = selected.getPath();

            this.browserViewModel.getMobileLocation().renameItems(convertToMobileLocationItems(this.browserViewModel.getSelectedItems()), targetFolder);
        }
    }

    /**
     * Add/remove favorite flag to current selected items.
     * @param addToFavorite if true -> add else remove
     */
    public void onFavoriteClicked(boolean addToFavorite) {
        if (addToFavorite) {
            for (BrowserItem item : this.browserViewModel.getSelectedItems()) {
                // do not allow favorite flag on items multiple times
                if (!item.getDataItem().isFavorite()) {
                    item.getDataItem().getMobileLocation().flagItem(item.getDataItem());
                }
            }
			Popup.show(this.container.getSessionWindow(), Type.SUCCESS, Localization.getString("LAB_Congratulations"), Localization.getString("TEXT_AddedToFavorites"));
        } else {
            for (BrowserItem item : this.browserViewModel.getSelectedItems()) {
                if (item.getDataItem().isFavorite()) {
                    item.getDataItem().getMobileLocation().unflagItem(item.getDataItem());
                }
            }
			Popup.show(this.container.getSessionWindow(), Type.SUCCESS, Localization.getString("LAB_Congratulations"), Localization.getString("TEXT_RemovedFromFavorites"));
        }
    }

    /**
     * Creates a new folder in current directory.
     * @param folderName name of the new folder
     * @param encrypt encrypt the new folder
     */
    public void createNewFolder(String folderName, boolean encrypt) {
        this.browserViewModel.getMobileLocation().createDirectory(this.browserViewModel.getCurrentLocation(), folderName, encrypt);
    }

    /**
     * Renames specified item.
     * @param item the item to rename
     * @param newName the new name of the item
     */
    public void rename(BrowserItem item, String newName) {
        this.browserViewModel.getMobileLocation().renameFile(item.getDataItem(), newName);
    }

    /**
     * Copies the items of the current session to the target path.
     * @param sourceLocation source location to copy from
     * @param items the items from the sourceLocation
     * @param target target browsing location as MobileLocationItem
     */
    public void copy(MobileLocation sourceLocation, List<BrowserItem> items, MobileLocationItem target) {
        if (target.isEncrypted()) {
			Popup.show(this.container.getSessionWindow(), Type.ERROR, Localization.getString("LAB_Error"), Localization.getString("MSG_CopyMoveNotAllowed"));
        }
        else {
            this.browserViewModel.getMobileLocation().copy(sourceLocation, this.convertToMobileLocationItems(items), target);
        }
    }

    /**
     * Moves the items of the current session to the target path.
     * @param sourceLocation source location to move from
     * @param items the items from the sourceLocation
     * @param target target browsing location as MobileLocationItem
     */
    public void move(MobileLocation sourceLocation, List<BrowserItem> items, MobileLocationItem target) {
        if (target.isEncrypted()) {
			Popup.show(this.container.getSessionWindow(), Type.ERROR, Localization.getString("LAB_Error"), Localization.getString("MSG_CopyMoveNotAllowed"));
        }
        else {
            this.browserViewModel.getMobileLocation().move(sourceLocation, this.convertToMobileLocationItems(items), target);
        }
    }

    /**
     * Upload the files to target.
     * @param target the target to upload the files to
     * @param files the files/folders to upload with their full disk path
     * @param encrypt whether to encrypt the uploaded files
     */
    public void upload(MobileLocationItem target, ArrayList<File> files, boolean encrypt) {
        for (File file : files) {
            this.browserViewModel.getMobileLocation().createFile(target, file.getName(), file.getPath(), encrypt);
        }
    }

    /**
     * Encrypts all current selected items.
     */
    public void encrypt() {
        ArrayList<MobileLocationItem> items = this.getBrowserViewModel().getSelectedItems().stream()
                .filter(item -> {
                    if(!item.isEncrypted()) {
                            return true;
                        } else {
                            return false;
                        }
                    })
                .map(BrowserItem::getDataItem)
                .collect(Collectors.toCollection(ArrayList::new));
                
        this.browserViewModel.getMobileLocation().restoreItems(items);
    }

    /**
     * Decrypts all current selected items.
     */
    public void decrypt() {
        ArrayList<MobileLocationItem> items = this.getBrowserViewModel().getSelectedItems().stream()
                .filter(BrowserItem::isEncrypted)
                .map(BrowserItem::getDataItem)
                .collect(Collectors.toCollection(ArrayList::new));

        this.browserViewModel.getMobileLocation().removeItems(items);
    }

    /**
     * Shows the delete dialog for current selected items.
     */
    public void delete() {
        CustomDialog dialog = DialogFactory.showDeleteDialog(this.container.getSessionLayout(), this.getBrowserViewModel().getSelectedItems());
            this.container.getSessionWindow().getChildren().add(dialog);
            dialog.setEventHandler(event -> {
                dialog.hide();
                this.browserViewModel.getMobileLocation().deleteItems(convertToMobileLocationItems(this.getBrowserViewModel().getSelectedItems()));
        });
    }

    /**
     * Uploads the files directly into encrypted targets, otherwise asks whether to encrypt them.
     * @param files the list of files/folders to upload/encrypt
     * @param target the target location to upload the files to
     */
    void encryptCaseDistinction(ArrayList<File> files, MobileLocationItem target) {
        // check if files can be uploaded without asking to encrypt
        if (target.isEncrypted()) {
            this.upload(target, files, true);
        } else {
            DialogFactory.showEncryptFilesDialog(this.container.getSessionWindow(), this.container.getSessionLayout(), files, target, this);
        }
    }

    /**
     * Opens a file with its default application.
     * @param path the path of the file to open
     */
    private void openFile(String path) {
        // check if Desktop is supported on system
        if (Desktop.isDesktopSupported()) {
			Popup.show(this.container.getSessionWindow(), Type.WARNING, Localization.getString("LAB_Warning"), Localization.getString("MSG_SyncOpenFile"));

            // trying to open file
            File file = new File(path);
            if (file.exists()) {
                FileOpener.openFile(file);
            } else {
				Popup.show(this.container.getSessionWindow(), Type.ERROR, Localization.getString("LAB_Error"), Localization.getString("MSG_NoFile"));
            }
        } else {
			Popup.show(this.container.getSessionWindow(), Type.ERROR, Localization.getString("LAB_Error"), Localization.getString("MSG_OSNoSupport"));
        }
    }

    /**
     * Browses to the specified location.
     * @param location folder to browse to
     */
    public void browseTo(MobileLocationItem location) {
        this.clear();
        this.browserViewModel.clearSelection();
        this.browserViewModel.setLocation(location);
        this.toolbarContent.showBrowsingProgress();
        this.toolbarContent.refreshForwardBackButtons();
        this.toolbarContent.refreshInfobar();
        this.toolbarContent.refreshBreadcrumbs();
    }

    /**
     * Refreshes the current view.
     */
    public void refresh() {
        this.browserViewModel.refresh();
        this.toolbarContent.showBrowsingProgress();
    }

    /**
     * Browses forward if possible.
     */
    void browseForward() {
        this.clear();
        this.browserViewModel.clearSelection();
        this.browserViewModel.goForward();
        this.toolbarContent.showBrowsingProgress();
        this.toolbarContent.refreshForwardBackButtons();
        this.toolbarContent.refreshInfobar();
        this.toolbarContent.refreshBreadcrumbs();
    }

    /**
     * Browses back if possible.
     */
    void browseBack() {
        this.clear();
        this.browserViewModel.clearSelection();
        this.browserViewModel.goBack();
        this.toolbarContent.showBrowsingProgress();
        this.toolbarContent.refreshForwardBackButtons();
        this.toolbarContent.refreshInfobar();
        this.toolbarContent.refreshBreadcrumbs();
    }

    /**
     * Sorts view by encrypted status.
     */
    public void sortByEncryptedPressed() {
        if (this.browserViewModel.getSortState().getSortOrder() == SortOrder.ENCRYPTED) {
            this.browserViewModel.setSortOrder(SortOrder.UNENCRYPTED);
        }
        else {
            this.browserViewModel.setSortOrder(SortOrder.ENCRYPTED);
        }
    }

    /**
     * Sorts view by name.
     */
    public void sortByNamePressed() {
        if (this.browserViewModel.getSortState().getSortOrder() == SortOrder.AZ) {
            this.browserViewModel.setSortOrder(SortOrder.ZA);
        }
        else {
            this.browserViewModel.setSortOrder(SortOrder.AZ);
        }
    }

    /**
     * Sorts view by size.
     */

    public void sortBySizePressed() {
        if (this.browserViewModel.getSortState().getSortOrder() == SortOrder.SIZE_BIG) {
            this.browserViewModel.setSortOrder(SortOrder.SIZE_SMALL);
        }
        else {
            this.browserViewModel.setSortOrder(SortOrder.SIZE_BIG);
        }
    }

    /**
     * Sorts view by created date.
     */

    public void sortByCreatedPressed() {
        if (this.browserViewModel.getSortState().getSortOrder() == SortOrder.CREATED_NEW) {
            this.browserViewModel.setSortOrder(SortOrder.CREATED_OLD);
        }
        else {
            this.browserViewModel.setSortOrder(SortOrder.CREATED_NEW);
        }
    }

    /**
     * Sorts view by accessed date.
     */
    public void sortByAccessedPressed() {
        if (this.browserViewModel.getSortState().getSortOrder() == SortOrder.ACCESSED_NEW) {
            this.browserViewModel.setSortOrder(SortOrder.ACCESSED_OLD);
        }
        else {
            this.browserViewModel.setSortOrder(SortOrder.ACCESSED_NEW);
        }
    }

    /**
     * Sorts view by modified date.
     */
    public void sortByModifiedPressed() {
        if (this.browserViewModel.getSortState().getSortOrder() == SortOrder.MODIFIED_NEW) {
            this.browserViewModel.setSortOrder(SortOrder.MODIFIED_OLD);
        }
        else {
            this.browserViewModel.setSortOrder(SortOrder.MODIFIED_NEW);
        }
    }

    /**
     * Gets pixels of scrollPane which has been scrolled off.
     * @return pixels of scrollPane which has been scrolled off
     */
    double getScrolledPx() {
        double vValueScroller = this.getRootPane().getVvalue();
        return this.getScrollHeight() * vValueScroller - this.getRootPane().getHeight() * vValueScroller;
    }

    /**
     * Converts a list of BrowserItems to a list of MobileLocationItems.
     * @param items list of BrowserItems
     * @return converted items as MobileLocationItem list
     */
    private ArrayList<MobileLocationItem> convertToMobileLocationItems(List<BrowserItem> items) {
        ArrayList<MobileLocationItem> mobileLocationItems = new ArrayList<>();
        for (BrowserItem item : items) {
            mobileLocationItems.add((item).getDataItem());
        }
        return mobileLocationItems;
    }

    /**
     * Gets rootPane of specific browser controller.
     * @return rootPane of specific browser controller
     */
    public abstract ScrollPane getRootPane();

    /**
     * Gets content pane of specific browser controller.
     * @return specific content pane of browser controller
     */
    public abstract ObservableList<Node> getContentPane();

    /**
     * Gets item list of specific browser controller.
     * @return item list of specific browser controller
     */
    public abstract ObservableList<Node> getItemList();

    /**
     * Method to clear specific layout.
     */
    public abstract void clear();

    /**
     * Adds specific item to the specific layout.
     * @param item the BrowserItem to add
     * @param index the index, where the item should be added
     */
    public abstract void addItem(BrowserItem item, int index);

    /**
     * Add all items of new directory.
     * @param items new items
     * @param keepSelection whether to keep the selected directory
     * @param scrollToTop whether to scroll to the top of the list
     */
    public abstract void setAll(List<ListItem> items, boolean keepSelection, boolean scrollToTop);

    /**
     * Removes specific items from the specific layout.
     * @param item the BrowserItem to remove
     */
    public abstract void removeItem(BrowserItem item);

    /**
     * Updates the property of the specified item.
     * @param item the item to update
     * @param newProperty the new property to update the item with
     */
    public abstract void updateItemProperty(BrowserItem item, ItemChange newProperty);

    /**
     * Gets the height of the scrolled pane.
     * @return the height of the scrolled pane
     */
    public abstract double getScrollHeight();

    /**
     * Gets the id of the content pane.
     * @return the id of the content pane
     */
    public abstract String getContentId();

    /**
     * Changes size of items.
     * @param sizeChange the size change
     */
    public abstract void changeItemSize(double sizeChange);

    /**
     * Gets selected UI items.
     * @return list of selected UI items in the view
     */
    public abstract ArrayList<AbstractBrowserItem> getSelectedUiItems();
}
