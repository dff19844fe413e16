package com.zenrodor.java.location.sync;

import com.zenrodor.java.mobilelocation.MobileLocationItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Event class representing a request to get all children from an item.
 */
public class ParentItemsEvent extends MobileLocationEvent {

    private String parentId;
    private List<MobileLocationItem> items = new ArrayList<>();
    private List<String> itemIds = new ArrayList<>();

    /**
     * Factory method to get a new {@link ParentItemsEvent}
     * @param parentId The id of the parent for which the children should be fetched
     * @return A new {@link ParentItemsEvent} that can be published on the event bus
     */
    public static ParentItemsEvent of(String parentId) {
        return new ParentItemsEvent(parentId);
    }

    private ParentItemsEvent(String parentId) {
        this.parentId = parentId;
    }

    public String getParentId() {
        return parentId;
    }

    public List<MobileLocationItem> getItems() {
        return items;
    }

    public ParentItemsEvent setItems(List<MobileLocationItem> items) {
        this.items = items;
        return this;
    }

    /**
     * Set a single item, to optimize simple calls. {@link ParentItemsEvent#setItems(List)} must not be invoked.
     * @param item The item
     * @return This object, so that calls on this object can be chained
     */
    public ParentItemsEvent setItem(MobileLocationItem item) {
        this.items = Collections.singletonList(item);
        return this;
    }

    public List<String> getItemIds() {
        return itemIds;
    }

    public ParentItemsEvent addItemIds(List<MobileLocationItem> items) {
        for (MobileLocationItem item : items) {
            this.itemIds.add(item.getId());
        }
        return this;
    }

    /**
     * Set the ID of a single item, to optimize simple calls. {@link ParentItemsEvent#addItemIds(List)} must not be invoked.
     * @param item The item
     * @return This object, so that calls on this object can be chained
     */
    public ParentItemsEvent setItemId(MobileLocationItem item) {
        this.itemIds = Collections.singletonList(item.getId());
        return this;
    }
}
