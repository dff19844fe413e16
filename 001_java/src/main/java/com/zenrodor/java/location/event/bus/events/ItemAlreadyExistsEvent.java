/*
 * An event, not a throwable: it extends MobileLocationEvent and carries a conflicting MobileLocationItem,
 * whether handling is recursive, the ConflictResolver to consult and the ConflictAction flags.
 * ContentEventFilter routes it to handlers. The flags set is stored and returned as the same
 * reference, so a handler that changes it changes what every later reader sees.
 */
package com.zenrodor.java.location.event.bus.events;

import com.zenrodor.java.mobile.ConflictAction;
import com.zenrodor.java.mobile.ConflictResolver;
import com.zenrodor.java.mobile.MobileLocationItem;

import java.util.EnumSet;

public class ItemAlreadyExistsEvent extends MobileLocationEvent {

    private MobileLocationItem item;
    private boolean recursive;
    private ConflictResolver resolver;
    private EnumSet<ConflictAction> flags;

    public ItemAlreadyExistsEvent(MobileLocationItem item, boolean recursive, ConflictResolver resolver, EnumSet<ConflictAction> flags) {

        this.item = item;
        this.recursive = recursive;
        this.resolver = resolver;
        this.flags = flags;
    }

    public MobileLocationItem getItem() {
        return this.item;
    }

    public boolean isRecursive() {
        return this.recursive;
    }

    public ConflictResolver getResolver() {
        return this.resolver;
    }

    public EnumSet<ConflictAction> getFlags() {
        return this.flags;
    }
}
