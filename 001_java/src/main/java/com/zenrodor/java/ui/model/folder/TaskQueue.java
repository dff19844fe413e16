/*
 * Keeps a grouped, sorted list of TaskItems for the recent tasks of several mobile locations. The
 * constructor subscribes to MobileLocationEventBus, and onTaskEvent then adds, replaces or
 * refreshes rows as task events arrive; unsubscribe must be called to stop delivery. Rows can be
 * rebuilt with reload, removed singly or per group, or cleared, and removals also take the task
 * out of its source's recents. All list access is guarded by one lock shared across every queue.
 */
package com.zenrodor.java.ui.model.folder;

import com.zenrodor.java.mobile.MobileLocation;
import com.zenrodor.java.mobile.Task;
import com.zenrodor.java.mobile.AbstractMobileLocationTask;
import com.zenrodor.java.location.event.bus.MobileLocationEventBus;
import com.zenrodor.java.location.event.bus.TaskEventFilter;
import com.zenrodor.java.location.event.bus.events.TaskEvent;
import com.zenrodor.java.task2.TaskStatus;
import com.zenrodor.java.ui.display.GroupedListLookup;
import com.zenrodor.java.ui.sorting.FolderSorter;
import com.zenrodor.java.ui.model.GroupedList;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.engio.mbassy.listener.Filter;
import net.engio.mbassy.listener.Handler;

public class TaskQueue {

	private GroupedList<TaskItemGroup> itemCollection;
	private FolderSorter itemAdder;
	private GroupedListLookup<TaskItem, TaskItemGroup> itemFinder;

	/**
	 * Static, so all TaskQueue instances serialize on the same monitor.
	 */
	private static final Object LOCK = new Object();

	private List<MobileLocation> sources;
	/**
	 * Random per instance, and also passed as the GroupedList's id.
	 */
	private String id = UUID.randomUUID().toString();

	public TaskQueue(List<MobileLocation> sources) {
		this.itemCollection = new GroupedList<>(this.id);
		this.itemAdder = new FolderSorter();
		this.itemFinder = new GroupedListLookup<>();

		this.sources = sources;
		
		MobileLocationEventBus.getBus().subscribe(this);
	}
	
	/**
	 * Clears under the lock, then replays every recent task through onTaskEvent, which takes the
	 * lock itself. Each source's recents are copied first because onTaskEvent may remove a task
	 * from its source while the loop runs.
	 */
	public void reload() {
		synchronized(LOCK) {
			this.itemCollection.clear();
		}
		
		for (MobileLocation source : this.sources) {
			for (AbstractMobileLocationTask recentTask : new ArrayList<>(source.getRecentTasks())) {
				this.onTaskEvent(TaskEvent.of(recentTask));
			}
		}
	}

	public void setActive(boolean active) {
		this.itemCollection.setActive(active);
	}

	public String getId() {
		return this.id;
	}

	/**
	 * The row goes only after some source actually held the task; an item whose task is in no
	 * source stays listed.
	 */
	public void removeItem(TaskItem item) {
		if (this.removeFromSources(item.getTask())) {
			synchronized (LOCK) {
				this.itemCollection.remove(item);
			}
		}
	}

	/**
	 * Stops at the first source whose recents contain the task, so a task held by two sources is
	 * removed from only one. A task of a location that came after the queue was built (no source
	 * holds it) is removed from its own location.
	 */
	private boolean removeFromSources(Task task) {
		for (MobileLocation source : this.sources) {
			if (source.getRecentTasks().contains(task)) {
				source.removeTask((AbstractMobileLocationTask) task);
				return true;
			}
		}

		MobileLocation own = ((AbstractMobileLocationTask) task).getMobileLocation();
		if (own != null && own.getRecentTasks().contains(task)) {
			own.removeTask((AbstractMobileLocationTask) task);
			return true;
		}

		return false;
	}

	public void removeItems(TaskItemGroup group) {
		for (TaskItem item : group) {
			this.removeItem(item);
		}
	}

	public TaskQueue(List<MobileLocation> sources, boolean active) {
		this(sources);
		this.itemCollection.setActive(active);
	}

	public void unsubscribe() {
		MobileLocationEventBus.getBus().unsubscribe(this);
	}

	/**
	 * A TaskItem that cannot be built drops the task from its sources, and UNKNOWN kinds are
	 * ignored. A new task is inserted through FolderSorter. A known task whose kind changed is
	 * removed and reinserted so that it lands in the matching group. Otherwise the existing row is
	 * refreshed and the newly built item is discarded.
	 */
	@Handler(filters = { @Filter(TaskEventFilter.class) })
	public void onTaskEvent(TaskEvent taskEvent) {
		AbstractMobileLocationTask task = taskEvent.getTask();

		TaskItem item;
		try {
			item = new TaskItem(task);
		} catch (Exception e) {
			this.removeFromSources(task);
			return;
		}

		if (item.getOperationType() == OperationType.UNKNOWN) {
			return;
		}

		synchronized (LOCK) {
			if (!this.itemCollection.contains(item)) {
				this.itemAdder.insertFolder(this.itemCollection, item);
			} else {
				TaskItem current = (TaskItem) this.itemFinder.findByKey(this.itemCollection, item.getSortKey());
				if (!current.getOperationType().equals(item.getOperationType())) {
					this.itemCollection.remove(current);
					this.itemAdder.insertFolder(this.itemCollection, item);
				} else {
					current.refresh(task);
				}
			}
		}
	}

	public TaskListItem getItem(int index) {
		synchronized (LOCK) {
			return (TaskListItem) this.itemFinder.itemAt(this.itemCollection, index);
		}
	}

	public int size() {
		synchronized (LOCK) {
			return this.itemFinder.countItems(this.itemCollection);
		}
	}

	/**
	 * Any TaskListItem that is not a TaskItem is cast to OperationLabelItem.
	 */
	public int indexOf(TaskListItem item) {
		synchronized (LOCK) {
			if (item instanceof TaskItem) {
				return this.itemFinder.indexOfItem(this.itemCollection, (TaskItem) item);
			} else {
				return this.itemFinder.indexOfGroupKey(this.itemCollection, (OperationLabelItem) item);
			}
		}
	}

	/**
	 * Collects FAILED_WITH_ERROR and CANCELLED tasks into a new list that callers can keep after
	 * the lock is released.
	 */
	public List<TaskItem> getFailedItems() {
		List<TaskItem> failedItems = new ArrayList<>();

		synchronized (LOCK) {
			for (TaskItemGroup group : this.itemCollection) {
				for (TaskItem item : group) {
					if (item.getTask().getCurrentStage() == TaskStatus.FAILED_WITH_ERROR || item.getTask().getCurrentStage() == TaskStatus.CANCELLED) {
						failedItems.add(item);
					}
				}
			}
		}

		return failedItems;
	}

	/**
	 * Tests a different status set from getFailedItems, FAILED_WITH_ERROR or
	 * FINISHED_WITH_SUBTASK_ERROR, so a queue holding only cancelled tasks answers false here
	 * while getFailedItems lists them.
	 */
	public boolean hasFailedItems() {
		synchronized (LOCK) {
			for (TaskItemGroup group : this.itemCollection) {
				for (TaskItem item : group) {
					if (item.getTask().getCurrentStage() == TaskStatus.FAILED_WITH_ERROR || item.getTask().getCurrentStage() == TaskStatus.FINISHED_WITH_SUBTASK_ERROR) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * IDLE and RUNNING count as active, the same pair hasActiveItems tests.
	 */
	public List<TaskItem> getActiveItems() {
		List<TaskItem> activeItems = new ArrayList<>();

		synchronized (LOCK) {
			for (TaskItemGroup group : this.itemCollection) {
				for (TaskItem item : group) {
					if (item.getTask().getCurrentStage() == TaskStatus.RUNNING || item.getTask().getCurrentStage() == TaskStatus.IDLE) {
						activeItems.add(item);
					}
				}
			}
		}

		return activeItems;
	}

	public boolean hasActiveItems() {
		synchronized (LOCK) {
			for (TaskItemGroup group : this.itemCollection) {
				for (TaskItem item : group) {
					if (item.getTask().getCurrentStage() == TaskStatus.IDLE || item.getTask().getCurrentStage() == TaskStatus.RUNNING) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * The list is emptied entirely, but pending and running tasks stay in their sources' recents,
	 * so reload or their next event brings them back.
	 */
	public void clearAll() {
		synchronized (LOCK) {
			this.itemCollection.clear();
			for (MobileLocation source : this.sources) {
				// only tasks that are neither pending nor running are cleared
				source.clearRecents(t -> !t.isPending() && !t.isRunning());
			}
		}
	}

	/**
	 * Returns the name of the label of the item's group, or null when the item is in no group.
	 */
	public String getGroupName(TaskItem item) {
		synchronized (LOCK) {
			TaskItemGroup parent = this.itemFinder.findGroupOfItem(this.itemCollection, item);
			if (parent != null) {
				return parent.getLabel().getName();
			}

			return null;
		}
	}

	// The names the activities view uses for the members above.

	/**
	 * Shows or hides the group header rows (see setActive).
	 */
	public void setHeadersVisible(boolean visible) {
		setActive(visible);
	}

	/**
	 * Fills the queue from the sources' recent tasks (see reload).
	 */
	public void load() {
		reload();
	}

	public void removeActivityItem(TaskItem item) {
		removeItem(item);
	}
}
