/*
 * Runs a subclass's walk during construction and gathers every item the walk reports into a list,
 * so the collection is complete once the constructor returns. Subclasses decide only which items
 * reach the visitor and in which order. The constructor's visitor checks the optional cancel token
 * before each add.
 */
package com.zenrodor.java.e.walk.walker;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.mobile.MobileLocation;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.mobile.walk.visitor.Visitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides common functionality to collect all walked items.
 */
public abstract class CollectingWalker extends Walker {

    protected final static long defaultTimeout = 30 * 1000l;

    /**
     * First items in the tree to traverse, parent items
     */
    protected final List<MobileLocationItem> rootItems;

    /**
     * Collected items
     */
    final List<MobileLocationItem> collected = new ArrayList<>();

    protected CollectingWalker(MobileLocation mobileLocation, List<MobileLocationItem> rootItems) throws Exception {
        this(mobileLocation, rootItems, null);
    }

    protected CollectingWalker(MobileLocation mobileLocation, List<MobileLocationItem> rootItems, CancelToken cancelToken) throws Exception {
        super(mobileLocation);

        this.rootItems = rootItems;

        // Because walk runs inside this constructor, a subclass must not rely on its own
        // constructor body having run when walk executes.
        this.walk(new Visitor() {
            @Override
            public void visit(MobileLocationItem item) {
                try {
                    if (cancelToken != null) {
                        cancelToken.throwIfCancelled();
                    }
                    collected.add(item);
                } catch (CancelledException cex) {
                    // On cancellation the item is left out and a message is logged; the exception
                    // does not leave visit, so it does not end the walk by itself.
                    Logger.getMobileLocation().info("abstract-bulk-snapshot-iterable handle-walk-through-root-items | cancelled");
                }
            }
        }, cancelToken);
        if (cancelToken != null) {
            cancelToken.throwIfCancelled();
        }
    }

    /**
     * Defines how to walk through the root items
     *
     * @param visitor
     */
    public abstract void walk(final Visitor visitor, CancelToken cancelToken) throws Exception;

    /**
     * Returns the live list, not a copy, so changes made by the caller affect this walker's
     * result.
     */
    public List<MobileLocationItem> getCollected() {
        return collected;
    }

    /**
     * The folder tasks' name for getCollected.
     */
    public List<MobileLocationItem> getItems() {
        return getCollected();
    }

    public List<MobileLocationItem> getRootItems() {
        return rootItems;
    }
}
