/*
 * Callback base for the walkers: each walker calls visit on the items it chooses to report, one at
 * a time.
 */
package com.zenrodor.java.mobile.walk.visitor;

import com.zenrodor.java.mobile.MobileLocationItem;

/**
 * An iterator item which runs through a collection
 */
public abstract class Visitor {

    public Visitor() {
    }

    /**
     * Is called for every visited item
     *
     * @param item
     */
    public abstract void visit(final MobileLocationItem item);
}
