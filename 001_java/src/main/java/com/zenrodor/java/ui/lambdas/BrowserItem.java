/*
 * Wraps a MobileLocationItem for listing, delegating name, size, dates and flags to it while
 * keeping UI-only state: the selected, cut and enabled flags plus an animation state. Changing a
 * flag or swapping the wrapped item calls onItemChanged on every registered Listener with an
 * ItemChange naming the property. Jackson serializes the three flags and the wrapped item but
 * skips the listeners and the animation state. Equality and sort key both come from the wrapped
 * item.
 */
package com.zenrodor.java.ui.lambdas;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.storage.model.AttributeFlags;
import com.zenrodor.java.storage.model.Permission;
import com.zenrodor.java.ui.observable.Listener;
import com.zenrodor.java.ui.observable.ObservableItem;
import com.zenrodor.java.ui.model.SortableItem;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * listable representation of a mobile-location item
 */
public class BrowserItem implements ObservableItem, SortableItem, ListItem {

	@JsonProperty("selected")
	private boolean selected;

	@JsonProperty("cut")
	private boolean cut;

	@JsonProperty("enabled")
	private boolean enabled;

	@JsonProperty("mobileLocationItem")
	private MobileLocationItem mobileLocationItem;

	/**
	 * Starts at FINISHED; setSelected and setEnabled move it to a pending state on a real change,
	 * and only resetAnimationState returns it to FINISHED.
	 */
	@JsonIgnore
	private AnimationState animationState = AnimationState.FINISHED;

	/**
	 * Created in the private constructor, so items built by of() and by Jackson both start with an
	 * empty list.
	 */
	@JsonIgnore
	List<Listener> propertyChangedListeners;

	/**
	 * constructor for jackson
	 */
	private BrowserItem() {
		// New items start enabled, while selected and cut keep the boolean default of false.
		enabled = true;
		propertyChangedListeners = new ArrayList<Listener>();
	}

	/**
	 * create a new browser item with given mobile-location item
	 * @param mobileLocationItem the mobile location item to wrap
	 * @return the created browser item
	 */
	public static BrowserItem of(MobileLocationItem mobileLocationItem) {
		BrowserItem browserItem = new BrowserItem();
		browserItem.mobileLocationItem = mobileLocationItem;
		return browserItem;
	}

	/**
	 * add a listener to observe property-changes of this item
	 * @param listener the listener to add
	 */
	@Override
	public void addListener(Listener listener) {
		// Duplicates are ignored, so a listener registered twice is still notified only once per
		// change.
		if (!propertyChangedListeners.contains(listener)) {
			propertyChangedListeners.add(listener);
		}
	}

	/**
	 * remove a property-change listener from this item
	 * @param listener the listener to remove
	 */
	@Override
	public void removeListener(Listener listener) {
		propertyChangedListeners.remove(listener);
	}

	/**
	 * get the mobile location item of this item
	 * @return the mobile location item
	 */
	public MobileLocationItem getMobileLocationItem() {
		return mobileLocationItem;
	}

	/**
	 * set a mobile location item for this item
	 * @param mobileLocationItem the mobile location item to set
	 */
	public void setMobileLocationItem(MobileLocationItem mobileLocationItem) {
		// Listeners are notified only when the new item is not equal to the current one, and
		// after the field is assigned, so a listener that reads getMobileLocationItem during the
		// callback sees the new item.
		boolean changed = !this.mobileLocationItem.equals(mobileLocationItem);
		this.mobileLocationItem = mobileLocationItem;
		if (changed) {
			notifyListeners(ItemChange.ITEM);
		}
	}

	/**
	 * get the id of this item
	 * @return the id of this item
	 */
	public String getId() {
		return mobileLocationItem.getId();
	}

	/**
	 * get the name of this item
	 * @return the name of this item
	 */
	@Override
	public String getName() {
		return mobileLocationItem.getDisplayName();
	}

	/**
	 * check if this item is a folder
	 * @return true if this item is a folder; false otherwise
	 */
	public boolean isDirectory() {
		return mobileLocationItem.isDirectory();
	}

	/**
	 * get the size of this item
	 * @return the size of this item
	 */
	public long getSize() {
		return mobileLocationItem.getDisplayFileSize();
	}

	/**
	 * get the last modification date of this item
	 * @return the last modification date of this item
	 */
	public Date getLastModified() {
		return mobileLocationItem.getLastModified();
	}

	/**
	 * get the last accessed date of this item
	 * @return the last accessed date of this item
	 */
	public Date getLastAccessed() {
		// Returns the wrapped item's last-accessed date, which is separate from getLastModified.
		return mobileLocationItem.getLastAccessed();
	}

	/**
	 * get the creation date of this item
	 * @return the creation date of this item
	 */
	public Date getCreated() {
		return mobileLocationItem.getCreated();
	}

	/**
	 * check if this item is encrypted
	 * @return true if this item is encrypted; false otherwise
	 */
	public boolean isEncrypted() {
		return mobileLocationItem.isEncrypted();
	}

	/**
	 * check if this item has unknown permissions
	 * @return true if this item has unknown permissions; false otherwise
	 */
	public boolean isUnknown() {
		// Decodes the attribute flags into a permission set and reports true only when that set
		// contains Permission.Unknown.
		return AttributeFlags.getPermissions(mobileLocationItem.getAttributes()).contains(Permission.Unknown);
	}

	/**
	 * check if this item is shared
	 * @return true if this item is shared; false otherwise
	 */
	public boolean isShared() {
		// The result comes solely from the wrapped item's offline-available flag.
		return mobileLocationItem.isOfflineAvailable();
	}

	/**
	 * check if this item is selected
	 * @return true if this item is selected; false otherwise
	 */
	public boolean isSelected() {
		return selected;
	}

	/**
	 * select / unselect this item
	 * @param selected true to select this item; false to unselect it
	 */
	public void setSelected(boolean selected) {
		// Selection only takes effect on a real change; setting the current value leaves the
		// animation state as it is and sends no notification.
		if (this.selected != selected) {
			this.animationState = AnimationState.PENDING_SELECT;
			this.selected = selected;
			notifyListeners(ItemChange.SELECTED);
		}
	}

	/**
	 * check if this item is enabled
	 * @return true if this item is enabled; false otherwise
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * enable / disable this item
	 * @param value true to enable this item; false to disable it
	 */
	public void setEnabled(boolean value) {
		if (this.enabled != value) {
			// As in setSelected, the pending state is recorded before listeners run, so they can
			// read it from getAnimationState inside the callback.
			this.animationState = AnimationState.PENDING_ENABLE;
			this.enabled = value;
			notifyListeners(ItemChange.ENABLED);
		}
	}

	/**
	 * check if this item is cut for pasting
	 * @return true if this item is cut; false otherwise
	 */
	public boolean isCut() {
		return cut;
	}

	/**
	 * set this item to be cut
	 * @param cut true to set this item as cutted; false otherwise
	 */
	public void setCut(boolean cut) {
		// Unlike select and enable, a cut change notifies listeners but leaves the animation state
		// untouched.
		if (this.cut != cut) {
			this.cut = cut;
			notifyListeners(ItemChange.CUT);
		}
	}

	/**
	 * notify a listener that a property of this item changed
	 * @param listener the list listener to notify
	 * @param change the cause of the item change
	 */
	public void notifyListener(Listener listener, ItemChange change) {
		// A null listener is skipped silently, which lets attach pass one through without a check.
		if (listener != null) {
			listener.onItemChanged(this, change);
		}
	}

	/**
	 * notify listeners that a property changed
	 * @param change the cause of the item change
	 */
	public void notifyListeners(ItemChange change) {
		// Listeners run synchronously in registration order on the caller's thread.
		for (Listener listener : propertyChangedListeners) {
			notifyListener(listener, change);
		}
	}

	/**
	 * get animation-state
	 * @return the animation-state
	 */
	public AnimationState getAnimationState() {
		return animationState;
	}

	/**
	 * reset previous animation-state
	 */
	public void resetAnimationState() {
		animationState = AnimationState.FINISHED;
	}

	@Override
	public boolean equals(Object object) {
		// Two BrowserItems are equal when their wrapped items are equal; selection, cut, enabled
		// and animation state are ignored.
		if (object == null || !(object instanceof BrowserItem)) {
			return false;
		}

		BrowserItem item = (BrowserItem) object;
		if (mobileLocationItem.equals(item.getMobileLocationItem())) {
			return true;
		}

		return false;
	}

	@Override
	public int hashCode() {
		return mobileLocationItem.hashCode();
	}

	/**
	 * check if this item has any currently running operations
	 * @return true if this item has running operations, false otherwise
	 */
	public boolean hasRunningOperations() {

		try {

			Set runningTasks;
			// A null task set counts as no running operations, and so does an empty one; any task
			// in the set makes this true.
			if ((runningTasks = mobileLocationItem.getRunningTasks()) != null && runningTasks.size() > 0) {
				return true;
			}

			return false;

		} catch (Exception err) {

			// Any failure while reading the tasks is logged and reported as no running operations,
			// so callers never see the exception.
			Logger.getUI().error("browser-item has-running-operations", err);
			return false;
		}
	}

	@Override
	public Object getKey() {
		// The item is its own key, so keys match whenever the wrapped items are equal.
		return this;
	}

	@Override
	public Comparable getSortKey() {
		// Items sort by the wrapped item's id string, not by their display name.
		return getId();
	}

	@Override
	public void update(Object data) {
		// The data must be an ItemChange; any other type throws ClassCastException before any
		// listener runs.
		notifyListeners((ItemChange) data);
	}

	@Override
	public void attach(Listener listener, Object data) {
		// Sends the change to the given listener only and does not register it; the data must be
		// an ItemChange.
		notifyListener(listener, (ItemChange) data);
	}

	/**
	 * The wrapped item (see getMobileLocationItem), under the name the browser controllers use.
	 */
	public MobileLocationItem getDataItem() {
		return getMobileLocationItem();
	}

	/**
	 * The displayed size in bytes (see getSize), under the name the browser items use.
	 */
	public long getFileSize() {
		return getSize();
	}

	/**
	 * Has the views redraw this item: every listener gets an ITEM change, as when the wrapped item
	 * is swapped.
	 */
	public void invalidate() {
		notifyListeners(ItemChange.ITEM);
	}
}
