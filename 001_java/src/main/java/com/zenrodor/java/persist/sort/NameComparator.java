/*
 * Orders items by display name, ignoring case, in the direction set by the sign.
 */
package com.zenrodor.java.persist.sort;

import com.zenrodor.java.mobile.MobileLocationItem;

import java.util.Locale;

public class NameComparator extends ItemComparator {

    public NameComparator(boolean asc) {
        super(asc);
    }

    @Override
    public int compareBy(MobileLocationItem o1, MobileLocationItem o2) {
        // Lowercasing with Locale.US makes the result independent of the device's language.
        return getSign() * o1.getDisplayName().toLowerCase(Locale.US).compareTo(o2.getDisplayName().toLowerCase(Locale.US));
    }
}
