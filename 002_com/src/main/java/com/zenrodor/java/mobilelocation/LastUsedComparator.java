/*
 * Orders mobile locations by ascending last-used value, so that MobileLocationCache.getNewest can
 * take the maximum; compare casts both raw arguments to MobileLocation.
 */
package com.zenrodor.java.mobilelocation;

import java.util.Comparator;

class LastUsedComparator implements Comparator {

    final MobileLocationCache cache;

    LastUsedComparator(MobileLocationCache aCache) {
        this.cache = aCache;
    }

    public int compareByKey(MobileLocation aLeft, MobileLocation aRight) {
        return aLeft.getLastUsed().compareTo(aRight.getLastUsed());
    }

    @Override
    public int compare(Object aParamLeft, Object aParamRight) {
        return compareByKey((MobileLocation) aParamLeft, (MobileLocation) aParamRight);
    }
}
