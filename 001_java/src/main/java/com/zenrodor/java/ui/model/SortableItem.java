/*
 * Keyed item that also exposes a comparable sort key and a name.
 */
package com.zenrodor.java.ui.model;

import com.zenrodor.java.ui.observable.Keyed;

public interface SortableItem extends Keyed {
    public Comparable getSortKey();

    public String getName();
}
