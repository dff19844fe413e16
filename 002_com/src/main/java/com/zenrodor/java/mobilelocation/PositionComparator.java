/*
 * Orders mobile locations by ascending order index, and equal indexes compare as equal;
 * MobileLocationCache.getAll sorts with it, and compare casts both raw arguments to
 * MobileLocation.
 */
package com.zenrodor.java.mobilelocation;

import java.util.Comparator;

class PositionComparator implements Comparator {

    final MobileLocationCache cache;

    PositionComparator(MobileLocationCache aCache) {
        this.cache = aCache;
    }

    public int compareByPosition(MobileLocation aLeft, MobileLocation aRight) {
        if (aLeft.getOrderIndex() < aRight.getOrderIndex()) return -1;
        else if (aLeft.getOrderIndex() == aRight.getOrderIndex()) return 0;
        else return 1;
    }

    @Override
    public int compare(Object aParamLeft, Object aParamRight) {
        return compareByPosition((MobileLocation) aParamLeft, (MobileLocation) aParamRight);
    }
}
