package com.zenrodor.java.ui.filter;

import com.zenrodor.java.mobilelocation.MobileLocationItem;

import java.util.List;

/**
 * An abstract class for filtering items in lists.
 */
public abstract class ItemFilter {

    /**
     * Filters the given list and returns the filtered items.
     *
     * @param items the unfiltered items
     *
     * @return the filtered items
     */
    public abstract List<MobileLocationItem> filter(final List<MobileLocationItem> items);


    /**
     * Checks whether the given item is accepted by this filter.
     *
     * @param item the item
     *
     * @return true, if the item is accepted. False otherwise.
     */
    public abstract boolean accepts(final MobileLocationItem item);


}
