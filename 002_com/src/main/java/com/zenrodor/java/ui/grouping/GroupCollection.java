package com.zenrodor.java.ui.grouping;

import com.zenrodor.java.ui.collection.observable.ObservableList;

import java.util.Iterator;

/**
 * Class that is a collection of groups.
 *
 * @param <E>
 *            the groups
 * @see ItemGroup
 * @see GroupKey
 */
public class GroupCollection<E extends ItemGroup> extends ObservableList<E> {


	private final Object lock;

	public GroupCollection(String id){
		super(id);
		lock = new Object();
	}

	/**
	 * @return true if the whole list is active, false if it isn't
	 * @see ObservableList#isActivated()
	 */
	public boolean isListActive() {
		return this.isActivated();
	}

	/**
	 * Method to set the active state of this collection
	 *
	 * @param active
	 *            false to deactivate the list
	 * @see ObservableList#activate()
	 * @see ObservableList#deactivate()
	 */
	public void setActive(boolean active) {
		if (active) {
			this.activate();
		} else {
			this.deactivate();
		}
	}

	/**
	 * Method to clear every group and then all elements of the collection
	 */
	public void clear() {
		synchronized (lock) {
			for (ItemGroup g : this) {
				g.clear();
			}
			super.clear(isActivated() ? 1 : 0);
		}
	}

	/**
	 * Method to check if a specific Object is in the group.
	 * To check if a group is present it is only necessary to compare the GroupKeys
	 * @param o Object to be checked
	 * @return true if the object is contained in this collection
	 */
	@SuppressWarnings("unchecked")
	public boolean contains(Object o) {
			synchronized (lock) {
				if (o != null) {
					// if the item was a group
					if (o instanceof ItemGroup) {
						for (ItemGroup g : this) {
							if (((ItemGroup<?>) o).getGroup().equals(g.getGroup()))
								return true;
						}
						// if it was a GroupKey
					} else if (o instanceof GroupKey) {
						for (ItemGroup g : this) {
							if (g.getGroup().equals(o))
								return true;
						}
						// if it was an element
					} else if (o instanceof SortableItem) {
						for (ItemGroup g : this) {
							if (g.contains((SortableItem) o))
								return true;
						}
					}
				}
				return false;
			}
	}

	/**
	 * Method to remove a {@link SortableItem} from the group collection or to remove
	 *  a whole group. To remove a group it is only necessary to compare the GroupKeys
	 * @param o Object to be checked
	 * @return true if the object is removed from the GroupCollection
	 */
	@SuppressWarnings("unchecked")
	public boolean remove(Object o) {
		synchronized (lock) {
			if (o != null) {
				// if the item was a SortableItem
				if (o instanceof SortableItem) {
					for (int i = 0; i < size(); i++) {
						if (get(i).remove((SortableItem) o)) {
							for (int j = i + 1; j < size(); j++) {
								get(j).setSortOrder(get(j).getSortOrder() - 1);
							}
							if (get(i).size() == 0) {
								this.remove(get(i));
							}
							return true;
						}
					}
					// if it was an item group
				} else if (o instanceof ItemGroup) {
					ItemGroup r = (ItemGroup) o;
					int index = this.indexOf(r);
					int groupSize = r.size();
					int offset = r.getSortOrder() + (this.isListActive() ? -1 : 0) - index;
					if (super.remove(r, offset)) {
							for (int i = index; i < size(); i++) {
								ItemGroup g = get(i);
								g.setSortOrder(g.getSortOrder() - groupSize);
								if(this.isListActive()){
									g.setSortOrder(g.getSortOrder()-1);
								}
							}
							((ItemGroup) o).clear();
							return true;
						}
				}
			}
			return false;
		}
	}

	/**
	 * @return a String that represents the GroupCollection
	 */
	@Override
	public String toString() {
		String s = "[ ";
		for (int i = 0; i < this.size() - 1; i++) {
			s += get(i).toString() + " , ";
		}
		s += (this.size() > 0 ? get(this.size()-1) : "") + " ]";
		return s;
	}
}
