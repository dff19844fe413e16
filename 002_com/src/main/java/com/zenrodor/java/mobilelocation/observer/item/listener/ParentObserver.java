/*
 * Observes the tasks that add items to one folder: the listener it creates for a child reports
 * the child to the folder (a ParentItemsEvent) when its task has finished, failed or was
 * cancelled, so the folder view shows or drops it.
 */
package com.zenrodor.java.mobilelocation.observer.item.listener;

import com.zenrodor.java.e.sync.ChildCallback;
import com.zenrodor.java.location.sync.ParentItemsEvent;
import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.storage.events.MobileLocationEventBus;

public class ParentObserver {

    private final String parentId;

    private ParentObserver(String parentId) {
        this.parentId = parentId;
    }

    public static ParentObserver forParent(String parentId) {
        return new ParentObserver(parentId);
    }

    public ChildCallback createChildListener(final MobileLocationItem child) {
        return new ChildCallback() {
            @Override
            public void accept(AbstractMobileLocationTask task, MobileLocationItem changed) {
                if (!child.equals(changed) || task.isIdle() || task.isRunning()) {
                    return;
                }
                MobileLocationEventBus.getBus().publishAsync(ParentItemsEvent.of(parentId).setItemId(child));
            }
        };
    }
}
