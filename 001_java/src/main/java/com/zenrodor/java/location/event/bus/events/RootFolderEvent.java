/*
 * FolderChildrenEvent subtype built only through create(), so ParentEventFilter also passes it to
 * handlers.
 */
package com.zenrodor.java.location.event.bus.events;

public class RootFolderEvent extends FolderChildrenEvent {
    private RootFolderEvent(String parentId) {
        super(parentId);
    }

    public static RootFolderEvent create(String parentId) {
        return new RootFolderEvent(parentId);
    }
}
