/*
 * Holds a key, display name, rank and localization text id, and sorts and prints by the localized
 * form of that text.
 */
package com.zenrodor.java.ui.settings;

import com.zenrodor.java.core.Localization;

public class SortableEntry implements Comparable {
    private String key;
    private String displayName;
    private int rank;
    private String text;

    public SortableEntry(String key, String displayName, int rank, String text) {
        this.key = key;
        this.displayName = displayName;
        this.rank = rank;
        this.text = text;
    }

    public String getKey() {
        return this.key;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public int getRank() {
        return this.rank;
    }

    public String getText() {
        return this.text;
    }

    public int compareByText(SortableEntry entry) {
        // Uses plain String.compareTo on the localized strings, so ordering is case-sensitive and
        // ignores rank; "Zeta" comes before "alpha".
        return Localization.getString(this.text).compareTo(Localization.getString(entry.getText()));
    }

    @Override
    public String toString() {
        return Localization.getString(this.text);
    }

    @Override
    public int compareTo(Object o) {
        // Any argument that is not a SortableEntry throws ClassCastException.
        return this.compareByText((SortableEntry) o);
    }
}
