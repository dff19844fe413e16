/*
 * Wraps one MobileLocationItem as a browser list entry, reading id, name, size, dates and
 * encryption straight from it while keeping its own offline, selected, cut and enabled flags. Each
 * flag setter acts only when the value really changes, may set a pending animation state, and then
 * reports the matching ItemProperty to every attached ItemHandler in attach order. A view reads
 * getAnimationState and calls resetAnimationState once it has played the animation. Equality,
 * hashing and the sort key all come from the wrapped item.
 */
package com.zenrodor.java.ui.browser.item;

import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.ui.collection.observable.ObservableItem;
import com.zenrodor.java.ui.collection.observable.ItemHandler;
import com.zenrodor.java.ui.grouping.SortableItem;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BrowserItem implements ObservableItem, SortableItem, ItemMarker {

	@JsonProperty("offlineAvailable")
	private boolean offlineAvailable;

	@JsonProperty("selected")
	private boolean selected;

	@JsonProperty("cut")
	private boolean cut;

	@JsonProperty("enabled")
	private boolean enabled;

	@JsonProperty("parentItem")
	private boolean parentItem;

	@JsonProperty("mobileLocationItem")
	private MobileLocationItem mobileLocationItem;

	@JsonIgnore
	private ItemAnimationState animationState = ItemAnimationState.FINISHED;

	@JsonIgnore
	List<ItemHandler> propertyChangedListeners;

	/**
	 * Private, so instances come only from the static factories; every item starts enabled with an
	 * empty listener list.
	 */
	private BrowserItem() {
		enabled = true;
		propertyChangedListeners = new ArrayList<ItemHandler>();
	}

	public static BrowserItem createAvailableOffline(MobileLocationItem mobileLocationItem) {
		BrowserItem item = fromMobileLocationItem(mobileLocationItem);
		item.setOfflineAvailable(true);

		return item;
	}

	/**
	 * Items whose source has running tasks or is a placeholder start disabled; setEnabled notifies
	 * no one here because no listener can be attached yet.
	 */
	public static BrowserItem fromMobileLocationItem(MobileLocationItem mobileLocationItem) {
		BrowserItem item = new BrowserItem();
		item.mobileLocationItem = mobileLocationItem;
		item.setEnabled(!mobileLocationItem.hasRunningTasks() && !mobileLocationItem.isPlaceholder());

		return item;
	}

	@Override
	public void attach(ItemHandler handler) {
		// Duplicates are ignored, so a handler attached twice is still notified once per change
		// and a single detach removes it.
		if (!propertyChangedListeners.contains(handler)) {
			propertyChangedListeners.add(handler);
		}
	}

	@Override
	public void detach(ItemHandler handler) {
		propertyChangedListeners.remove(handler);
	}

	public MobileLocationItem getMobileLocationItem() {
		return mobileLocationItem;
	}

	public void setMobileLocationItem(MobileLocationItem mobileLocationItem) {
		// Assumes a wrapped item is already set; the reference is replaced either way, but
		// listeners hear ITEM only when the new item is not equal to the old one.
		boolean changed = !this.mobileLocationItem.equals(mobileLocationItem);
		this.mobileLocationItem = mobileLocationItem;
		if (changed) {
			notifyListeners(ItemProperty.ITEM);
		}
	}

	public String getId() {
		return mobileLocationItem.getId();
	}

	@Override
	public String getName() {
		return mobileLocationItem.getDisplayName();
	}

	public boolean isDirectory() {
		return mobileLocationItem.isDirectory();
	}

	public long getSize() {
		return mobileLocationItem.getDisplayFileSize();
	}

	public Date getLastModified() {
		return mobileLocationItem.getLastModified();
	}

	public Date getLastAccessed() {
		return mobileLocationItem.getLastAccessed();
	}

	public Date getCreated() {
		return mobileLocationItem.getCreated();
	}

	public boolean isEncrypted() {
		return mobileLocationItem.isEncrypted();
	}

	public boolean isUnknown() {
		return false;
	}

	public boolean isOfflineAvailable() {
		return offlineAvailable;
	}

	public void setOfflineAvailable(boolean offlineAvailable) {
		if (this.offlineAvailable != offlineAvailable) {
			this.offlineAvailable = offlineAvailable;

			notifyListeners(ItemProperty.OFFLINE_AVAILABLE);
		}
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		// Parent items can never be selected; the request is dropped without notifying anyone.
		if (!this.isParentItem()) {
			if (this.selected != selected) {
				// The animation state is set before listeners run, so a handler already sees
				// PENDING_SELECT.
				this.animationState = ItemAnimationState.PENDING_SELECT;

				this.selected = selected;
				notifyListeners(ItemProperty.SELECTED);
			}
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.animationState = ItemAnimationState.PENDING_ENABLE;

			this.enabled = enabled;
			notifyListeners(ItemProperty.ENABLED);
		}
	}

	public boolean isCut() {
		return cut;
	}

	public void setCut(boolean cut) {
		// Parent items can never be marked as cut either.
		if (!this.isParentItem()) {
			if (this.cut != cut) {
				this.cut = cut;
				notifyListeners(ItemProperty.CUT);
			}
		}
	}

	public boolean isParentItem() {
		return parentItem;
	}

	public void notifyListener(ItemHandler listener, ItemProperty property) {
		if (listener != null) {
			listener.handle(this, property);
		}
	}

	public void notifyListeners(ItemProperty property) {
		List<ItemHandler> listeners = this.propertyChangedListeners;
		// Iterates the live list, so a handler must not attach or detach during notification or
		// the ArrayList iterator throws ConcurrentModificationException.
		for (ItemHandler listener : listeners) {
			notifyListener(listener, property);
		}
	}

	public ItemAnimationState getAnimationState() {
		return animationState;
	}

	public void resetAnimationState() {
		this.animationState = ItemAnimationState.FINISHED;
	}

	@Override
	public boolean equals(Object object) {
		if (object == null || (object instanceof BrowserItem) == false) {
			return false;
		}

		// Two wrappers are equal when their wrapped items are equal, whatever their UI flags.
		if (mobileLocationItem.equals(((BrowserItem) object).getMobileLocationItem())) {
			return true;
		}

		return false;
	}

	@Override
	public int hashCode() {
		return getId().hashCode();
	}

	public boolean hasChildren() {
		// True only while the wrapped item reports at least one running task.
		if (this.mobileLocationItem.getRunningTasks().isEmpty() == false) {
			return true;
		}

		return false;
	}

	@Override
	public Object getPayload() {
		return this;
	}

	@Override
	public Comparable getKey() {
		// Sorting uses the wrapped item's id, the same value hashCode is built from.
		return getId();
	}

	@Override
	public void notifyItem(Object property) {
		// The argument must be an ItemProperty or the cast throws ClassCastException.
		notifyListeners((ItemProperty) property);
	}

	@Override
	public void attachWith(ItemHandler handler, Object o) {
		// Sends the property to this one handler only, without adding it to the listener list.
		notifyListener(handler, (ItemProperty) o);
	}
}
