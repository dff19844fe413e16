/*
 * Orders items by one of three dates, chosen from the SortOrder, in the direction set by the sign.
 * Items with no date always come last.
 */
package com.zenrodor.java.persist.sort;

import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.e.options.SortOrder;

import java.util.Date;

public class DateComparator extends ItemComparator {

    private DateKind dateField;

    public DateComparator(SortOrder order, boolean asc) {
        super(asc);

        // The NEW and OLD variants pick the same date; direction comes only from asc. Any other
        // order falls back to the modification date.
        switch (order) {
            case CREATED_NEW:
            case CREATED_OLD:
                dateField = DateKind.CREATED;
                break;
            case ACCESSED_NEW:
            case ACCESSED_OLD:
                dateField = DateKind.ACCESSED;
                break;
            case MODIFIED_NEW:
            case MODIFIED_OLD:
            default:
                dateField = DateKind.MODIFIED;
        }
    }

    @Override
    public int compareBy(MobileLocationItem o1, MobileLocationItem o2) {
        Date date1 = dateOf(o1);
        Date date2 = dateOf(o2);
        // The null checks ignore the sign, so an undated item follows a dated one in both
        // directions: null against a date returns 1.
        if (date1 == null && date2 == null) {
            return 0;
        } else if (date1 == null) {
            return 1;
        } else if (date2 == null) {
            return -1;
        } else {
            return getSign() * date1.compareTo(date2);
        }
    }

    private Date dateOf(MobileLocationItem item) {
        switch (dateField) {
            case MODIFIED:
                return item.getLastModified();
            case CREATED:
                return item.getCreated();
            case ACCESSED:
                return item.getLastAccessed();
            // Never reached with the three DateKind constants, since all are handled above.
            default:
                return item.getCreated();
        }
    }
}
