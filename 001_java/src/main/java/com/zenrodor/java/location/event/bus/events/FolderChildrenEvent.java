/*
 * Carries the result of listing a folder: its parent id, an optional children list, and the items
 * and ids being reported, all set through chained setters that return the event. ParentEventFilter
 * passes it, and its RootFolderEvent subtype, to handlers.
 */
package com.zenrodor.java.location.event.bus.events;

import com.zenrodor.java.mobile.MobileLocationItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FolderChildrenEvent extends MobileLocationEvent {

    private String parentId;
    /**
     * Stays null until setChildren is called; unlike items and ids it has no empty default.
     */
    private List<MobileLocationItem> children = null;
    private List<MobileLocationItem> items = new ArrayList<>();
    private List<String> ids = new ArrayList<>();

    public static FolderChildrenEvent of(String parentId) {
        return new FolderChildrenEvent(parentId);
    }

    protected FolderChildrenEvent(String parentId) {
        this.parentId = parentId;
    }

    public String getParentId() {
        return this.parentId;
    }

    public List<MobileLocationItem> getChildren() {
        return this.children;
    }

    public FolderChildrenEvent setChildren(List<MobileLocationItem> children) {
        this.children = children;
        return this;
    }

    public List<MobileLocationItem> getItems() {
        return this.items;
    }

    public FolderChildrenEvent setItems(List<MobileLocationItem> items) {
        this.items = items;
        return this;
    }

    /**
     * Replaces items with an immutable one-element list, so callers must not add to the list
     * getItems() returns afterwards.
     */
    public FolderChildrenEvent setItem(MobileLocationItem item) {
        this.items = Collections.singletonList(item);
        return this;
    }

    public List<String> getIds() {
        return this.ids;
    }

    public FolderChildrenEvent addIds(List<MobileLocationItem> list) {

        for (MobileLocationItem item : list) {
            this.ids.add(item.getId());
        }

        return this;
    }

    /**
     * Replaces ids with an immutable singleton list, so a later addIds would throw
     * UnsupportedOperationException; call addIds before setId, never after.
     */
    public FolderChildrenEvent setId(MobileLocationItem item) {
        this.ids = Collections.singletonList(item.getId());
        return this;
    }
}
