package com.zenrodor.java.ui.grouping;

import com.zenrodor.java.ui.a.d.grouping.Grouper;
import com.zenrodor.java.ui.collection.observable.ObservableList;
import com.zenrodor.java.ui.collection.observable.Payload;

import java.util.Comparator;
import java.util.Iterator;

/**
 * Class that represents a group of items
 *
 * @param <E> the type of item
 * @see GroupCollection
 * @see GroupKey
 */
public abstract class ItemGroup<E extends SortableItem> implements Payload, Iterable<E>, Comparator {


	protected GroupKey group;
	protected ObservableList<E> items;
	protected int sortOrder;

	protected final Object lock = new Object();

	/**
	 * Constructor to create a new ItemGroup
	 *
	 * @param id
	 *            the unique id for the member variable items
	 * @param g
	 *            the GroupKey that separates the different ItemGroups from one
	 *            another
	 * @see ItemGroup#group
	 */
	public ItemGroup(String id, GroupKey g) {
		this.group = g;
		this.items = new ObservableList<>(id);
		sortOrder = 0;
	}

	/**
	 * Constructor to create a copy of an ItemGroup
	 *
	 * @param g
	 *            the ItemGroup to copy
	 */
	@SuppressWarnings("unchecked")
	public ItemGroup(ItemGroup<E> g) {
		this.group = g.getGroup();
		this.sortOrder = g.getSortOrder();
		items = new ObservableList<>(g.getId(), g.getItems());
	}

	/**
	 * @return the id of the underlying list
	 */
	public String getId() {
		synchronized (lock) {
			return items.getId();
		}
	}

	/**
	 * Calls {@link ObservableList#activate()}
	 *
	 * @see ObservableList#activate()
	 */
	public void activate() {
		synchronized (lock) {
			items.activate();
		}
	}

	/**
	 * Calls {@link ObservableList#deactivate()}
	 *
	 * @see ObservableList#deactivate()
	 */
	public void deactivate() {
		synchronized (lock) {
			items.deactivate();
		}
	}

	/**
	 * Calls {@link ObservableList#isActivated()}
	 *
	 * @return false when the ObservableList is deactivated, true otherwise
	 * @see ObservableList#isActivated()
	 */
	public boolean isActive() {
		synchronized (lock) {
			return items.isActivated();
		}
	}

	/**
	 * Setter Method for {@link ItemGroup#sortOrder}
	 *
	 * @param i
	 *            the sortOrder to set.
	 * @see ItemGroup#sortOrder
	 */
	public void setSortOrder(int i) {
			sortOrder = i;
	}

	/**
	 * Getter Method for {@link ItemGroup#sortOrder}
	 *
	 * @return the sortOrder of this ItemGroup.
	 * @see ItemGroup#sortOrder
	 */
	public int getSortOrder() {
		return sortOrder;
	}

	/**
	 * Use only when needed
	 *
	 * @return the underlying list of this group
	 */
	protected ObservableList<E> getItems(){
		synchronized (lock) {
			return items;
		}
	}

	/**
	 * Getter Method for {@link ItemGroup#group}
	 *
	 * @return member variable group
	 */
	@SuppressWarnings("unchecked")
	public GroupKey getGroup() {
		return group;
	}

	/**
	 * Method to insert an item to the correct position in this group
	 *
	 * @param g
	 *            the grouper used to compare the items
	 * @param e
	 *            the item to be inserted
	 * @param offset
	 *            the offset for the sortOrder
	 * @return the index of the inserted item
	 */
	public int insertSorted(Grouper g, E e, int offset) {
		synchronized (lock) {
			sortOrder = offset;
			for (int i = 0; i < items.size(); i++) {
				if (g.compareItems(e, get(i)) < 0) {
					items.insert(i,e,offset);
					return i;
				}
			}
			items.append(e, offset);
			return items.size() - 1;
		}
	}

	/**
	 * Method to compare two items
	 *
	 * @param e1
	 *            first element to be compared
	 * @param e2
	 *            second element to be compared
	 * @return a negative integer, zero, or a positive integer as this object is
	 *         less than, equal to, or greater than the specified object.
	 * @see Comparable#compareTo(Object)
	 */
	public int compareItems(E e1, E e2) {
		return e1.getKey().compareTo(e2.getKey());
	}

	/**
	 * Compares two items of this group by their keys
	 *
	 * @param a
	 *            first item to be compared
	 * @param b
	 *            second item to be compared
	 * @return a negative integer, zero, or a positive integer as the first item is
	 *         less than, equal to, or greater than the second one.
	 * @see ItemGroup#compareItems(SortableItem, SortableItem)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public int compare(Object a, Object b) {
		return compareItems((E)a, (E)b);
	}

	/**
	 * Method to check whether an item with the same key is in this group
	 *
	 * @param e
	 *            the element to look for
	 * @return true if an item with the same key was found
	 */
	public boolean contains(E e) {
		synchronized (lock) {
			if (e != null) {
				for (SortableItem i : items) {
					if (i.getKey().equals(e.getKey()))
						return true;
				}
			}
			return false;
		}
	}

	/**
	 * Getter method to get an item from this group
	 *
	 * @param i
	 *            the index
	 * @return the element located at the specified index of this group
	 */
	public E get(int i) {
		synchronized (lock) {
			return items.get(i);
		}
	}

	/**
	 * Method to clear all elements of the ItemGroup
	 */
	public void clear() {
		synchronized (lock) {
			items.clear(sortOrder);
		}
	}

	/**
	 * Method to remove an item from this group
	 *
	 * @param toRemove
	 *            the item to be removed
	 * @return true if the item was contained and removed
	 */
	public boolean remove(E toRemove) {
		synchronized (lock) {
			return items.remove(toRemove, sortOrder);
		}
	}

	/**
	 * Method to get an Iterator over all items of the group
	 *
	 * @see Iterable#iterator()
	 */
	@Override
	public Iterator<E> iterator() {
		synchronized (lock) {
			return items.iterator();
		}
	}

	/**
	 * @return the size (amount of elements) of this group
	 */
	public int size() {
		synchronized (lock) {
			return this.items.size();
		}
	}

	/**
	 * @param e1
	 *            the Item to find
	 * @return the Index of the searched Item
	 */
	public int indexOf(E e1) {
		synchronized (lock) {
			return items.indexOf(e1);
		}
	}

	/**
	 *
	 * @return a String representation of this collection (array of names)
	 */
	@Override
	public String toString() {
		String s = "[ ";
		synchronized (lock) {
			for (int i = 0; i < items.size()-1;i++) {
				s += "\""+items.get(i).getName()+"\" , ";
			}
			if (items.size() == 0)
				return s + "]";
			s += "\""+items.get(items.size()-1).getName()+"\" ]";
			return s;
		}
	}

	/**
	 * @see Payload#getPayload()
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Object getPayload() {
		return this.getGroup();
	}



}
