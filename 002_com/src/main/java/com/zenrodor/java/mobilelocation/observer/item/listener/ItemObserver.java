/*
 * Observes the transfer tasks of one item: the listener it hands out reports every state change
 * of such a task as an ItemStateEvent (done when the task finished, failed when it failed), so
 * the item's view follows its uploads and downloads.
 */
package com.zenrodor.java.mobilelocation.observer.item.listener;

import com.zenrodor.java.e.sync.ChildCallback;
import com.zenrodor.java.e.sync.TaskState;
import com.zenrodor.java.location.sync.ItemStateEvent;
import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.storage.events.MobileLocationEventBus;

public class ItemObserver {

    private final MobileLocationItem item;

    private ItemObserver(MobileLocationItem item) {
        this.item = item;
    }

    public static ItemObserver forItem(MobileLocationItem item) {
        return new ItemObserver(item);
    }

    public ChildCallback getListener() {
        return new ChildCallback() {
            @Override
            public void accept(AbstractMobileLocationTask task, MobileLocationItem changed) {
                if (!item.equals(changed)) {
                    return;
                }
                ItemStateEvent event = ItemStateEvent.of(changed);
                if (task.getState() == TaskState.FINISHED) {
                    event.markDone();
                } else if (task.getState() == TaskState.FAILED_WITH_ERROR) {
                    event.markFailed();
                }
                MobileLocationEventBus.getBus().publishAsync(event);
            }
        };
    }
}
