package com.zenrodor.java.ui.filter;

import com.zenrodor.java.mobilelocation.MobileLocationItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A filter chain that holds the currently active filters.
 */
public class FilterChain extends HashMap<Class, ItemFilter> {

    /**
     * Creates a new filter chain and adds all necessary filters to the chain.
     */
    public FilterChain() {
        put(SearchFilter.class, new SearchFilter());
        put(FileTypeFilter.class, new FileTypeFilter());
    }


    /**
     * Checks whether the given item is accepted by all filters.
     *
     * @param item the item
     *
     * @return true if the item is accepted by all filters, false otherwise
     */
    public boolean acceptsAll(final MobileLocationItem item) {
        boolean result = true;

        for (final ItemFilter filter : values()) {
            result &= filter.accepts(item);
        }

        return result;
    }

    /**
     * Filters the given list of items.
     *
     * @param items the unfiltered items
     *
     * @return the filtered items
     */
    public List<MobileLocationItem> filterAll(final List<MobileLocationItem> items) {
        List<MobileLocationItem> result = new ArrayList<>();
        result.addAll(items);

        for (final ItemFilter filter : values()) {
            result = filter.filter(result);
        }

        return result;
    }
}
