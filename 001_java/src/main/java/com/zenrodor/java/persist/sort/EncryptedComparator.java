/*
 * Orders items by encryption and by the Unknown permission flag, and falls back to a
 * case-insensitive name order when both items fall in the same group.
 */
package com.zenrodor.java.persist.sort;

import com.zenrodor.java.storage.model.AttributeFlags;
import com.zenrodor.java.storage.model.Permission;
import com.zenrodor.java.mobile.MobileLocationItem;

import java.util.Locale;

public class EncryptedComparator extends ItemComparator {

    public EncryptedComparator(boolean asc) {
        super(asc);
    }

    @Override
    public int compareBy(MobileLocationItem o1, MobileLocationItem o2) {
        // Name order is used when both are encrypted or both share the same Unknown status; the
        // branches below run only when exactly one item has the Unknown flag.
        if (o1.isEncrypted() && o2.isEncrypted() || (isUnknownType(o1) && isUnknownType(o2))
                || (!isUnknownType(o1) && !isUnknownType(o2))) {
            return getSign() * o1.getDisplayName().toLowerCase(Locale.US).compareTo(o2.getDisplayName().toLowerCase(Locale.US));
        }
        // An encrypted item then takes the -sign place, before the other item when sign is 1;
        // without encryption the Unknown item takes it.
        if (o1.isEncrypted()) {
            return -getSign();
        }
        if (o2.isEncrypted()) {
            return getSign();
        }
        if (isUnknownType(o1)) {
            return -getSign();
        }
        return getSign();
    }

    private boolean isUnknownType(MobileLocationItem item) {
        // Reads the item's attribute flags and checks for Permission.Unknown.
        return AttributeFlags.parse(item.getAttributes()).contains(Permission.Unknown);
    }
}
