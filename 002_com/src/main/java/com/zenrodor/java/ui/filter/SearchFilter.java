package com.zenrodor.java.ui.filter;

import com.zenrodor.java.mobilelocation.MobileLocationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters all items by the user submitted query.
 */
public class SearchFilter extends ItemFilter {

    private String query = "";

    /**
     * @return the current query
     */
    public CharSequence getQuery() {
        return query;
    }

    /**
     * Sets the new query for this filter. The query is stored in lowercase form.
     *
     * @param newQuery the query. An empty query deactivates this filter.
     */
    public void setQuery(final CharSequence newQuery) {
        this.query = newQuery.toString().toLowerCase();
    }

    @Override
    public boolean accepts(final MobileLocationItem item) {
        // A search string with length > 0 means that there's a user submitted search query.
        // The item name is converted to lowercase to match the query.
        if (query.length() > 0) {
            final String itemName = item.getDisplayName().toLowerCase();
            return itemName.contains(query);
        }

        // If there's no active search query,the item is accepted by default.
        return true;
    }

    @Override
    public List<MobileLocationItem> filter(final List<MobileLocationItem> items) {
        final List<MobileLocationItem> result = new ArrayList<>();

        for (final MobileLocationItem item : items) {
            if (accepts(item)) {
                result.add(item);
            }
        }

        return result;
    }
}
