/*
 * Joins key holder ids into the one string that User.getKeyByIds looks a group up by.
 */
package com.zenrodor.java.core.user;

import java.util.List;

public final class IdListUtil {

    /** Separator between two ids. */
    public static final String SEPARATOR = ",";

    private IdListUtil() {
    }

    public static String join(List<String> ids) {
        return String.join(SEPARATOR, ids);
    }
}
