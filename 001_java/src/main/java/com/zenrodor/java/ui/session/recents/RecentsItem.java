/*
 * Shows one background task as a row in the recents list. The constructor loads the FXML layout
 * into this pane and fills in provider icons, item names and a tooltip from the TaskItem.
 * updateItem then restyles the row and sets its label and progress from the task's current state,
 * and it can be called again whenever the state changes. The cancel button either reschedules or
 * cancels the task. The delete button hands the row back to its RecentsGroup. openDestination
 * moves the SessionContainer to the folder that holds the task's result. Each updateItem call
 * replaces the stored task, so later clicks act on the task passed last.
 */
package com.zenrodor.java.ui.session.recents;

import com.zenrodor.java.core.FileUtils;
import com.zenrodor.java.core.Localization;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.mobile.AbstractMobileLocationTask;
import com.zenrodor.java.e.e.taskcontracts.ItemPairTask;
import com.zenrodor.java.e.e.taskcontracts.MobileLocationItemHolder;
import com.zenrodor.java.e.e.taskcontracts.SourceTargetTask;
import com.zenrodor.java.e.e.taskcontracts.DirectoryTask;
import com.zenrodor.java.e.e.task.CopyTask;
import com.zenrodor.java.e.e.task.CopyFromAnotherMobileLocationTask;
import com.zenrodor.java.e.e.task.CryptTask;
import com.zenrodor.java.e.e.task.DeleteTask;
import com.zenrodor.java.e.e.task.DownloadTask;
import com.zenrodor.java.e.e.task.DownloadFileTask;
import com.zenrodor.java.e.e.task.MoveFromAnotherMobileLocationTask;
import com.zenrodor.java.e.e.task.MoveTask;
import com.zenrodor.java.e.e.task.OverwriteTask;
import com.zenrodor.java.e.e.task.UploadTask;
import com.zenrodor.java.task.directory.CopyDirectoryTask;
import com.zenrodor.java.task.directory.CryptDirectoryTask;
import com.zenrodor.java.task.directory.CopyDirectoryFromAnotherMobileLocationTask;
import com.zenrodor.java.task.directory.DownloadDirectoryTask;
import com.zenrodor.java.task.directory.DownloadDirectoryToTask;
import com.zenrodor.java.task.directory.MoveDirectoryFromAnotherMobileLocationTask;
import com.zenrodor.java.task.directory.MoveDirectoryTask;
import com.zenrodor.java.task.directory.UploadDirectoryTask;
import com.zenrodor.java.task.directory.TwoItemTask;
import com.zenrodor.java.ui.model.folder.TaskItem;
import com.zenrodor.java.ui.session.SessionContainer;
import com.zenrodor.java.ui.util.dialogs.FxmlLoader;

import java.text.MessageFormat;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class RecentsItem extends AnchorPane {
    @FXML
    ProgressBar progress;
    @FXML
    Label progressString;
    @FXML
    ImageView deleteView;
    @FXML
    ImageView sourceView;
    @FXML
    ImageView destinationView;
    @FXML
    ImageView actionToImageView;
    @FXML
    ImageView cancelButton;
    @FXML
    Label operationLabel;
    @FXML
    HBox operationHbox;
    @FXML
    Label sourceLabel;
    @FXML
    Label destinationLabel;
    @FXML
    VBox progressbarWidthVbox;
    @FXML
    GridPane actionGridPane;


    private SessionContainer container;


    private static final String fxmlPath = "/views/session/recents/recentsItem.fxml";

    private TaskItem activityItem;
    /**
     * Starts as the TaskItem's task but is overwritten by every updateItem call.
     */
    private AbstractMobileLocationTask task;
    private RecentsGroup recentsGroup;

    public RecentsItem(SessionContainer container, TaskItem activityItem, RecentsGroup recentsGroup) {
        // Nothing in this class assigns the @FXML fields, so this load has to come before any line
        // that uses them.
        FxmlLoader.load(fxmlPath, this);
        this.container = container;
        this.activityItem = activityItem;
        this.task = activityItem.getTask();
        this.recentsGroup = recentsGroup;

        // Pending look shown until the updateItem call at the end of the constructor replaces it.
        // deleteView's 0.2 opacity is never reset later, because updateItem changes only its
        // visibility.
        progressString.setText("0%");
        operationLabel.setText(Localization.getString("BUSY_Pending"));
        operationHbox.getStyleClass().add("itemWaiting");
        operationLabel.getStyleClass().add("itemWaitingFont");

        progress.setOpacity(0.2);
        deleteView.setOpacity(0.2);
        sourceView.setOpacity(0.2);
        destinationView.setOpacity(0.2);

        // The bar follows the width of its container, so the listener below fires on every resize.
        progress.prefWidthProperty().bind(progressbarWidthVbox.widthProperty());
        // an indeterminate bar is set again whenever its width changes
        progress.prefWidthProperty().addListener((observable, oldValue, newValue) -> {
            // getProgress() is negative only for an indeterminate bar, since
            // INDETERMINATE_PROGRESS is -1. Determinate bars keep their value through a resize.
            if (progress.getProgress() < 0) {
                progress.setProgress(0);
                progress.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
            }
        });

        // The icon path is built from the provider name. A provider named "P" loads
        // "Provider/P.png", and the second name gives the destination icon.
        sourceView.setImage(FxmlLoader.loadImage("Provider/" + activityItem.getProviderNames().getMember1() + ".png"));
        destinationView.setImage(FxmlLoader.loadImage("Provider/" + activityItem.getProviderNames().getMember2() + ".png"));

        sourceLabel.setText(activityItem.getItemNames().getMember1());
        destinationLabel.setText(activityItem.getItemNames().getMember2());
        // These tasks act on a single item, so the arrow and destination name are hidden. The grid
        // is re-split into 84/4/12 percent columns, which sum to 100.
        if (task.isTypeOf(DeleteTask.class) || task.isTypeOf(DownloadTask.class) || task.isTypeOf(CryptTask.class) || task.isTypeOf(DownloadDirectoryTask.class) || task.isTypeOf(CryptDirectoryTask.class)) {
            this.actionToImageView.setVisible(false);
            this.destinationLabel.setVisible(false);
            actionGridPane.getColumnConstraints().clear();

            ColumnConstraints firstColumn = new ColumnConstraints();
            firstColumn.setPercentWidth(84);
            ColumnConstraints middleColumn = new ColumnConstraints();
            middleColumn.setPercentWidth(4);
            ColumnConstraints lastColumn = new ColumnConstraints();
            lastColumn.setPercentWidth(12);

            actionGridPane.getColumnConstraints().addAll(firstColumn, middleColumn, lastColumn);
        }

        // The From line is always present. The To line is added only when the second name is
        // non-empty, and the Size line only when the size is non-zero. A delete of a sized file
        // therefore gets two lines: From and Size.
        String tooltipString = Localization.getString("LAB_From_COLLON") + " " + activityItem.getItemNames().getMember1();
        if (!activityItem.getItemNames().getMember2().isEmpty()) {
            tooltipString += "\n" + Localization.getString("LAB_To_COLLON") + " " + activityItem.getItemNames().getMember2();
        }
        if (activityItem.getSize() != 0) {
            tooltipString += "\n" + Localization.getString("LAB_Size_COLON") + " " + FileUtils.formatSize(activityItem.getSize());
        }
        Tooltip.install(this, new Tooltip(tooltipString));

        // Applies the real state at once, replacing the pending styling set above.
        this.updateItem(task);
    }

    TaskItem getActivityItem() {
        return activityItem;
    }

    AbstractMobileLocationTask getTask() {
        return this.task;
    }

    @FXML
    public void onDeleteClicked(MouseEvent event) {
        // The group does the removal. Consuming the event keeps the click from bubbling up to the
        // row's parent nodes.
        this.recentsGroup.removeActivityItem(this);
        event.consume();
    }

    @FXML
    public void onCancelClicked(MouseEvent event) {
        // The same button is a retry for failed, cancelled or error-completed tasks and a cancel
        // for any other state. updateItem hides it once a task is finished.
        if (this.task.isFailed() || this.task.isCancelled() || this.task.isCompletedWithErrors()) {
            this.task.schedule();
        }
        else {
            this.task.cancel();
        }
        event.consume();
    }

    @FXML
    public void openDestination() {
        MobileLocationItem item = null;
        // The checks run in this order and the first match wins. A task that implements both
        // ItemPairTask and DirectoryTask opens its ItemPairTask destination.
        if (this.getTask() instanceof ItemPairTask) {
            item = ((ItemPairTask)getTask()).getDestinationItem();
        }
        else if (this.getTask() instanceof MobileLocationItemHolder) {
            item = ((MobileLocationItemHolder)getTask()).getMobileLocationItem();
        }
        else if (this.getTask() instanceof DirectoryTask) {
            item = ((DirectoryTask)getTask()).getDestinationDirectory();
        }
        else if (this.getTask() instanceof SourceTargetTask) {
            item = ((SourceTargetTask)getTask()).getCryptedItem();
        }
        else if (this.getTask() instanceof TwoItemTask) {
            item = ((TwoItemTask)getTask()).getTargetItem();
        }

        // No item is found when the task matches none of the interfaces above, or when the
        // matching getter returns null; the click is then ignored.
        if (item == null) {
            return;
        }
        // A file is swapped for its parent, taken from its location's item cache, so the view
        // opens the folder that contains it.
        if (!item.isDirectory()) {
            item = item.getMobileLocation().getItemCache().getItem(item.getParentId());
        }
        this.container.switchToMobileLocation(item.getMobileLocation(), item);
    }


    /**
     * Takes style class, font class and opacity from the first matching state, checked in this
     * order: preparing, running, finished, completed with errors, failed, cancelled. If no state
     * matches, the defaults itemDefault, defaultActionFont and full opacity stay.
     */
    void updateItem(AbstractMobileLocationTask task) {
        this.task = task;
        String itemStyleClass = "itemDefault";
        String itemFontClass = "defaultActionFont";
        double opacity = 1.0d;

        if (this.task.isPreparing()) {
            this.cancelButton.setImage(FxmlLoader.loadImage("drawable-hdpi/ic_action_newb.png"));
            itemStyleClass = "itemWaiting";
            itemFontClass = "itemWaitingFont";
            // Only the preparing state dims the progress bar and icons; every other branch leaves
            // opacity at 1.0.
            opacity = 0.2;
            showDelete(false);
        }
        else if (this.task.isRunning()) {
            this.cancelButton.setImage(FxmlLoader.loadImage("drawable-hdpi/ic_action_newb.png"));
            itemStyleClass = "iteminAction";
            showDelete(false);
        }
        else if (this.task.isFinished()) {
            this.cancelButton.setVisible(false);
            itemStyleClass = "itemfinished";
            showDelete(true);
        }
        else if (this.task.isCompletedWithErrors()) {
            // Error-completed, failed and cancelled rows show a retry icon, which fits
            // onCancelClicked rescheduling these states.
            this.cancelButton.setImage(FxmlLoader.loadImage("drawable-hdpi/ic_autorenew_black_24dp_1x.png"));
            itemStyleClass = "itemfinished";
            showDelete(true);
        }
        else if (this.task.isFailed()) {
            this.cancelButton.setImage(FxmlLoader.loadImage("drawable-hdpi/ic_autorenew_black_24dp_1x.png"));
            itemStyleClass = "itemError";
            showDelete(true);
        }
        else if (this.task.isCancelled()) {
            this.cancelButton.setImage(FxmlLoader.loadImage("drawable-hdpi/ic_autorenew_black_24dp_1x.png"));
            itemStyleClass = "itemCancelled";
            itemFontClass = "itemCancelledFont";
            showDelete(true);
        }

        this.progress.setOpacity(opacity);
        this.sourceView.setOpacity(opacity);
        this.destinationView.setOpacity(opacity);

        // getProgressLabel throws when no state matches, so such a task makes this call, and the
        // constructor, fail.
        this.operationLabel.setText(getProgressLabel(this.task));
        // Clearing before adding leaves exactly one class. This also removes the itemWaiting
        // classes added in the constructor.
        this.operationLabel.getStyleClass().clear();
        this.operationLabel.getStyleClass().add(itemFontClass);

        this.operationHbox.getStyleClass().clear();
        this.operationHbox.getStyleClass().add(itemStyleClass);

        this.sourceLabel.getStyleClass().clear();
        this.sourceLabel.getStyleClass().add(itemFontClass);
        this.destinationLabel.getStyleClass().clear();
        this.destinationLabel.getStyleClass().add(itemFontClass);

        this.progressString.getStyleClass().clear();
        this.progressString.getStyleClass().add(itemFontClass);

        // MessageFormat's #% pattern multiplies by 100 and rounds to a whole number, so a fraction
        // of 0.456 shows as "46%". The bar gets the unrounded fraction.
        double progress = this.task.getProgress().getFraction();
        this.progressString.setText(MessageFormat.format("{0,number,#%}", progress));
        this.progress.setProgress(progress);
    }

    /**
     * Terminal states are checked first, then preparing, then running. A running task gets a verb
     * chosen by its concrete type, and several types share one verb, for example every copy
     * variant gives BUSY_Copying.
     */
    private String getProgressLabel(AbstractMobileLocationTask task) {
        if (task.isFinished()) {
            return Localization.getString("LAB_Completed");
        }
        if (task.isCompletedWithErrors()) {
            return Localization.getString("LAB_CompletedWithErrors");
        }
        if (task.isFailed()) {
            return Localization.getString("LAB_Error");
        }
        if (task.isCancelled()) {
            return Localization.getString("LAB_Canceled");
        }
        if (task.isPreparing()) {
            return Localization.getString("LAB_Preparing");
        }
        if (task.isRunning()) {
            if (task.isTypeOf(CopyFromAnotherMobileLocationTask.class)) {
                return Localization.getString("BUSY_Copying");
            }
            if (task.isTypeOf(CopyDirectoryTask.class)) {
                return Localization.getString("BUSY_Copying");
            }
            if (task.isTypeOf(CopyTask.class)) {
                return Localization.getString("BUSY_Copying");
            }
            if (task.isTypeOf(CopyDirectoryFromAnotherMobileLocationTask.class)) {
                return Localization.getString("BUSY_Copying");
            }
            // For crypt tasks, isEncrypting picks between the encrypt and decrypt verbs.
            if (task.isTypeOf(CryptTask.class)) {
                if (((CryptTask)task).isEncrypting()) {
                    return Localization.getString("BUSY_Encrypting");
                }
                else {
                    return Localization.getString("BUSY_Decrypting");
                }
            }
            if (task.isTypeOf(CryptDirectoryTask.class)) {
                if (((CryptDirectoryTask)task).isEncrypting()) {
                    return Localization.getString("BUSY_Encrypting");
                }
                else {
                    return Localization.getString("BUSY_Decrypting");
                }
            }
            if (task.isTypeOf(DeleteTask.class)) {
                return Localization.getString("BUSY_Deleting");
            }
            if (task.isTypeOf(DownloadTask.class)) {
                return Localization.getString("BUSY_Downloading");
            }
            if (task.isTypeOf(DownloadDirectoryTask.class)) {
                return Localization.getString("BUSY_Downloading");
            }
            if (task.isTypeOf(DownloadFileTask.class)) {
                return Localization.getString("BUSY_Downloading");
            }
            if (task.isTypeOf(DownloadDirectoryToTask.class)) {
                return Localization.getString("BUSY_Downloading");
            }
            if (task.isTypeOf(MoveTask.class)) {
                return Localization.getString("BUSY_Moving");
            }
            if (task.isTypeOf(MoveDirectoryTask.class)) {
                return Localization.getString("BUSY_Moving");
            }
            if (task.isTypeOf(MoveFromAnotherMobileLocationTask.class)) {
                return Localization.getString("BUSY_Moving");
            }
            if (task.isTypeOf(MoveDirectoryFromAnotherMobileLocationTask.class)) {
                return Localization.getString("BUSY_Moving");
            }
            if (task.isTypeOf(OverwriteTask.class)) {
                return Localization.getString("BUSY_Overwriting");
            }
            if (task.isTypeOf(UploadTask.class)) {
                return Localization.getString("BUSY_Uploading");
            }
            if (task.isTypeOf(UploadDirectoryTask.class)) {
                return Localization.getString("BUSY_Uploading");
            }
        }
        // Reached when the task is in none of the states above, or is running but its type is not
        // listed.
        throw new IllegalArgumentException("COuld not find state for task");
    }

    /**
     * Changes visibility only; the opacity set in the constructor stays.
     */
    private void showDelete(boolean show) {
        this.deleteView.setVisible(show);
    }


}
