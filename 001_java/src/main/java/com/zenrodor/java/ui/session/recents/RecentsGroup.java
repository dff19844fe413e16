/*
 * Holds one collapsible group of recent task rows for a single kind of operation, with a title
 * label and a done-of-total summary line. Rows are added, updated by matching their task, or
 * removed; each change recomputes the summary. Adding and removing also ask the owning
 * RecentsController to attach the group or fade it out. Removing a row also drops its item from
 * the controller's TaskQueue and refreshes the sidebar. Expanding or collapsing the pane animates
 * the dropdown arrow.
 */
package com.zenrodor.java.ui.session.recents;

import com.zenrodor.java.core.Localization;
import com.zenrodor.java.mobile.AbstractMobileLocationTask;
import com.zenrodor.java.ui.util.dialogs.FxmlLoader;

import java.util.List;

import javafx.animation.Interpolator;
import javafx.animation.RotateTransition;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.transform.Rotate;
import javafx.util.Duration;

public class RecentsGroup extends AnchorPane {

	private static final String fxmlPath = "/views/session/recents/recentsGroup.fxml";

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

	private RecentsController controller;
	private String countSummaryText;

	public RecentsGroup(RecentsController controller, String name, String countSummaryText) {
		FxmlLoader.load(RecentsGroup.fxmlPath, this);
		this.controller = controller;
		this.activity.setText(name);
		this.dropDownPane.expandedProperty().addListener((value, oldValue, newValue) -> this.changeDropdownButton(newValue));
		this.countSummaryText = countSummaryText;
	}

	/**
	 * Returns the children list itself, so changes made through it skip updateItemCount.
	 */
	List<Node> getActivityItems() {
		return this.contentItems.getChildren();
	}

	void addActivityItem(RecentsItem item) {
		this.contentItems.getChildren().add(item);
		// Attaching on every add is harmless because addRecentsGroup skips a group already shown,
		// and setRecentsGroupSize does nothing here since the group now has a row.
		this.controller.addRecentsGroup(this);
		this.controller.setRecentsGroupSize(this);
		this.updateItemCount();
	}

	/**
	 * Only the first row whose task equals the given task is updated; with no match, only the
	 * count is refreshed.
	 */
	void updateActivityItem(AbstractMobileLocationTask task) {
		for (Node node : this.contentItems.getChildren()) {
			if (node instanceof RecentsItem) {
				RecentsItem item = (RecentsItem) node;
				if (item.getTask().equals(task)) {
					item.updateItem(task);
					break;
				}
			}
		}

		this.updateItemCount();
	}

	void removeActivityItem(RecentsItem item) {
		this.contentItems.getChildren().remove(item);
		this.updateItemCount();
		// If this was the last row, this starts the group's fade-out.
		this.controller.setRecentsGroupSize(this);
		this.controller.getActivityViewModel().removeActivityItem(item.getActivityItem());
		this.controller.refreshSidebar();
	}

	/**
	 * Done counts only finished or skipped tasks, while the total counts every child; three rows
	 * with two finished give 2, the of label, 3 and the summary text.
	 */
	private void updateItemCount() {
		int counter = 0;
		for (Node node : this.contentItems.getChildren()) {
			if (node instanceof RecentsItem) {
				RecentsItem item = (RecentsItem) node;
				if (item.getTask().isFinished() || item.getTask().isSkipped()) {
					counter++;
				}
			}
		}

		this.functionItemsText.setText(counter + " " + Localization.getString("LAB_Of_LOWCASE") + " " + this.contentItems.getChildren().size() + " " + this.countSummaryText);
	}

	private void changeDropdownButton(boolean expanded) {
		// Turns the arrow 180 degrees about the X axis over 350 ms, then fixes its rotate property
		// at 180 when expanded or 0 when collapsed.
		RotateTransition transition = new RotateTransition(Duration.millis(350), this.dropdown);
		transition.setAxis(Rotate.X_AXIS);
		transition.setByAngle(180.0);
		transition.setInterpolator(Interpolator.EASE_BOTH);
		transition.play();

		transition.setOnFinished(event -> {
			if (expanded) {
				this.dropdown.setRotate(180);
			} else {
				this.dropdown.setRotate(0);
			}
		});
	}
}
