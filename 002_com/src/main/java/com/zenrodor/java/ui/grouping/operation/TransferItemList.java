/*
 * Groups transfer items and acts as the handler for its own item collection, so a change to any
 * item is republished on the view-model event bus as a typed change event that carries the group
 * id, the item, the task and the item's absolute row.
 */
package com.zenrodor.java.ui.grouping.operation;

import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;
import com.zenrodor.java.ui.eventbus.ViewModelEventBus;
import com.zenrodor.java.ui.collection.observable.ObservableItem;
import com.zenrodor.java.ui.collection.observable.ItemHandler;
import com.zenrodor.java.ui.events.TypedChangeEvent;
import com.zenrodor.java.ui.grouping.ItemGroup;

public class TransferItemList extends ItemGroup<TransferItem> implements ItemHandler<AbstractMobileLocationTask> {

    public TransferItemList(String viewId, OperationItem item) {
        super(viewId, item);

        // Both constructors register this list as the collection's handler, so a copy publishes
        // under its own id and sort order.
        items.setHandler(this);
    }

    public TransferItemList(TransferItemList origin) {
        super(origin);
        items.setHandler(this);
    }


    @Override
    public void handle(ObservableItem item, AbstractMobileLocationTask property) {
        // While the collection is not activated, item changes are dropped and nothing is
        // published.
        if(items.isActivated()) {
            // Items that are not TransferItems are ignored.
            if(item instanceof TransferItem) {
                TypedChangeEvent<TransferItem, AbstractMobileLocationTask> event =
                        new TypedChangeEvent<>(
                                getId(),
                                (TransferItem)item,
                                property,
                                sortOrder + indexOf((TransferItem)item));
                ViewModelEventBus.getBus().publish(event);
            }
        }
    }

}
