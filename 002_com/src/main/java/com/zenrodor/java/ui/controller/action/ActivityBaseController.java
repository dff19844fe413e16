package com.zenrodor.java.ui.controller.action;

import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;
import com.zenrodor.java.support.Platform2;
import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.ui.util.platform.UiResources;

import java.util.List;

import javafx.animation.Interpolator;
import javafx.animation.RotateTransition;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.transform.Rotate;
import javafx.util.Duration;

public class ActivityBaseController extends AnchorPane {

	@FXML
	ImageView dropdown;
	@FXML
	VBox contentItems;
	@FXML
	Label activity;
	@FXML
	Label functionItemsText;
	@FXML
	TitledPane dropDownPane;
	@FXML
	ScrollPane itemScrollPane;
	@FXML
	GridPane itemsGridPane;

	@FXML
	AnchorPane modePane;

	private ActivityPageController activityPageController;
	private String activityText;
	private double overallProgress = -1;

	private String fxmlpath = "/views/activity/actionBaseItem.fxml";

	public ActivityBaseController(ActivityPageController activityPageController, String activityT, String text) {

		UiResources.loadFxml(fxmlpath, this);

		this.activityPageController = activityPageController;
		activityText = text;
		activity.setText(activityT);
		dropdown.setImage(UiResources.loadImage("drawable-hdpi/appbar.chevron.down.png"));

		dropDownPane.expandedProperty().addListener((observable, oldValue, newValue) -> {
			changeDropdownButton(newValue);
		});
	}

	public List<Node> getActivityItems() {
		return contentItems.getChildren();
	}

	public ScrollPane getItemScrollPane() {
		return itemScrollPane;
	}

	/**
	 * Gets the overall progress
	 * 
	 * @return the overall progress
	 */
	public double getOverallProgress() {
		return overallProgress;
	}

	/**
	 * Sets the overall progress
	 * 
	 * @param overallProgress
	 *            the overall progress
	 */
	public void setOverallProgress(double overallProgress) {
		this.overallProgress = overallProgress;
	}

	/**
	 * Makes an animation for changing the dropdown button
	 * 
	 * @param ex
	 *            if true the dropdown button will rotate 180 degrees because the
	 *            item list has opened
	 */
	public void changeDropdownButton(boolean ex) {
		RotateTransition transition = new RotateTransition(Duration.millis(350), dropdown);
		transition.setAxis(Rotate.X_AXIS);
		transition.setByAngle(180);
		transition.setInterpolator(Interpolator.EASE_BOTH);
		transition.play();
		transition.setOnFinished(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				if (ex) {
					dropdown.setRotate(180);
				} else {
					dropdown.setRotate(0);
				}
			}

		});
	}

	/**
	 * Adds a new activity item to the base controller
	 */
	public void addActivityItem(ActivityItemController item) {
		activityPageController.addActivityBase(this);
		activityPageController.setBaseSize(this);
		contentItems.getChildren().add(item);
		updateItemCount();
	}

	/**
	 * Updates the activity items if any of the actions have changed
	 */
	public void updateActivityItem(AbstractMobileLocationTask task) {
		for (Node i : contentItems.getChildren()) {
			if (((ActivityItemController) i).getTask().equals(task)) {
				((ActivityItemController) i).updateItem(task);
				break;
			}
		}

		updateProgress();

		if (task.isFinished() || task.isFinishedWithSubtaskError()) {
			Platform2.runAsync(() -> {
				updateItemCount();
			});
		}
	}

	/**
	 * Updates the overall progress of one activity-base-controller
	 */
	public void updateProgress() {
		double progress = 0;
		double count = 0;
		for (Node i : contentItems.getChildren()) {
			if (!(((ActivityItemController) i).getTask() == null)) {
				progress = progress + ((ActivityItemController) i).getTask().getResult().getProgress();
				count++;
			}
		}
		overallProgress = progress == 0 ? 0 : progress / count;
	}

	/**
	 * Removes a activity item
	 */
	public void removeActivityItem(AbstractMobileLocationTask task) {
		for (Node i : contentItems.getChildren()) {
			if (((ActivityItemController) i).getTask().equals(task)) {
				removeActivityItem((ActivityItemController) i);
				return;
			}
		}
	}

	/**
	 * Removes an activity item
	 * 
	 * @param item
	 *            the item to remove
	 */
	public void removeActivityItem(ActivityItemController item) {
		Platform2.runAsync(() -> {
			contentItems.getChildren().remove(item);
			activityPageController.setBaseSize(this);

			if (item.getTask().isFailedWithError()) {
				activityPageController.checkErrorIcon();
			}

			updateItemCount();
			updateProgress();
			activityPageController.getActivityViewModel().removeItem(item.getActivityItem());
		});

	}

	/**
	 * When an activity has finished, the activity items gets a new Text (1 of
	 * 1 files encryted)
	 */
	public void updateItemCount() {
		// Will count finished Items
		int count = 0;

		// check if the items are finished or finished with subtask errors
		for (Node i : contentItems.getChildren()) {
			if (i instanceof ActivityItemController
					&& (((ActivityItemController) i).getTask().isFinished()
							|| ((ActivityItemController) i).getTask().isFinishedWithSubtaskError())) {
				count++;
			}
		}

		activityPageController.refreshProgressbar();
		functionItemsText.setText(
				count + " " + StringUtils.getString("LAB_Of_LOWCASE") + " " + contentItems.getChildren().size() + " " + activityText);
	}

}
