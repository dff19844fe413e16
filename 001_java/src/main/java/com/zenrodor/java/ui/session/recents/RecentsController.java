/*
 * Shows a scrollable panel of recent mobile-location tasks, sorted by operation kind into
 * collapsible RecentsGroup panes, with a hint pane when nothing is listed. The constructor loads
 * the FXML, subscribes to the event bus, loads a TaskQueue over all mobile locations and shows the
 * hint, and initialize builds the seven groups. Bus events for task list items are moved onto the
 * UI thread and routed to a group, which adds a row or refreshes an existing one. Groups call back
 * into the controller to attach themselves, fade out when empty and refresh the sidebar, and
 * unsubscribeFromEvents detaches from the bus.
 */
package com.zenrodor.java.ui.session.recents;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.common.collection.Member;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.Localization;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.events.TaskListItemEventFilter;
import com.zenrodor.java.ui.events.ViewModelChangedEventBus;
import com.zenrodor.java.ui.events.ViewModelException;
import com.zenrodor.java.ui.events.ViewModelChangedEvent;
import com.zenrodor.java.ui.model.folder.TaskItem;
import com.zenrodor.java.ui.model.folder.TaskQueue;
import com.zenrodor.java.ui.session.SessionContainer;
import com.zenrodor.java.ui.util.dialogs.FxmlLoader;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.animation.FadeTransition;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import net.engio.mbassy.listener.Filter;
import net.engio.mbassy.listener.Handler;

public class RecentsController extends ScrollPane implements Initializable {

	private static final String fxmlPath = "/views/session/recents/recents.fxml";

	@FXML
	VBox content;

	private SessionContainer container;
	private TaskQueue activityViewModel;

	private RecentsGroup uploadGroup;
	private RecentsGroup downloadGroup;
	private RecentsGroup copyGroup;
	private RecentsGroup moveGroup;
	private RecentsGroup deleteGroup;
	private RecentsGroup encryptGroup;
	private RecentsGroup decryptGroup;
	private StackPane emptyHint;

	public RecentsController(SessionContainer container) {
		Logger.get().info("recents-controller constructor");
		// Loading has to come before showEmptyHint, which adds to the injected content box.
		FxmlLoader.load(RecentsController.fxmlPath, this);
		this.container = container;
		// The subscription stays in place until unsubscribeFromEvents is called.
		ViewModelChangedEventBus.getBus().subscribe(this);

		// This queue is what refreshSidebar queries and what RecentsGroup.removeActivityItem
		// removes items from.
		this.activityViewModel = new TaskQueue(ZenrodorApp.MOBILE_LOCATIONS().getAll());
		this.activityViewModel.setHeadersVisible(false);
		this.activityViewModel.load();

		this.emptyHint = FxmlLoader.createHintPane(Localization.getString("MSG_NoActivities"));
		this.showEmptyHint();
	}

	public void unsubscribeFromEvents() {
		Logger.get().info("recents-controller unsubscribe-from-events");
		ViewModelChangedEventBus.getBus().unsubscribe(this);
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		Logger.get().info("recents-controller initialize");
		this.uploadGroup = new RecentsGroup(this, Localization.getString("LAB_Upload"), Localization.getString("LAB_Uploaded_LOWCASE"));
		this.downloadGroup = new RecentsGroup(this, Localization.getString("LAB_Download"), Localization.getString("LAB_Downloaded_LOWCASE"));
		this.copyGroup = new RecentsGroup(this, Localization.getString("LAB_Copy"), Localization.getString("LAB_Copied_LOWCASE"));
		this.moveGroup = new RecentsGroup(this, Localization.getString("LAB_Move"), Localization.getString("LAB_Moved_LOWCASE"));
		this.deleteGroup = new RecentsGroup(this, Localization.getString("LAB_Delete"), Localization.getString("LAB_Deleted_LOWCASE"));
		this.encryptGroup = new RecentsGroup(this, Localization.getString("LAB_Encrypt"), Localization.getString("LAB_Encrypted_LOWCASE"));
		this.decryptGroup = new RecentsGroup(this, Localization.getString("LAB_Decrypt"), Localization.getString("LAB_Decrypted_LOWCASE"));
	}

	/**
	 * The body casts the event to ViewModelChangedEvent and its view model to TaskItem, so it
	 * relies on the filter to pass only task item change events.
	 */
	@Handler(filters = {@Filter(TaskListItemEventFilter.class)})
	public void onActivityItemChanged(ViewModelException event) {
		// Bus delivery is not tied to the UI thread, so every scene graph change is queued onto
		// it.
		AppInfo.runOnUiThread(() -> {
			// The hint is removed for every event, even one whose identifier maps to no group.
			this.removeEmptyHint();
			ViewModelChangedEvent changedEvent = (ViewModelChangedEvent) event;

			TaskItem activity = (TaskItem) changedEvent.getViewModel();
			RecentsGroup group = null;

			// Identifiers not listed leave group null, and then only the sidebar is refreshed;
			// DOWNLOADTO shares the download group and OVERWRITE shares the upload group.
			switch (activity.getIdentifier()) {
				case DOWNLOAD:
				case DOWNLOADTO:
					group = this.downloadGroup;
					break;
				case UPLOAD:
				case OVERWRITE:
					group = this.uploadGroup;
					break;
				case MOVE:
					group = this.moveGroup;
					break;
				case COPY:
					group = this.copyGroup;
					break;
				case ENCRYPT:
					group = this.encryptGroup;
					break;
				case DECRYPT:
					group = this.decryptGroup;
					break;
				case DELETE:
					group = this.deleteGroup;
					break;
			}

			if (group != null) {
				// Only ADDED and CHANGED are acted on; any other event type changes no rows.
				switch (changedEvent.getEventType()) {
					case ADDED:
						group.addActivityItem(new RecentsItem(this.container, activity, group));
						break;
					case CHANGED:
						group.updateActivityItem(activity.getTask());
						break;
				}
			}

			this.refreshSidebar();
		});
	}

	SessionContainer getContainer() {
		return this.container;
	}

	TaskQueue getActivityViewModel() {
		return this.activityViewModel;
	}

	/**
	 * Opacity is reset because a group may be coming back after a fade-out, and the contains check
	 * avoids adding the same node twice, which JavaFX rejects.
	 */
	void addRecentsGroup(RecentsGroup group) {
		group.setOpacity(1d);
		if (!this.content.getChildren().contains(group)) {
			this.content.getChildren().add(group);
		}
	}

	/**
	 * Does nothing unless the group has no items; otherwise it fades the group over one second,
	 * then detaches it and shows the hint once content has no children left.
	 */
	void setRecentsGroupSize(RecentsGroup group) {
		if (group.getActivityItems().size() <= 0) {
			FadeTransition transition = new FadeTransition(Duration.millis(1000), group);
			transition.setFromValue(1.0);
			transition.setToValue(0.0);
			transition.setOnFinished(event -> {
				if (this.content.getChildren().contains(group)) {
					this.content.getChildren().remove(group);
				}

				if (this.content.getChildren().isEmpty()) {
					this.showEmptyHint();
				}
			});
			transition.play();
		}
	}

	void clearAllCompletedActivities() {
		// collect first, then remove, so the children lists are not modified while being streamed
		List<Member<RecentsGroup, RecentsItem>> removedActivities = new ArrayList<>();
		// A row qualifies when its task is finished, skipped, cancelled or failed, so running rows
		// stay.
		this.content.getChildren().stream().filter(i -> i instanceof RecentsGroup).map(i -> (RecentsGroup) i).forEach(g ->
				g.getActivityItems().stream().filter(i -> i instanceof RecentsItem).map(i -> (RecentsItem) i).filter(i ->
						i.getTask().isFinished() || i.getTask().isSkipped() || i.getTask().isCancelled() || i.getTask().isFailed()
				).forEach(i -> removedActivities.add(new Member<>(g, i)))
		);

		// Each removal also drops the item from the queue and may start the group's fade-out.
		for (Member<RecentsGroup, RecentsItem> activity : removedActivities) {
			activity.getMember1().removeActivityItem(activity.getMember2());
		}

		this.refreshSidebar();
	}

	void refreshSidebar() {
		// The container receives two flags: whether any queue item is still active and whether any
		// has failed.
		this.container.refreshRecentsSidebar(this.activityViewModel.hasActiveItems(), this.activityViewModel.hasFailedItems());
	}

	private void showEmptyHint() {
		if (!this.content.getChildren().contains(emptyHint)) {
			this.content.getChildren().add(emptyHint);
		}
	}

	/**
	 * Removing a hint that is not present leaves the list unchanged.
	 */
	private void removeEmptyHint() {
		this.content.getChildren().remove(this.emptyHint);
	}
}
