/*
 * Enumerates the sort choices, each with an explicit numeric code, and maps each choice to the
 * ItemComparator that implements it, with a direction flag derived from the choice.
 */
package com.zenrodor.java.e.options;

import com.zenrodor.java.persist.sort.DateComparator;
import com.zenrodor.java.persist.sort.EncryptedComparator;
import com.zenrodor.java.persist.sort.ItemComparator;
import com.zenrodor.java.persist.sort.LocalizedNameComparator;
import com.zenrodor.java.persist.sort.NameComparator;
import com.zenrodor.java.persist.sort.SizeComparator;

public enum SortOrder {

    AZ(0),
    ZA(1),
    MODIFIED_NEW(2),
    MODIFIED_OLD(3),
    CREATED_NEW(4),
    CREATED_OLD(5),
    ACCESSED_NEW(6),
    ACCESSED_OLD(7),
    SIZE_BIG(8),
    SIZE_SMALL(9),
    ENCRYPTED(10),
    UNENCRYPTED(11),
    TYPE(12);

    /**
     * The explicit codes currently equal declaration order from 0 to 12; getValue returns these
     * codes, not ordinal().
     */
    private int value;

    private SortOrder(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }

    /**
     * Tells if a given sort order should be sorted in ascending order by default
     *
     * @return
     */
    private boolean sortAscending(){
        // Names the choices whose natural reading is ascending: oldest date first, A to Z,
        // unencrypted first and smallest first.
        switch (this) {
            case CREATED_OLD: //DATE OLD FIRST
            case MODIFIED_OLD: //DATE OLD FIRST
            case ACCESSED_OLD: //DATE OLD FIRST
            case AZ: // A-Z
            case UNENCRYPTED: // UNENCRYPTED FIRST
            case SIZE_SMALL: // SMALL FIRST
                return true;
            default:
                return false;
        }
    }

    public final ItemComparator getComparator(){
        // The comparators receive the negation of sortAscending(): AZ returns true there, so
        // NameComparator gets false, while ZA returns false, so NameComparator gets true.
        boolean sortAscending = !this.sortAscending();
        switch (this) {
            case CREATED_OLD:
            case MODIFIED_OLD:
            case ACCESSED_OLD:
            case MODIFIED_NEW:
            case ACCESSED_NEW:
            case CREATED_NEW:
                return new DateComparator(this, sortAscending);
            case AZ:
            case ZA:
                return new NameComparator(sortAscending);
            case UNENCRYPTED:
            case ENCRYPTED:
                return new EncryptedComparator(sortAscending);
            case SIZE_SMALL:
            case SIZE_BIG:
                return new SizeComparator(sortAscending);
            case TYPE:
                // TYPE takes no direction flag.
                return new LocalizedNameComparator();
            // No declared constant reaches this branch, so null is not returned for the current
            // values.
            default:
                return null;
        }
    }
}
