/*
 * Orders files by size in the direction set by the sign; two directories are ordered by name
 * ascending, whatever the sign.
 */
package com.zenrodor.java.persist.sort;

import com.zenrodor.java.mobile.MobileLocationItem;

import java.util.Locale;

public class SizeComparator extends ItemComparator {

    public SizeComparator(boolean asc) {
        super(asc);
    }

    @Override
    public int compareBy(MobileLocationItem o1, MobileLocationItem o2) {
        if (o1.isDirectory() && o2.isDirectory()) {
            return o1.getDisplayName().toLowerCase(Locale.US).compareTo(o2.getDisplayName().toLowerCase(Locale.US));
        }
        // A directory and a file never get here. signum shrinks the long difference to -1, 0 or 1
        // before the int cast, so 5,000,000,000 minus 1 still gives 1.
        return getSign() * (int) Math.signum(o1.getFileSize() - o2.getFileSize());
    }
}
