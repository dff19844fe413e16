/*
 * Groups TaskItems under one operation label and forwards their change notifications to the
 * view-model event bus as a ValueChangedEvent.
 */
package com.zenrodor.java.ui.model.folder;

import com.zenrodor.java.mobile.Task;
import com.zenrodor.java.ui.observable.Listener;
import com.zenrodor.java.ui.observable.ObservableItem;
import com.zenrodor.java.ui.model.KeyedItem;
import com.zenrodor.java.ui.events.ValueChangedEvent;
import com.zenrodor.java.ui.events.ViewModelChangedEventBus;
import com.zenrodor.java.ui.model.ItemGroup;

public class TaskItemGroup extends ItemGroup<TaskItem> implements Listener<Task> {

	public TaskItemGroup(String name, OperationLabelItem label) {
		super(name, label);
		// Registers the group as the items' listener so that item changes reach onItemChanged.
		this.items.setListener(this);
	}

	public TaskItemGroup(TaskItemGroup group) {
		super(group);
		this.items.setListener(this);
	}

	/**
	 * Publishes only while the items are activated. The event's position is the group's own
	 * position plus the item's index within it; for example, position 4 and index 2 give 6.
	 */
	@Override
	public void onItemChanged(ObservableItem item, Task data) {
		if (this.items.isActivated() && item instanceof TaskItem) {
			ValueChangedEvent evt = new ValueChangedEvent<>(this.getId(), (TaskItem) item, data, this.position + this.indexOf((TaskItem) item));
			ViewModelChangedEventBus.getBus().publish(evt);
		}
	}

	/**
	 * The group's label, its key (see getKey).
	 */
	public KeyedItem getLabel() {
		return getKey();
	}
}
