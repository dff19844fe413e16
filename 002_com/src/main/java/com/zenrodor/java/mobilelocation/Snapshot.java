/*
 * Collects items top-down: each item is visited when popped, and a directory's children are then
 * loaded from the mobile location and pushed. Loading is delivered through the event bus. The walk
 * blocks on a semaphore until onParentItems has stored the children of currentParent and released
 * permits. The children, currentParent and semaphore fields are shared between the walk and the
 * handler and are reset after each folder.
 */
package com.zenrodor.java.mobilelocation;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.mobilelocation.MobileLocation;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.storage.events.MobileLocationEventBus;
import com.zenrodor.java.storage.events.ParentItemsEventFilter;
import com.zenrodor.java.location.sync.ParentItemsEvent;
import com.zenrodor.java.mobilelocation.MobileItemVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import net.engio.mbassy.listener.Filter;
import net.engio.mbassy.listener.Handler;

public class Snapshot extends AbstractBulkSnapshotIterable {

	private List<MobileLocationItem> children;
	private MobileLocationItem currentParent;

	private Semaphore semaphore;

	public Snapshot(MobileLocation mobileLocation, MobileLocationItem rootItem, final CancellationToken cancellationToken) throws Exception {
		this(mobileLocation, Arrays.asList(rootItem), cancellationToken);
	}

	public Snapshot(MobileLocation mobileLocation, List<MobileLocationItem> rootItems, final CancellationToken cancellationToken) throws Exception {
		super(mobileLocation, rootItems, cancellationToken);
	}

	public List<MobileLocationItem> getChildren() {
		return children;
	}

	public MobileLocationItem getCurrentParent() {
		return currentParent;
	}

	public Semaphore getSemaphore() {
		return semaphore;
	}

	@Override
	public void walkThroughRootItems(MobileItemVisitor mobileItemVisitor, CancellationToken cancellationToken) throws Exception {
		// With -1 permits, tryAcquire needs two releases: -1 to 0, then 0 to 1.
		semaphore = new Semaphore(-1);

		Stack<MobileLocationItem> stack = new Stack<>();
		stack.addAll(this.getRootItems());

		// Subscription comes first so the events triggered by loadFolder reach onParentItems; the
		// finally block unsubscribes even when the snapshot fails.
		MobileLocationEventBus.getBus().subscribe(this);
		try {

		while (stack.size() > 0) {
			MobileLocationItem item = stack.pop();

			// Visiting before expansion puts every directory ahead of its contents in the
			// collected items.
			mobileItemVisitor.visit(item);

			if (item.isDirectory()) {
				currentParent = item;

				this.getMobileLocation().loadFolder(item, new ArrayList<>());

				boolean success = false;
				try {
					success = this.getSemaphore().tryAcquire(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					Logger.getMobileLocation().errorWithThrowable("top-down-mobile-snapshot-iterable walk-through-root-items", e);
				}
				if (!success) {
					// Reached on a timeout after TIMEOUT_MILLIS or on an interrupt; it ends the
					// walk and, through the constructor, the creation of the snapshot.
					throw new Exception("Could not create snapshot.");
				}

				if (this.getChildren() != null) {
					for (MobileLocationItem child : this.getChildren()) {
						// Children are popped in the reverse of the order they were delivered.
						stack.push(child);
					}
				}

				// Reset so the events and counts for the next folder start fresh.
				semaphore = new Semaphore(-1);
				children = null;
			}
		}

		} finally {
			MobileLocationEventBus.getBus().unsubscribe(this);
		}

	}

	@Handler(filters = {@Filter(ParentItemsEventFilter.class)})
	public void onParentItems(final ParentItemsEvent parentItemsEvent) {
		if (this.getCurrentParent().getId().equals(parentItemsEvent.getParentId())) {
			if (this.getChildren() != null) {
				// A second event for the same parent appends its items to those of the first.
				this.getChildren().addAll(parentItemsEvent.getItems());
			} else {
				this.children = parentItemsEvent.getItems();
			}

			this.getSemaphore().release();
		}
	}
}
