/*
 * API revisions with numeric ids, written by Jackson as the bare id via asId() and read back
 * through fromId().
 */
package com.zenrodor.java.api;

import com.annimon.stream.Stream;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.zenrodor.java.storage.StorageApiRevision;

public enum Revision implements StorageApiRevision {
    TESTING(-1),
    REVISION1(1),
    REVISION2(2),
    ;

    private int id;

    Revision(int id) {
        this.id = id;
    }

    @JsonValue
    public final int asId() {
        return id;
    }

    @JsonCreator
    public static Revision fromId(int id) {

        if (id == -1) {
            return Revision.TESTING;
        } else if (id == 1) {
            return Revision.REVISION1;
        } else if (id == 2) {
            return Revision.REVISION2;
        } else {
            // Any id other than -1, 1 or 2 ends here, so unknown ids fail to deserialize.
            throw new IllegalArgumentException();
        }
    }

    /**
     * Picks the highest id among all constants and maps it back: ids -1, 1 and 2 give a maximum of
     * 2, so REVISION2; TESTING's -1 never wins.
     */
    public static Revision getCurrentRevision() {
        return Stream.of(values())
                .map(Revision::asId)
                .max((t1, t2) -> t1.compareTo(t2))
                .map(Revision::fromId)
                .get();
    }
}
