/*
 * A JavaFX row that shows one transfer task in an activity list. The constructor loads the row's
 * layout from FXML and sizes its icons from the app's rem unit. It fills the source and
 * destination from the TransferItem and wires a delete icon, which removes the row through the
 * ActivityBaseController, and a combined cancel/retry button. updateItem, called once from the
 * constructor and again with each new task state, maps that state to a button image, delete
 * visibility, style classes, opacity, label text and progress. openDestination finds the provider
 * entry whose mobile location equals the task's, opens an icon or detail browser on it and shows
 * the folder holding the task's target item.
 */
package com.zenrodor.java.ui.controller.action;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.support.FileHelper;
import com.zenrodor.java.support.Platform2;
import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;
import com.zenrodor.java.mobilelocation.MobileLocation;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.task.core.callback.HasMobileLocationItem;
import com.zenrodor.java.task.core.callback.ItemSource;
import com.zenrodor.java.task.core.callback.TaskItemSource;
import com.zenrodor.java.task.core.callback.TransferItemPair;
import com.zenrodor.java.task.core.directory.AbstractDirectoryTask;
import com.zenrodor.java.task.core.directory.CopyDirectoryFromAnotherMobileLocationTask;
import com.zenrodor.java.task.core.directory.CopyDirectoryTask;
import com.zenrodor.java.task.core.directory.CrossMoveFolderTask;
import com.zenrodor.java.task.core.directory.CryptDirectoryTask;
import com.zenrodor.java.mobilelocation.task.directory.DownloadDirectoryTask;
import com.zenrodor.java.mobilelocation.task.directory.DownloadDirectoryToTask;
import com.zenrodor.java.task.core.directory.MoveFolderTask;
import com.zenrodor.java.task.core.directory.UploadFolderTask;
import com.zenrodor.java.mobilelocation.task.file.CopyFileTask;
import com.zenrodor.java.mobilelocation.task.file.CrossCopyFileTask;
import com.zenrodor.java.mobilelocation.task.file.CrossMoveFileTask;
import com.zenrodor.java.mobilelocation.task.file.DeleteFileTask;
import com.zenrodor.java.mobilelocation.task.file.DownloadFileTask;
import com.zenrodor.java.mobilelocation.task.file.DownloadFileToTask;
import com.zenrodor.java.mobilelocation.task.file.MoveFileTask;
import com.zenrodor.java.mobilelocation.task.file.OverwriteTask;
import com.zenrodor.java.mobilelocation.task.file.UpdateFileMetadataTask;
import com.zenrodor.java.mobilelocation.task.file.UploadFileTask;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.controller.browser.AbstractFileBrowser;
import com.zenrodor.java.ui.controller.browser.DetailBrowser;
import com.zenrodor.java.ui.controller.browser.IconBrowser;
import com.zenrodor.java.ui.controller.overview.OverviewController;
import com.zenrodor.java.ui.controller.overview.ProviderUserMenuElement;
import com.zenrodor.java.ui.grouping.operation.TransferItem;
import com.zenrodor.java.ui.util.platform.UiResources;

import java.text.MessageFormat;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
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

public class ActivityItemController extends AnchorPane {

	@FXML ProgressBar progress;
	@FXML Label progressString;
	@FXML ImageView deleteView;
	@FXML ImageView sourceView;
	@FXML ImageView destinationView;
	@FXML ImageView actionToImageView;
	@FXML ImageView cancelButton;
	@FXML Label operationLabel;
	@FXML HBox operationHbox;
	@FXML Label sourceLabel;
	@FXML Label destinationLabel;
	@FXML VBox progressbarWidthVbox;
	@FXML AnchorPane cancelPane;
	@FXML GridPane actionGridPane;
	private ActivityBaseController activityBase;

	private TransferItem activityItem;
	private OverviewController overviewController;

	/**
	 * Package-visible and replaced on every updateItem call, so the cancel handler and
	 * openDestination always act on the latest task passed in.
	 */
	AbstractMobileLocationTask task;

	private String fxmlpath = "/views/activity/actionItem.fxml";

	/**
	 * The item must already carry its task, because getTask() is read first and used throughout
	 * the rest of setup.
	 */
	public ActivityItemController(TransferItem item, ActivityBaseController activityBase, OverviewController overviewController) {
		this.activityItem = item;
		this.activityBase = activityBase;
		this.overviewController = overviewController;
		this.task = item.getTask();

		// Must run before any @FXML field is touched below.
		UiResources.loadFxml(fxmlpath, this);

		// Icon sizes scale with getRem(); with a rem of 1.5 the delete icon is 33 pixels square
		// and the other three icons are 24.
		deleteView.setFitHeight(ZenrodorApp.getRem() * 22);
		deleteView.setFitWidth(ZenrodorApp.getRem() * 22);
		sourceView.setFitHeight(ZenrodorApp.getRem() * 16);
		sourceView.setFitWidth(ZenrodorApp.getRem() * 16);
		destinationView.setFitHeight(ZenrodorApp.getRem() * 16);
		destinationView.setFitWidth(ZenrodorApp.getRem() * 16);
		actionToImageView.setFitHeight(ZenrodorApp.getRem() * 16);
		actionToImageView.setFitWidth(ZenrodorApp.getRem() * 16);
		
		// Pending look until updateItem at the end replaces the text, styles and opacity with
		// values for the task's real state.
		this.progressString.setText("0%");
		this.operationLabel.setText(StringUtils.getString("BUSY_Pending"));

		this.operationHbox.getStyleClass().add("itemWaiting");
		this.operationLabel.getStyleClass().add("itemWaitingFont");
		this.progress.setOpacity(0.2);
		this.deleteView.setOpacity(0.2);
		this.sourceView.setOpacity(0.2);
		this.destinationView.setOpacity(0.2);

		deleteView.setImage(UiResources.loadImage("drawable-hdpi/ic_delete_black_24dp_2x.png"));
		cancelButton.setImage(UiResources.loadImage("drawable-hdpi/ic_action_newb.png"));

		// The bar's preferred width follows the VBox width, so resizing the row resizes the bar.
		progress.prefWidthProperty().bind((ObservableValue<? extends Number>) this.progressbarWidthVbox.widthProperty());
		// A negative progress value marks an indeterminate bar; setting 0 and then -1 again
		// restarts it at the new width, while determinate values are left alone.
		progress.prefWidthProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> ov, Number old_val, Number new_val) {
				// re-apply indeterminate progress so the animation follows the new width
				if (progress.getProgress() < 0) {
					progress.setProgress(0);
					progress.setProgress(-1);
				}
			}
		});

		// Provider icon file names are built from the first and second location members, and the
		// labels take the first and second path members.
		sourceView.setImage(UiResources.loadImage("Provider/" + activityItem.getLocations().getMember1() + ".png"));
		destinationView.setImage(UiResources.loadImage("Provider/" + activityItem.getLocations().getMember2() + ".png"));
		sourceLabel.setText(activityItem.getPaths().getMember1());
		destinationLabel.setText(activityItem.getPaths().getMember2());
		// tasks without a destination hide the arrow and destination column
		if (task.isSameClass(DeleteFileTask.class) || task.isSameClass(DownloadFileTask.class) || task.isSameClass(UpdateFileMetadataTask.class)
				|| task.isSameClass(DownloadDirectoryTask.class) || task.isSameClass(CryptDirectoryTask.class)) {
			actionToImageView.setVisible(false);
			destinationLabel.setVisible(false);
			this.actionGridPane.getColumnConstraints().clear();
			ColumnConstraints cc0 = new ColumnConstraints();
			cc0.setPercentWidth(84);
			ColumnConstraints cc1 = new ColumnConstraints();
			cc1.setPercentWidth(4);
			ColumnConstraints cc2 = new ColumnConstraints();
			cc2.setPercentWidth(12);
			this.actionGridPane.getColumnConstraints().addAll(cc0, cc1, cc2);
		}
		actionToImageView.setImage(UiResources.loadImage("drawable-hdpi/appbar.arrow.right_black.png"));
		// Removes this row from the activity list; consuming the event keeps the click from
		// reaching the row underneath.
		deleteView.setOnMouseClicked((MouseEvent) -> {
			activityBase.removeActivityItem(this);
			MouseEvent.consume();
		});

		// One button serves as both retry and cancel: a failed, cancelled or subtask-error task is
		// started again with runAsync, while any other state cancels it. A retry exception is
		// logged and not passed on.
		cancelButton.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if (task.isFailedWithError() || task.isCancelled() || task.isFinishedWithSubtaskError()) {
					try {
						task.runAsync();
					} catch (Exception e) {
						Logger.getMobileLocation().errorWithThrowable("activity-item-controller constructor | retry failed", e);
					}
				} else {
					task.cancel();
				}
				event.consume();
			}
		});

		// The tooltip is built and installed through Platform2.runAsync rather than directly in
		// the constructor.
		Platform2.runAsync(() -> {
			Tooltip.install(ActivityItemController.this, new Tooltip(getFinalTooltipString()));
		});

		// Applies the task's current state immediately, overriding the pending defaults above.
		updateItem(task);
	}

	public TransferItem getActivityItem() {
		return activityItem;
	}

	public AbstractMobileLocationTask getTask() {
		return this.task;
	}

	/**
	 * Builds the tooltip line by line. The "to" line is added only when the destination path is
	 * non-empty, and the size line only when the size is non-zero, so a delete task with size 0
	 * shows a single "from" line.
	 */
	public String getFinalTooltipString() {
		String tooltip = StringUtils.getString("LAB_From_COLLON") + " " + activityItem.getPaths().getMember1();
		if (!activityItem.getPaths().getMember2().isEmpty())
			tooltip += "\n" + StringUtils.getString("LAB_To_COLLON") + " " + activityItem.getPaths().getMember2();
		if (activityItem.getSize() != 0)
			tooltip += "\n" + StringUtils.getString("LAB_Size_COLON") + " " + FileHelper.formatFileSize(activityItem.getSize());
		return tooltip;
	}

	/**
	 * Every provider child is checked, and the browser is rebuilt for each one whose mobile
	 * location equals the task's. The current file browser is unregistered before the new one
	 * replaces it.
	 */
	public void openDestination() {
		MobileLocation clickedMobileLocation = this.task.getMobileLocation();

		for (Node node : overviewController.getProvider().getChildren()) {
			if (node instanceof ProviderUserMenuElement) {
				if (((ProviderUserMenuElement) node).getMobileLocation().equals(clickedMobileLocation)) {
					if (overviewController.getFileBrowser() != null)
						overviewController.getFileBrowser().unregister();

					AbstractFileBrowser providerFileBrowser;
					if (overviewController.isIconView()) {
						providerFileBrowser = new IconBrowser(null, overviewController, clickedMobileLocation, overviewController.getZenrodorApp());
					} else {
						providerFileBrowser = new DetailBrowser(null, overviewController, clickedMobileLocation, overviewController.getZenrodorApp());
					}

					// The target item is taken from the first interface or base class the task
					// matches, in this order, so a task implementing several of them uses the
					// earliest match.
					MobileLocationItem showDestinationItem = null;
					if (this.getTask() instanceof HasMobileLocationItem) {
						showDestinationItem = ((HasMobileLocationItem) this.getTask()).getMobileLocationItem();
					} else if (this.getTask() instanceof TaskItemSource) {
						showDestinationItem = ((TaskItemSource) this.getTask()).getTargetMobileLocationItem();
					} else if (this.getTask() instanceof ItemSource) {
						showDestinationItem = ((ItemSource) this.getTask()).getItem();
					} else if (this.getTask() instanceof TransferItemPair) {
						showDestinationItem = ((TransferItemPair) this.getTask()).getTargetItem();
					} else if (this.getTask() instanceof AbstractDirectoryTask) {
						showDestinationItem = ((AbstractDirectoryTask) this.getTask()).getTargetItem();
					}

					// files are shown inside their parent folder
					if (!showDestinationItem.isDirectory()) {
						showDestinationItem = showDestinationItem.getMobileLocation().getFolderTree().getItemById(showDestinationItem.getParentId());
					}
					overviewController.showProvider(providerFileBrowser, showDestinationItem);
				}
			}
		}
	}

	/**
	 * State checks run in order and the first true one wins; if none match, the defaults
	 * (itemDefault, defaultActionFont, opacity 1) stay. The button image, button visibility and
	 * delete icon change at once on the calling thread, while styles, label text and progress are
	 * applied later through Platform2.runAsync.
	 */
	public void updateItem(AbstractMobileLocationTask actUpdateTask) {
		this.task = actUpdateTask;
		String actionHboxStyle = "itemDefault";
		String actionHboxFontStyle = "defaultActionFont";
		double actionOpactity = 1;
		if (actUpdateTask.isIdle()) {
			this.cancelButton.setImage(UiResources.loadImage("drawable-hdpi/ic_action_newb.png"));
			actionHboxStyle = "itemWaiting";
			actionHboxFontStyle = "itemWaitingFont";
			actionOpactity = 0.2;
			showDelete(false);
		} else if (actUpdateTask.isRunning()) {
			this.cancelButton.setImage(UiResources.loadImage("drawable-hdpi/ic_action_newb.png"));
			actionHboxStyle = "iteminAction";
			showDelete(false);
		} else if (actUpdateTask.isFinished()) {
			this.cancelButton.setVisible(false);
			actionHboxStyle = "itemfinished";
			showDelete(true);
		} else if (actUpdateTask.isFinishedWithSubtaskError()) {
			this.cancelButton.setImage(UiResources.loadImage("drawable-hdpi/ic_autorenew_black_24dp_1x.png"));
			actionHboxStyle = "itemfinished";
			showDelete(true);
		} else if (actUpdateTask.isFailedWithError()) {
			this.cancelButton.setImage(UiResources.loadImage("drawable-hdpi/ic_autorenew_black_24dp_1x.png"));
			actionHboxStyle = "itemError";
			showDelete(true);
		} else if (actUpdateTask.isCancelled()) {
			this.cancelButton.setImage(UiResources.loadImage("drawable-hdpi/ic_autorenew_black_24dp_1x.png"));
			actionHboxStyle = "itemCancelled";
			actionHboxFontStyle = "itemCancelledFont";
			showDelete(true);
		}

		// Copies into final locals so the anonymous Runnable below can capture them.
		final double finalOpactity = actionOpactity;
		final String finalStyleClassFont = actionHboxFontStyle;
		final String finalStyleClassBackground = actionHboxStyle;

		Platform2.runAsync(new Runnable() {
			@Override
			public void run() {
				progress.setOpacity(finalOpactity);
				sourceView.setOpacity(finalOpactity);
				destinationView.setOpacity(finalOpactity);
				operationLabel.setText(getProgressLabel(actUpdateTask));

				// Clearing removes every style class on each node, including any set in FXML, so
				// each node ends up with exactly the one class chosen above.
				operationLabel.getStyleClass().clear();
				operationLabel.getStyleClass().add(finalStyleClassFont);
				operationHbox.getStyleClass().clear();
				operationHbox.getStyleClass().add(finalStyleClassBackground);
				sourceLabel.getStyleClass().clear();
				sourceLabel.getStyleClass().add(finalStyleClassFont);
				destinationLabel.getStyleClass().clear();
				destinationLabel.getStyleClass().add(finalStyleClassFont);
				progressString.getStyleClass().clear();
				progressString.getStyleClass().add(finalStyleClassFont);

				// Progress is a fraction; the "#%" pattern multiplies it by 100 for display, so
				// 0.456 shows as "46%" while the bar receives 0.456 unchanged.
				double progressAutoUnboxed = actUpdateTask.getResult().getProgress();
				progressString.setText(MessageFormat.format("{0,number,#%}", progressAutoUnboxed));
				progress.setProgress(progressAutoUnboxed);

			}
		});
	}

	/**
	 * Completed, error and cancelled states are checked first, then idle, then running, where the
	 * text depends on the task class through isSameClass. It returns null for a running task of a
	 * class not listed here, or when no state check is true.
	 */
	public String getProgressLabel(AbstractMobileLocationTask subject) {
		if (subject.isFinished())
			return StringUtils.getString("LAB_Completed");
		if (subject.isFinishedWithSubtaskError())
			return StringUtils.getString("LAB_CompletedWithErrors");
		if (subject.isFailedWithError())
			return StringUtils.getString("LAB_Error");
		if (subject.isCancelled())
			return StringUtils.getString("LAB_Canceled");
		if (subject.isIdle())
			return StringUtils.getString("LAB_Preparing");
		if (subject.isRunning()) {
			// Same-location and cross-location copies of files and directories share one "copying"
			// label.
			if (subject.isSameClass(CopyFileTask.class) || subject.isSameClass(CopyDirectoryTask.class) || subject.isSameClass(CrossCopyFileTask.class)
					|| subject.isSameClass(CopyDirectoryFromAnotherMobileLocationTask.class)) {
				return StringUtils.getString("BUSY_Copying");
			} else if (subject.isSameClass(UpdateFileMetadataTask.class)) {
				// Metadata updates and directory crypt tasks are reported as encrypting or
				// decrypting according to isTargetEncrypted on the cast task.
				if (((UpdateFileMetadataTask) subject).isTargetEncrypted())
					return StringUtils.getString("BUSY_Encrypting");
				else
					return StringUtils.getString("BUSY_Decrypting");
			} else if (subject.isSameClass(CryptDirectoryTask.class)) {
				if (((CryptDirectoryTask) subject).isTargetEncrypted())
					return StringUtils.getString("BUSY_Encrypting");
				else
					return StringUtils.getString("BUSY_Decrypting");
			} else if (subject.isSameClass(DeleteFileTask.class))
				return StringUtils.getString("BUSY_Deleting");
			else if (subject.isSameClass(DownloadFileTask.class) || subject.isSameClass(DownloadDirectoryTask.class) || subject.isSameClass(DownloadFileToTask.class)
					|| subject.isSameClass(DownloadDirectoryToTask.class))
				return StringUtils.getString("BUSY_Downloading");
			else if (subject.isSameClass(MoveFileTask.class) || subject.isSameClass(MoveFolderTask.class) || subject.isSameClass(CrossMoveFileTask.class)
					|| subject.isSameClass(CrossMoveFolderTask.class))
				return StringUtils.getString("BUSY_Moving");
			else if (subject.isSameClass(OverwriteTask.class))
				return StringUtils.getString("BUSY_Overwriting");
			else if (subject.isSameClass(UploadFileTask.class) || subject.isSameClass(UploadFolderTask.class))
				return StringUtils.getString("BUSY_Uploading");
		}

		return null;
	}

	/**
	 * Only changes visibility; the click handler set in the constructor stays attached.
	 */
	public void showDelete(boolean setVisible) {
		deleteView.setVisible(setVisible);
	}
}
