/*
 * Each instance is one clickable, draggable tile in a JavaFX file browser, built around a
 * BrowserItem and the AbstractBrowserController that owns the browser. Mouse clicks become
 * selection changes in the controller's view model, context menus, navigation into folders or an
 * open request. Drag gestures become copy, move or encrypt calls on the controller. Task events
 * from the location event bus drive a progress overlay. All handlers share the view model's
 * selection and the controller's last-selected item as the anchor for range selection, and each
 * tile stays subscribed to the bus until unsubscribeFromEvents is called.
 */
package com.zenrodor.java.ui.session.browser;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.location.event.bus.MobileLocationEventBus;
import com.zenrodor.java.location.event.bus.ChangeEventFilter;
import com.zenrodor.java.location.event.bus.events.ItemReadyEvent;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.mobile.MobileLocation;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.mobile.Task;
import com.zenrodor.java.ui.lambdas.BrowserItem;
import com.zenrodor.java.ui.session.browser.dragdrop.DragDropHelper;
import com.zenrodor.java.ui.util.dialogs.FxmlLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;

import net.engio.mbassy.listener.Filter;
import net.engio.mbassy.listener.Handler;

/**
 * Subclasses supply the layout-specific parts: the style class list that selection and drag
 * highlights are written to, spinners, resizing and the initial drawing.
 */
public abstract class AbstractBrowserItem extends StackPane {

    @FXML
    protected ImageView icon;

    @FXML
    protected ImageView badgeIcon;

    @FXML
    protected Label name;

    /**
     * Owner of the browser state that these handlers read and change: view model, last-selected
     * anchor, context menus and drag-drop watcher.
     */
    protected AbstractBrowserController controller;
    protected BrowserItem dataItem;

    /**
     * Overlay built in the constructor; showProgress and removeProgress toggle its visibility and
     * onItemChanged fills the bar.
     */
    protected AnchorPane progressPane;
    protected ProgressBar progressBar;

    public AbstractBrowserItem(AbstractBrowserController controller, BrowserItem dataItem, String fxmlName) {
        FxmlLoader.load(fxmlName, this);
        this.controller = controller;
        this.dataItem = dataItem;
        // From here the bus can call onItemChanged on this tile, until unsubscribeFromEvents is
        // called.
        MobileLocationEventBus.getBus().subscribe(this);

        // create progress overlay
        progressPane = new AnchorPane();
        progressPane.setVisible(false);
        progressBar = new ProgressBar(0.0);
        progressBar.getStyleClass().add("iconProgressBar");
        AnchorPane.setTopAnchor(progressBar, 0.0);
        progressPane.getChildren().add(progressBar);

        drawItem();
    }


    public void unsubscribeFromEvents() {
        MobileLocationEventBus.getBus().unsubscribe(this);
    }

    public BrowserItem getDataItem() {
        return dataItem;
    }

    /**
     * Only the reference is replaced: nothing is redrawn and no selection or cut styles are reset.
     */
    public void refreshDataItem(BrowserItem updatedDataItem) {
        this.dataItem = updatedDataItem;
    }

    // mark icon as cut
    public void setCut(boolean isCut) {
        if(isCut) {
            icon.getStyleClass().add("isCut");
        } else {
            icon.getStyleClass().remove("isCut");
        }
    }

    /**
     * The contains check keeps at most one "isSelected" entry, so a single remove always clears
     * the highlight.
     */
    public void setSelected(boolean isSelected) {
        if(isSelected) {
            if(!getStyleClassPane().contains("isSelected")) {
                getStyleClassPane().add("isSelected");
            }
        } else {
            getStyleClassPane().remove("isSelected");
        }
    }


    @FXML
    public void onMouseClicked(MouseEvent event) {
        // Disabled items return before event.consume(), so the click is not consumed here and the
        // infobar is not refreshed.
        if(!getDataItem().isEnabled()) { return; }

        // Any open menu is closed before the click is handled, so at most one context menu is
        // shown at a time.
        controller.removeItemContextMenu();
        controller.removeBrowserContextMenu();

        // context menu (click and right click)
        if(event.getButton() == MouseButton.SECONDARY ||
                (AppInfo.isMac() && event.isControlDown() && event.getButton() == MouseButton.PRIMARY) ) {

            // open context menu only for selected item
            if(controller.getBrowserViewModel().getSelectedItems().size() <= 1) {
                controller.getBrowserViewModel().clearSelection();
                getDataItem().setSelected(true);
                controller.setLastSelected(this);
                showItemContextMenu(event);
            } else {
                // deselect all other items if item is not in selection
                if(!controller.getBrowserViewModel().getSelectedItems().contains(getDataItem())) {
                    controller.getBrowserViewModel().clearSelection();
                }
                getDataItem().setSelected(true);
                showItemContextMenu(event);
            }

        }
        // left click for selection
        else if(event.getButton() == MouseButton.PRIMARY) {
            int clickCount = event.getClickCount();

            // clear selection except cmd+click
            if(!event.isShortcutDown()) {
                controller.getBrowserViewModel().clearSelection();
            }

            // shift+cmd+click
            if(clickCount == 1 && event.isShiftDown() && event.isShortcutDown()) {
                // there is no current selection
                if (controller.getLastSelected() == null) {
                    controller.setLastSelected(this);
                    // selection is already made
                } else {
                    shiftSelect();
                }
            }

            // shift+click
            else if(clickCount == 1 && event.isShiftDown()) {
                // there is no current selection
                if (controller.getLastSelected() == null) {
                    controller.setLastSelected(this);
                    getDataItem().setSelected(true);
                    // selection is already made
                } else {
                    shiftSelect();
                }
            }

            // cmd+click
            else if(clickCount == 1 && event.isShortcutDown()) {
                // Toggles this item within the existing selection and moves the anchor to it, even
                // when the item was deselected.
                getDataItem().setSelected(!getDataItem().isSelected());
                controller.setLastSelected(this);
            }

            // click / normal selection
            else if(clickCount == 1) {
                controller.setLastSelected(this);
                getDataItem().setSelected(true);
            }

            // double click
            else if(clickCount == 2) {
                // The selection was already cleared above when no shortcut key is held, so opening
                // acts on this item alone. Click counts of 3 or more match no branch and only
                // clear the selection.
                if(getDataItem().isDirectory()) {
                    controller.browseTo(getDataItem().getMobileLocationItem());
                } else {
                    getDataItem().setSelected(true);
                    controller.openPressed();
                }

            }
        }

        event.consume();
        // The infobar is refreshed after every enabled click, whichever branch ran.
        controller.getToolbarContent().refreshInfobar();
    }


    @FXML
    public void onDragDetected(MouseEvent event) {
        Logger.getInstance().info("abstract-browser-item on-drag-detected | event: '%s'", event.toString());

        String name;

        // A folder is named as an archive, so "Photos" becomes "Photos.zip", and that name goes to
        // the controller's drag-drop file system watcher.
        if(dataItem.isDirectory()) {
           name = dataItem.getName() + ".zip";
        } else {
            name = dataItem.getName();
        }

        controller.tryStartDragDropFileSystemWatcher(name);
        dataItem.setSelected(true);

        Dragboard dragboard = startDragAndDrop(TransferMode.COPY_OR_MOVE);
        dragboard.setDragView(this.icon.getImage());
        ClipboardContent content = new ClipboardContent();

        // The dragboard carries only the controller's dummy file, not the item's content.
        // DragDropHelper.isInternal compares against that same file to tell drags from this
        // browser apart from external drags.
        content.putFiles(Collections.singletonList(controller.getDragDropDummyFile()));
        // Any earlier content is cleared before the single dummy-file entry is set.
        dragboard.clear();
        dragboard.setContent(content);

        event.consume();
    }


    @FXML
    public void onDragDone(DragEvent event) {
        Logger.getInstance().info("abstract-browser-item on-drag-done | event: '%s'", event.toString());
    }


    /**
     * Shared by onDragEntered and onDragOver, so the accepted transfer modes are recomputed on
     * every drag-over event. The finally block consumes the event on every path, including the
     * early returns.
     */
    private void internalOnDrag(DragEvent event) {
        try {
            // internal d&d
            if(DragDropHelper.isInternal(event.getDragboard(), controller.getDragDropDummyFile())) {

                // only allow copy & move to folder
                if (dataItem.isDirectory()) {
                    // deny drop on a folder that is itself part of the dragged selection
                    for(BrowserItem browserItem: controller.getBrowserViewModel().getSelectedFolders()) {
                        if(browserItem.equals(dataItem)) {
                            event.acceptTransferModes(TransferMode.NONE);
                            return;
                        }
                    }

                    // create flat list of files and directories
                    List<MobileLocationItem> files = Stream.of(controller.getBrowserViewModel().getSelectedFiles())
                            .map(BrowserItem::getMobileLocationItem).collect(Collectors.toList());
                    List<MobileLocationItem> folders = Stream.of(controller.getBrowserViewModel().getSelectedFolders())
                            .map(BrowserItem::getMobileLocationItem).collect(Collectors.toList());

                    boolean hasFiles = files.size() > 0;
                    boolean hasFolders = folders.size() > 0;

                    // check capabilities against target and provide transfer modes
                    MobileLocation targetLocation = dataItem.getMobileLocationItem().getMobileLocation();

                    boolean copyAllowed = true;

                    // moving is only possible if the target location blocks none of the items
                    boolean moveAllowed = !Stream.concat(Stream.of(files), Stream.of(folders))
                            .anyMatch(targetLocation::isRootChild);

                    // Copy needs COPY_FILE only when files are dragged and COPY_FOLDER only when
                    // folders are. Move needs MOVE_FILE and MOVE_FOLDER on the same terms. For
                    // example, two files and no folders, with COPY_FILE allowed and MOVE_FILE not,
                    // end with copy allowed, move denied and only COPY accepted.
                    if (!targetLocation.isAllowed(Capability.COPY_FILE) && hasFiles) {
                        copyAllowed = false;
                    }
                    if (copyAllowed && !targetLocation.isAllowed(Capability.COPY_FOLDER) && hasFolders) {
                        copyAllowed = false;
                    }
                    if (moveAllowed && !targetLocation.isAllowed(Capability.MOVE_FILE) && hasFiles) {
                        moveAllowed = false;
                    }
                    if (moveAllowed && !targetLocation.isAllowed(Capability.MOVE_FOLDER) && hasFolders) {
                        moveAllowed = false;
                    }

                    // The two flags map to the four possible modes. JavaFX later reports the one
                    // it chose through event.getTransferMode() in onDragDropped.
                    if (copyAllowed && moveAllowed) {
                        event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                    } else if (copyAllowed) {
                        event.acceptTransferModes(TransferMode.COPY);
                    } else if (moveAllowed) {
                        event.acceptTransferModes(TransferMode.MOVE);
                    } else {
                        event.acceptTransferModes(TransferMode.NONE);
                    }

                } else {
                    event.acceptTransferModes(TransferMode.NONE);
                }
            } else {

                // drag in item detected
                // --> make icon bigger

                // only encrypt into folders
                if (dataItem.isDirectory()) {
                    // The highlight is added on each drag-over without duplicates and is removed
                    // only in onDragExited.
                    if (!getStyleClassPane().contains("largeIconDragEntered")) {
                        getStyleClassPane().add("largeIconDragEntered");
                    }

                    // verify every item to be from type file
                    for (File f : event.getDragboard().getFiles()) {
                        if (f.isDirectory()) {
                            event.acceptTransferModes(TransferMode.NONE);
                            return;
                        }
                    }

                    event.acceptTransferModes(TransferMode.COPY);
                } else {
                    event.acceptTransferModes(TransferMode.NONE);
                }
            }
        } finally {
            event.consume();
        }

    }

    @FXML
    public void onDragEntered(DragEvent event) {
        Logger.getInstance().info("abstract-browser-item on-drag-entered | internal: '%b' event: '%s'",
                DragDropHelper.isInternal(event.getDragboard(), controller.getDragDropDummyFile()),
                event.toString());

        internalOnDrag(event);
    }

    @FXML
    public void onDragOver(DragEvent event) {
        Logger.getInstance().info("abstract-browser-item on-drag-over | internal: '%b' event: '%s'",
                DragDropHelper.isInternal(event.getDragboard(), controller.getDragDropDummyFile()),
                event.toString());

        internalOnDrag(event);
    }

    @FXML
    public void onDragExited(DragEvent event) {
        Logger.getInstance().info("abstract-browser-item on-drag-exited | internal: '%b' event: '%s'",
                DragDropHelper.isInternal(event.getDragboard(), controller.getDragDropDummyFile()),
                event.toString());

        // The highlight is removed unconditionally, whether or not it was added for an internal or
        // external drag.
        getStyleClassPane().remove("largeIconDragEntered");

        // pass event to the controller
        controller.onDragEntered(event);
    }


    @FXML
    public void onDragDropped(DragEvent event) {
        Logger.getInstance().info("abstract-browser-item on-drag-dropped | internal: '%b' event: '%s'",
                DragDropHelper.isInternal(event.getDragboard(), controller.getDragDropDummyFile()),
                event.toString());

        Dragboard db = event.getDragboard();

        // item dropped on folder internal
        if(DragDropHelper.isInternal(db, controller.getDragDropDummyFile())) {
            // Copy or move uses the whole current selection, taken from the browser's current
            // location, as the source and this folder as the target. Any other mode triggers
            // neither call.
            if(event.getTransferMode().equals(TransferMode.COPY)) {
                controller.copy(controller.getBrowserViewModel().getMobileLocation(),
                        controller.getBrowserViewModel().getSelectedItems(),
                        dataItem.getMobileLocationItem());
            } else if(event.getTransferMode().equals(TransferMode.MOVE)){
                controller.move(controller.getBrowserViewModel().getMobileLocation(),
                        controller.getBrowserViewModel().getSelectedItems(),
                        dataItem.getMobileLocationItem());
            }

            // external file dropped on folder
        } else if(dataItem.isDirectory()) {
            // External files are copied into a new list before being handed over with this folder
            // as the target.
            controller.encryptCaseDistinction(new ArrayList<>(db.getFiles()), dataItem.getMobileLocationItem());

            // item dropped on file --> use parent folder
        } else {
            // For a file target the drop goes to that file's parent, resolved through the current
            // location's getParentItem.
            MobileLocationItem parentFolder = controller.getBrowserViewModel().getMobileLocation()
                    .getParentItem(dataItem.getMobileLocationItem());
            controller.encryptCaseDistinction(new ArrayList<>(db.getFiles()), parentFolder);
        }

        // After any of the three branches, the dragboard is cleared, the drop is reported
        // complete, the selection is emptied and the watcher started in onDragDetected is stopped.
        db.clear();
        event.setDropCompleted(true);
        event.consume();
        controller.getBrowserViewModel().clearSelection();

        // stop the drag & drop file system watcher
        controller.tryStopDragDropFileSystemWatcher();
    }

    /**
     * The menu is placed relative to this tile's layout position plus the pointer offset, and it
     * flips left or up when it would overflow the root pane. Example: with a width of 800, layoutX
     * 700, event x 50 and a menu width of 200, the room left is 800 - 750 = 50, which is not more
     * than 200, so the menu's x becomes 750 - 200 = 550.
     */
    private void showItemContextMenu(MouseEvent event) {
        controller.setItemContextMenu(new BrowserItemContextMenu(controller, this));
        BrowserItemContextMenu menu = controller.getItemContextMenu();


        // The scrolled offset is subtracted from the vertical position so that it is measured
        // against the visible root pane.
        double scrolledPx = controller.getScrolledPx();

        // check if context menu fits in browser
        if(controller.getRootPane().getWidth() - (event.getX() + getLayoutX()) <= menu.getCustomWidth()) {
            menu.setLayoutX(event.getX() + getLayoutX() - menu.getCustomWidth());
        } else {
            menu.setLayoutX(event.getX() + getLayoutX() + 1);
        }

        // check if context menu fits under mouse pointer
        if(controller.getRootPane().getHeight() - (event.getY() - scrolledPx + getLayoutY()) <= menu.getCustomHeight()) {
            menu.setLayoutY(event.getY() - scrolledPx + getLayoutY() - menu.getCustomHeight());
        } else {
            menu.setLayoutY(event.getY() - scrolledPx + getLayoutY() + 1);
        }
    }


    /**
     * The whole tile is disabled while tasks run, so it takes no input until removeProgress
     * re-enables it.
     */
    private void showProgress() {
        setDisable(true);
        progressPane.setVisible(true);
    }

    /**
     * The bar is reset to 0 so the next run starts empty.
     */
    private void removeProgress() {
        setDisable(false);
        progressPane.setVisible(false);
        progressBar.setProgress(0.0);
    }


    /**
     * Selection and drag-highlight style classes are written to this list, so it decides which
     * node gets those styles.
     */
    public abstract ObservableList<String> getStyleClassPane();
    public abstract void removeSpinner();
    public abstract void showSpinner();
    public abstract void changeItemSize(double scal);
    public abstract void drawItem();

    /**
     * Selects the inclusive range between the anchor and this item in either direction, without
     * moving the anchor. Example: anchor at index 5 and a click at index 2 selects 5, 4, 3 and 2.
     * Nothing is deselected here; callers clear the selection first when needed.
     */
    private void shiftSelect() {
        // normal select
        int lastIndex = controller.getBrowserViewModel().indexOf(controller.getLastSelected().getDataItem());
        int selectIndex = controller.getBrowserViewModel().indexOf(getDataItem());

        if(lastIndex <= selectIndex) {
            for(int x = lastIndex; x <= selectIndex; x++) {
                ((BrowserItem) controller.getBrowserViewModel().getItem(x)).setSelected(true);
            }
        } else { // inverted select
            for(int x = lastIndex; x >= selectIndex; x--) {
                ((BrowserItem)controller.getBrowserViewModel().getItem(x)).setSelected(true);
            }
        }

        controller.getToolbarContent().refreshInfobar();

    }


    /**
     * Only events that pass ChangeEventFilter arrive. All UI work is posted through
     * AppInfo.runOnUiThread, and events for other items are ignored by the equality check.
     */
    @Handler(filters = { @Filter(ChangeEventFilter.class) })
    public void onItemChanged(ItemReadyEvent changeEvent) {
        AppInfo.runOnUiThread(() -> {
            // browser item data is the event item --> progress event was thrown on this item
            if(changeEvent.getItem().equals(dataItem.getMobileLocationItem())) {
                if(changeEvent.isDone()) {
                    // Done with no running tasks hides the overlay. Otherwise the bar shows the
                    // mean fraction of the running tasks; for example, tasks at 0.2 and 0.6 give
                    // (0.2 + 0.6) / 2 = 0.4.
                    if(changeEvent.getItem().getRunningTasks().isEmpty()) {
                        removeProgress();
                    } else {
                        // show progress
                        showProgress();

                        // calculate progress
                        double totalProgress = 0.0;
                        // The tasks are copied so that the sum and the divisor come from the same
                        // snapshot.
                        List<Task> progressTasks = new ArrayList<>(changeEvent.getItem().getRunningTasks());
                        for(Task task: progressTasks) {
                            totalProgress += task.getProgress().getFraction();
                        }

                        double averageProgress = totalProgress / progressTasks.size();
                        progressBar.setProgress(averageProgress);
                    }

                } else if(changeEvent.isReady()) {
                    // A ready event swaps the fresh location item into the data item without
                    // redrawing the tile.
                    dataItem.setMobileLocationItem(changeEvent.getItem());
                }
            }
        });
    }


    /**
     * Identity is the data item's id, so a tile equals another tile or a bare BrowserItem with the
     * same id. Anything else, null included, is unequal.
     */
    @Override
    public boolean equals(Object obj) {

        // compare browser item
        if(obj instanceof AbstractBrowserItem) {
            if(((AbstractBrowserItem)obj).getDataItem().getId().equals(dataItem.getId())) {
                return true;
            }

            // compare item (additional)
        } else if(obj instanceof BrowserItem) {
            if(((BrowserItem)obj).getId().equals(dataItem.getId())) {
                return true;
            }
        }

        return false;
    }
}
