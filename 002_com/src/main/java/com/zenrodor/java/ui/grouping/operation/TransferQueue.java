package com.zenrodor.java.ui.grouping.operation;

import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;
import com.zenrodor.java.mobilelocation.MobileLocation;
import com.zenrodor.java.storage.events.MobileLocationEventBus;
import com.zenrodor.java.storage.events.TaskEventFilter;
import com.zenrodor.java.location.sync.TaskEvent;
import com.zenrodor.java.e.sync.RefreshChildrenTask;
import com.zenrodor.java.e.sync.TaskState;
import com.zenrodor.java.ui.a.d.grouping.GroupByKey;
import com.zenrodor.java.ui.countries.TreeIndex;
import com.zenrodor.java.ui.grouping.GroupCollection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.engio.mbassy.listener.Filter;
import net.engio.mbassy.listener.Handler;

public class TransferQueue {

    // the combined collections
    private GroupCollection<TransferItemList> items;

    // the general id
    private String id = UUID.randomUUID().toString();

    // index lookups over the grouped items
    private TreeIndex<TransferItem, TransferItemList> index;

    // insert strategy for items
    private GroupByKey inserter;

    // guards access to the grouped items
    private static final Object lock = new Object();

    // backend data source
    private List<MobileLocation> sources;

    public TransferQueue(List<MobileLocation> sources) {
        items = new GroupCollection<>(id);
        inserter = new GroupByKey();
        index = new TreeIndex<>();
        this.sources = sources;

        // start listening immediately
        MobileLocationEventBus.getBus().subscribe(this);
    }

    /**
     * Retrieves the pending tasks for task management.
     */
    public void reload() {
        synchronized (lock) {
            items.clear();
        }

        for(MobileLocation nextLocation: sources) {
            // iterate over a copy, handling an event may remove tasks from the source
            List l = new ArrayList(nextLocation.getTasks());

            for (Iterator i = l.iterator(); i.hasNext(); ) {
                onTaskEvent(TaskEvent.of((AbstractMobileLocationTask) i.next()));
            }
        }
    }

    /**
     * Activates or deactivates sorting in the items collection.
     *
     * @param enabled whether sorting is enabled
     */
    public void setOrder(boolean enabled) {
        items.setActive(enabled);
    }

    public String getId() {
        return id;
    }

    /**
     * Removes a transfer item from the queue.
     * @param item the item to be removed
     */
    public void removeItem(TransferItem item) {
        if(removeFromSource(item.getTask())) {
            synchronized (lock) {
                items.remove(item);
            }
        }
    }

    private boolean removeFromSource(AbstractMobileLocationTask task) {
        // remove from model source
        for(MobileLocation nextLocation: sources) {
            if(nextLocation.getTasks().contains(task)) {
                nextLocation.removeTask(task);
                return true;
            }
        }
        return false;
    }

    /**
     * Removes a set of TransferItems
     * @param itemGroup the transfer items to be removed
     */
    public void removeItems(TransferItemList itemGroup) {
        Iterator<TransferItem> it = itemGroup.iterator();
        while (it.hasNext()) {
            removeItem(it.next());
        }
    }

    public TransferQueue(List<MobileLocation> sources, boolean turnOnSorting) {
        this(sources);
        items.setActive(turnOnSorting);
    }

    public void dispose() {
        MobileLocationEventBus.getBus().unsubscribe(this);
    }

    @Handler(filters = { @Filter(TaskEventFilter.class) })
    public synchronized void onTaskEvent(TaskEvent event) {
        final AbstractMobileLocationTask task = event.getTask();

        // skip these
        if (task instanceof RefreshChildrenTask) {
            return;
        }

        TransferItem newItem;

        try {
            newItem = new TransferItem(task);

            // skip unsupported tasks
            if (newItem.getOperation() == Operation.UNKNOWN) {
                return;
            }
        }
        catch (Exception e) {
            removeFromSource(task);
            // something is wrong with the object
            return;
        }

        synchronized (lock) {
            // new item?
            if (!items.contains(newItem)) {
                inserter.addItem(items, newItem);
            } else {
                // item exists, but maybe in a different group?
                TransferItem existing = (TransferItem) index.findByValue(items, newItem.getKey());
                // group replace
                if (!existing.getOperation().equals(newItem.getOperation())) {

                    items.remove(existing);

                    // reinsert
                    inserter.addItem(items, newItem);
                } else {
                    // same group, notify the listeners of the existing item
                    existing.refresh(task);
                }
            }
        }
    }

    public TransferItemLike getItem(int row) {
        synchronized (lock) {
            return (TransferItemLike) index.itemAt(items, row);
        }
    }

    public int size() {
        synchronized (lock) {
            return index.totalSize(items);
        }
    }

    public int indexOf(TransferItemLike item) {
        synchronized (lock) {
            // is the lookup parameter a TransferItem or a OperationItem?
            if(item instanceof TransferItem) {
                return index.indexOfItem(items, (TransferItem)item);
            }
            else {
                return index.indexOfKey(items, (OperationItem)item);
            }
        }
    }

    /**
     * Retrieves all failed TransferItems in the queue.
     * @return a list of all items with failed or cancelled state.
     */
    public List<TransferItem> getFailedItems() {
        List<TransferItem> failed = new ArrayList<TransferItem>();

        synchronized (lock) {
            for(TransferItemList nextGroup: items) {
                for(TransferItem nextItem: nextGroup) {
                    if(nextItem.getTask().getState() == TaskState.FAILED_WITH_ERROR ||
                            nextItem.getTask().getState() == TaskState.CANCELLED) {
                        failed.add(nextItem);
                    }
                }
            }
        }

        return failed;
    }

    /**
     * Retrieves all active TransferItems in the queue.
     * @return a list of all items with running or idle state.
     */
    public List<TransferItem> getActiveItems() {
        List<TransferItem> active = new ArrayList<TransferItem>();

        synchronized (lock) {
            for(TransferItemList nextGroup: items) {
                for(TransferItem nextItem: nextGroup) {
                    if(nextItem.getTask().getState() == TaskState.RUNNING ||
                            nextItem.getTask().getState() == TaskState.IDLE) {
                        active.add(nextItem);
                    }
                }
            }
        }

        return active;
    }

    public void clearAll() {
        synchronized (lock) {
            // clear the view
            items.clear();

            // clear the source
            for(MobileLocation nextLocation: sources) {
                nextLocation.getTasks().clear();
            }
        }
    }

    /**
     * Retrieves the name of the group that currently holds an item.
     * @param item the item that is hold by the group
     * @return the name of the group that the item is contained in
     */
    public String getNameOf(TransferItem item) {
        synchronized (lock) {
            TransferItemList group = index.findItem(items, item);
            return group == null ? null : group.getGroup().getName();
        }
    }

}
