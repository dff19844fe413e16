/*
 * Base comparator for items: directories always come before files, and two items of the same kind
 * are ordered by the subclass's compareBy.
 */
package com.zenrodor.java.persist.sort;

import com.zenrodor.java.mobile.MobileLocationItem;

import java.util.Comparator;

public abstract class ItemComparator implements Comparator<MobileLocationItem> {

    private int sign;

    /**
     * asc true gives sign -1 and false gives 1; subclasses multiply their result by it to flip the
     * order.
     */
    ItemComparator(boolean asc) {
        sign = asc ? -1 : 1;
    }

    public int getSign() {
        return sign;
    }

    public int compareItems(MobileLocationItem o1, MobileLocationItem o2) {
        // The folder-first rule ignores the sign, so folders lead in both directions.
        if (o1.isDirectory() && !o2.isDirectory()) {
            return -1;
        }
        if (o2.isDirectory() && !o1.isDirectory()) {
            return 1;
        }
        return compareBy(o1, o2);
    }

    public abstract int compareBy(MobileLocationItem o1, MobileLocationItem o2);

    @Override
    public int compare(MobileLocationItem o1, MobileLocationItem o2) {
        return compareItems(o1, o2);
    }
}
