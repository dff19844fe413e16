/*
 * Lists file operations on a ScrollPane page, grouped by kind, and links them to the overview
 * page's progress bar and error icon. The constructor loads the FXML view, subscribes the page to
 * the view-model event bus and builds a TransferQueue over all locations. initialize then creates
 * one ActivityBaseController per operation kind. Item-change events are routed to the matching
 * group, which adds or updates a row, and the progress bar is recomputed from all groups. UI
 * changes go through Platform2.runAsync. A group whose item list is empty fades out and is
 * removed, and the "no activities" hint comes back once the content box is empty.
 */
package com.zenrodor.java.ui.controller.action;

import com.zenrodor.java.support.Platform2;
import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.ui.AppContext;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.controller.overview.OverviewController;
import com.zenrodor.java.ui.events.BaseEvent;
import com.zenrodor.java.ui.events.ElementChangeEvent;
import com.zenrodor.java.ui.events.ItemElementFilter;
import com.zenrodor.java.ui.eventbus.ViewModelEventBus;
import com.zenrodor.java.ui.grouping.operation.TransferItem;
import com.zenrodor.java.ui.grouping.operation.TransferQueue;
import com.zenrodor.java.ui.util.platform.UiResources;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.FadeTransition;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import net.engio.mbassy.listener.Filter;
import net.engio.mbassy.listener.Handler;

public class ActivityPageController extends ScrollPane implements Initializable {
	@FXML VBox content;
	private ActivityBaseController uploadBase;
	private ActivityBaseController downloadBase;
	private ActivityBaseController copyBase;
	private ActivityBaseController moveBase;
	private ActivityBaseController deleteBase;
	private ActivityBaseController encryptBase;
	private ActivityBaseController decryptBase;
	private OverviewController overviewController;
	private TransferQueue activityViewModel;
	private AppContext zenrodorApp;
	StackPane emptyHint;
	private String fxmlpath="/views/activity/activityMainWindow.fxml";

	public ActivityPageController(OverviewController overviewController) {
		this.overviewController = overviewController;
		zenrodorApp = overviewController.getZenrodorApp();
		UiResources.loadFxml(fxmlpath, this);
		// Subscribing makes onActivityItemChanged receive item events from the bus for as long as
		// this page is subscribed.
		ViewModelEventBus.getBus().subscribe(this);

		activityViewModel = new TransferQueue(ZenrodorApp.getInstance().getZenrodorMobile().getLocations().getAll());
		activityViewModel.setOrder(false);
		activityViewModel.reload();

		emptyHint = new StackPane();
		// Gives the hint a 40-pixel top margin inside the content VBox.
		VBox.setMargin(emptyHint, new Insets(40, 0, 0, 0));
		emptyHint.getChildren().add(new Label(StringUtils.getString("MSG_NoActivities")));

	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {

		// Each group gets an operation label and a lowercase past-tense label, one group per
		// operation kind.
		uploadBase = new ActivityBaseController(this, StringUtils.getString("LAB_Upload"), StringUtils.getString("LAB_Uploaded_LOWCASE"));
		downloadBase = new ActivityBaseController(this, StringUtils.getString("LAB_Download"), StringUtils.getString("LAB_Downloaded_LOWCASE"));
		copyBase = new ActivityBaseController(this, StringUtils.getString("LAB_Copy"), StringUtils.getString("LAB_Copied_LOWCASE"));
		moveBase = new ActivityBaseController(this, StringUtils.getString("LAB_Move"), StringUtils.getString("LAB_Moved_LOWCASE"));
		deleteBase = new ActivityBaseController(this, StringUtils.getString("LAB_Delete"), StringUtils.getString("LAB_Deleted_LOWCASE"));
		encryptBase = new ActivityBaseController(this, StringUtils.getString("LAB_Encrypt"), StringUtils.getString("LAB_Encrypted_LOWCASE"));
		decryptBase = new ActivityBaseController(this, StringUtils.getString("LAB_Decrypt"), StringUtils.getString("LAB_Decrypted_LOWCASE"));

		// No group has been added to the content box yet, so the page starts with the hint
		// showing.
		showEmptyHint();

	}

	public TransferQueue getActivityViewModel() {
		return activityViewModel;
	}

	// ============================
	// Adjust content layout
	// ============================

	public void showEmptyHint() {
		Platform2.runAsync(new Runnable() {
			@Override
			public void run() {
				// The check keeps the hint from being added twice when this is called more than
				// once.
				if (!content.getChildren().contains(emptyHint)) {

					content.getChildren().add(emptyHint);
				}
			}
		});
	}

	public void removeEmptyHint() {
		Platform2.runAsync(()->{
			content.getChildren().remove(emptyHint);
		});
	}

	public void addActivityBase(ActivityBaseController activityBaseController) {
		Platform2.runAsync(()->{
			if (!content.getChildren().contains(activityBaseController)) {
			// setBaseSize fades an emptied group to opacity 0 before removing it, so a group added
			// again would stay invisible without this reset.
			activityBaseController.setOpacity(1);
			content.getChildren().add(activityBaseController);

		}
	});
	}

	// ============================
	// Event-Handling
	// ============================

	@Handler(filters = @Filter(ItemElementFilter.class))
	public void onActivityItemChanged(BaseEvent event) {
		// Both casts assume the ItemElementFilter only lets through ElementChangeEvents that carry
		// a TransferItem; any other event would throw ClassCastException.
		ElementChangeEvent elementEvent = (ElementChangeEvent) event;

		TransferItem transferItem = (TransferItem) elementEvent.getElement();

		// The hint is removed for every item event, even when the operation matches no group.
		removeEmptyHint();
		ActivityBaseController base = null;

		// Select suitable baseController for object
		switch (transferItem.getOperation()) {
		// DOWNLOAD and DOWNLOADTO share the download group; operations not listed leave base null,
		// so the item is skipped but the progress bar is still handled below.
		case DOWNLOAD:
		case DOWNLOADTO:
			base = downloadBase;
			break;
		case UPLOAD:
			base = uploadBase;
			break;
		case MOVE:
			base = moveBase;
			break;
		case COPY:
			base = copyBase;
			break;
		case ENCRYPT:
			base = encryptBase ;
			break;
		case DECRYPT:
			base = decryptBase;
			break;
		case DELETE:
			base = deleteBase;
			break;
		default:
			break;
		}

		if (base != null) {
			switch (elementEvent.getChangeType()) {

			// ADDED wraps the item in a new row controller, CHANGED updates the existing row
			// through its task, and other change types are ignored.
			case ADDED:
				base.addActivityItem(new ActivityItemController(transferItem, base, overviewController));
				break;
			case CHANGED:
				base.updateActivityItem(transferItem.getTask());
				if(transferItem.getTask().isFailed()) {
					// A failure only sets the error icon; checkErrorIcon is what clears it again.
					overviewController.setActionErrorIcon(true);
				}
				break;
			default:
				break;
			}
		}
		// With no active items left the bar fades out instead of being set to a value.
		if(getActivityViewModel().getActiveItems().isEmpty()) {
			overviewController.fadeOutProgressBar();
		} else {
			refreshProgressbar();
		}
	}

	public void refreshProgressbar() {
		// Calculate value for progressbar in overviewPage
		double progressValue = 0;
		double totalV = 0;
		if(uploadBase != null && uploadBase.getOverallProgress()>0) {
			progressValue += uploadBase.getOverallProgress();
			totalV ++;
		}if (downloadBase != null && downloadBase.getOverallProgress()>0) {
			progressValue += downloadBase.getOverallProgress();
			totalV ++;
		}if (moveBase != null && moveBase.getOverallProgress()>0) {
			progressValue += moveBase.getOverallProgress();
			totalV ++;
		}if (copyBase != null && copyBase.getOverallProgress()>0) {
			progressValue += copyBase.getOverallProgress();
			totalV ++;
		}if (encryptBase != null && encryptBase.getOverallProgress()>0) {
			progressValue += encryptBase.getOverallProgress();
			totalV ++;
		}if (decryptBase != null && decryptBase.getOverallProgress()>0) {
			progressValue += decryptBase.getOverallProgress();
			totalV ++;
		}if (deleteBase != null && deleteBase.getOverallProgress()>0) {
			progressValue += deleteBase.getOverallProgress();
			totalV ++;
		}

		double temp = 0;
		// When no group has progress, the bar is set to 0 rather than dividing by zero.
		if(progressValue>0 && totalV>0) {
			temp = progressValue/totalV;
		}

		// The lambda needs an effectively final copy of the result.
		final double finalTemp = temp;
		Platform2.runAsync(()->{
			overviewController.getProgressBar().setProgress(finalTemp);
			overviewController.showProgressBar();
		});
	}

	/**
	 * Removes every row whose task is finished, terminated, cancelled or failed, leaving running
	 * rows in place.
	 */
	public void clearAllCompletedActivities() {
		for (Node o : content.getChildren()) {
			if(o instanceof ActivityBaseController) {
				for(Node n: ((ActivityBaseController) o).getActivityItems()) {

					if(n instanceof ActivityItemController
							&& (((ActivityItemController) n).getTask().isFinished()
									|| ((ActivityItemController) n).getTask().isTerminated()
									|| ((ActivityItemController) n).getTask().isCancelled()
									|| ((ActivityItemController) n).getTask().isFailed())) {

						((ActivityBaseController) o).removeActivityItem((ActivityItemController) n);

					}
				}

			}
		}
		// Removed rows can change group progress, so the bar is recomputed.
		refreshProgressbar();
	}

	public void setBaseSize(ActivityBaseController baseController) {
		Platform2.runAsync(()->{
			// The minimum height is reset first, then item heights are added while it is below
			// 200. It can end above 200: with 80-pixel items it goes 0, 80, 160, 240, and then
			// stops growing.
			baseController.getItemScrollPane().setMinHeight(0);

			// Grow the scroll pane by item heights until it reaches 200
			for (Node o : baseController.getActivityItems()) {
				if(baseController.getItemScrollPane().getMinHeight()<200
						&& o instanceof ActivityItemController) {
					baseController.getItemScrollPane().setMinHeight(
							baseController.getItemScrollPane().getMinHeight()+((ActivityItemController) o).getHeight());
				}
			}

			// An emptied group has its progress zeroed and fades out over one second. It is then
			// removed, and the hint is shown if nothing else remains in the content box.
			if(baseController.getActivityItems().size()<=0) {
				baseController.setOverallProgress(0);

				FadeTransition ft=new FadeTransition(Duration.millis(1000),baseController);
				ft.setFromValue(1.0);
				ft.setToValue(0.0);
				ft.setOnFinished(event->{
					if(content.getChildren().contains(baseController)) {
						content.getChildren().remove(baseController);
					}
					if(content.getChildren().isEmpty()) {
						showEmptyHint();
					}
				});
				ft.play();
			}
		});

	}

	/**
	 * Returns at the first failed task in any group and clears the error icon only when none has
	 * failed. The cast assumes every activity item is an ActivityItemController.
	 */
	public void checkErrorIcon() {
		for(Node base : content.getChildren()){
			if(base instanceof ActivityBaseController) {
				for(Node activity: ((ActivityBaseController) base).getActivityItems()) {
					if(((ActivityItemController)activity).getTask().isFailed()) {
						return;
					}
				}
			}
		}
		overviewController.setActionErrorIcon(false);
	}
}
