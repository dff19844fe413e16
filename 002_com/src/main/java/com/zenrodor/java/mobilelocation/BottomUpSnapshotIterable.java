/*
 * Collects items bottom-up, so every directory is visited only after everything beneath it. The
 * walk keeps a stack and asks the mobile location to load each directory's children. It then
 * blocks on a semaphore until onParentItems, called through the event bus, has delivered the child
 * lists. The walk and the handler share the children, currentParent and semaphore fields, so the
 * handler fills in only the folder the walk is waiting on.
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
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import net.engio.mbassy.listener.Filter;
import net.engio.mbassy.listener.Handler;

public class BottomUpSnapshotIterable extends AbstractBulkSnapshotIterable {

	private List<MobileLocationItem> children;
	private MobileLocationItem currentParent;

	private Semaphore semaphore;

	public BottomUpSnapshotIterable(MobileLocation mobileLocation, MobileLocationItem rootItem, final CancellationToken cancellationToken) throws Exception {
		this(mobileLocation, Arrays.asList(rootItem), cancellationToken);
	}

	public BottomUpSnapshotIterable(MobileLocation mobileLocation, List<MobileLocationItem> rootItems, final CancellationToken cancellationToken) throws Exception {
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
		// Starting at -1 permits, tryAcquire succeeds only after two releases: -1 to 0, then 0 to
		// 1.
		semaphore = new Semaphore(-1);

		Stack<MobileLocationItem> stack = new Stack<>();
		stack.addAll(this.rootItems);
		// An identity-based set, so a directory is expanded on its first pop and visited on its
		// second; distinct but equal objects count separately.
		Set<MobileLocationItem> expanded = Collections.newSetFromMap(new IdentityHashMap<MobileLocationItem, Boolean>());

		// Subscribed before any folder is loaded so no ParentItemsEvent is missed; the finally
		// block unsubscribes even on a timeout.
		MobileLocationEventBus.getBus().subscribe(this);
		try {

		while (stack.size() > 0) {
			MobileLocationItem item = stack.pop();

			if (item.isDirectory() && expanded.add(item)) {
				currentParent = item;
				// Pushed back beneath its children, so it is popped again, and visited, only after
				// all of them.
				stack.push(item);

				mobileLocation.loadFolder(item, new ArrayList<>());

				boolean success = false;
				try {
					success = getSemaphore().tryAcquire(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					Logger.getMobileLocation().errorWithThrowable("bottom-up-mobile-snapshot-iterable walk-through-root-items", e);
				}
				// A timeout after TIMEOUT_MILLIS and an interrupt both leave success false and
				// abort the whole snapshot.
				if (!success) {
					throw new Exception("Could not create snapshot.");
				}

				if (getChildren() != null) {
					for (MobileLocationItem child : getChildren()) {
						stack.push(child);
					}
				}

				// A fresh semaphore and cleared children make the counts for the next folder start
				// from zero.
				semaphore = new Semaphore(-1);
				children = null;
			} else {
				mobileItemVisitor.visit(item);
			}
		}
		} finally {
			MobileLocationEventBus.getBus().unsubscribe(this);
		}
	}

	@Handler(filters = {@Filter(ParentItemsEventFilter.class)})
	public void onParentItems(final ParentItemsEvent parentItemsEvent) {
		// Events for any other parent are ignored and release nothing.
		if (getCurrentParent().getId().equals(parentItemsEvent.getParentId())) {
			if (getChildren() != null) {
				getChildren().addAll(parentItemsEvent.getItems());
			} else {
				children = parentItemsEvent.getItems();
			}

			getSemaphore().release();
		}
	}
}
