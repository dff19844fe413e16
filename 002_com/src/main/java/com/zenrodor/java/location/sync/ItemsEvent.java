/*
 * Carries the item, a recursive flag, an ApplyAllConflictHandler and a set of ConflictResolution
 * options to subscribers that ItemsEventFilter lets through. All four are fixed in the
 * constructor, and the class offers only getters.
 */
package com.zenrodor.java.location.sync;

import com.zenrodor.java.mobilelocation.ApplyAllConflictHandler;
import com.zenrodor.java.mobilelocation.ConflictResolution;
import com.zenrodor.java.mobilelocation.MobileLocationItem;

import java.util.EnumSet;

/**
 * Event class representing a request to get all children from an item.
 */
public class ItemsEvent extends MobileLocationEvent {

    private MobileLocationItem item;
    private boolean recursive;
    private ApplyAllConflictHandler target;
    private EnumSet<ConflictResolution> options;

    public ItemsEvent(MobileLocationItem item, boolean recursive, ApplyAllConflictHandler target, EnumSet<ConflictResolution> options) {
        this.item = item;
        this.recursive = recursive;
        this.target = target;
        // The EnumSet is kept as passed and not copied here, so later changes by the caller show
        // through getOptions.
        this.options = options;
    }

    public MobileLocationItem getItem() {
        return item;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public ApplyAllConflictHandler getTarget() {
        return target;
    }

    public EnumSet<ConflictResolution> getOptions() {
        return options;
    }
}
