/*
 * Groups items by the localized type label of their display name and then orders by name, ignoring
 * case. The sign is never applied, so asc has no effect.
 */
package com.zenrodor.java.persist.sort;

import com.zenrodor.java.core.Localization;
import com.zenrodor.java.core.MimeTypes;
import com.zenrodor.java.mobile.MobileLocationItem;

import java.util.Locale;

public class LocalizedNameComparator extends ItemComparator {

    // this comparator will always sort asc
    public LocalizedNameComparator() {
        super(false);
    }

    @Override
    public int compareBy(MobileLocationItem o1, MobileLocationItem o2) {

        String type1 = Localization.getString(MimeTypes.getLabel(o1.getDisplayName())).toUpperCase(Locale.US);
        String type2 = Localization.getString(MimeTypes.getLabel(o2.getDisplayName())).toUpperCase(Locale.US);

        // The labels decide when they differ and at least one item is a file, so "a.txt" and
        // "b.jpg" are ordered by label. Two directories, or the same label, fall back to lowercase
        // names.
        if (!type1.equals(type2) && (!o1.isDirectory() || !o2.isDirectory())) {
            return type1.toUpperCase(Locale.US).compareTo(type2.toUpperCase(Locale.US));
        } else {
            return o1.getDisplayName().toLowerCase(Locale.US).compareTo(o2.getDisplayName().toLowerCase(Locale.US));
        }
    }
}
