package com.zenrodor.java.mobilelocation;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.mobilelocation.MobileLocation;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.mobilelocation.MobileItemVisitor;
import com.zenrodor.java.mobilelocation.data.config.TaskConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for {@link MobileLocation} bulk snapshot iterables.
 *
 * A bulk snapshot collects all items while being constructed, before they are iterated.
 */
public abstract class AbstractBulkSnapshotIterable extends SnapshotIterableBase<MobileLocationItem> implements TaskConfig {

	protected static final long TIMEOUT_MILLIS = 30000;

	final List<MobileLocationItem> items = new ArrayList<>();

	protected final List<MobileLocationItem> rootItems;

	protected AbstractBulkSnapshotIterable(final MobileLocation mobileLocation, final List<MobileLocationItem> rootItems, final CancellationToken cancellationToken) throws Exception {
		super(mobileLocation);
		this.rootItems = rootItems;

		MobileItemVisitor mobileItemVisitor = new MobileItemVisitor() {
			@Override
			public void visit(MobileLocationItem item) {
				try {
					if (cancellationToken != null) {
						cancellationToken.throwIfCancelled();
					}
					AbstractBulkSnapshotIterable.this.items.add(item);
				} catch (CancelledException e) {
					Logger.getMobileLocation().info("abstract-bulk-snapshot-iterable handle-walk-through-root-items | cancelled");
				}
			}
		};

		this.walkThroughRootItems(mobileItemVisitor, cancellationToken);
	}

	protected AbstractBulkSnapshotIterable(final MobileLocation mobileLocation, final List<MobileLocationItem> rootItems) throws Exception {
		this(mobileLocation, rootItems, null);
	}

	/**
	 * Returns the {@link MobileLocationItem} objects, which were collected while walking through the root items.
	 *
	 * @return the {@link MobileLocationItem} objects, which were collected while walking through the root items.
	 */
	public List<MobileLocationItem> getItems() {
		return this.items;
	}

	/**
	 * Returns the root items, which are set in the constructor.
	 *
	 * @return the root items, which are set in the constructor.
	 */
	public List<MobileLocationItem> getRootItems() {
		return this.rootItems;
	}

	/**
	 * Walks through the {@link MobileItemVisitor} over all items, which can be found under the set root items.
	 *
	 * @param mobileItemVisitor the {@link MobileItemVisitor} to use.
	 * @param cancellationToken the {@link CancellationToken} to use to check for cancellations.
	 * @throws Exception accessing the {@link MobileLocationItem} objects can result in errors.
	 */
	public abstract void walkThroughRootItems(MobileItemVisitor mobileItemVisitor, CancellationToken cancellationToken) throws Exception;
}
