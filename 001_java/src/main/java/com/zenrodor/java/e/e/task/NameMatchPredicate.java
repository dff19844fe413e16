/*
 * Matches cached items whose display name equals the name part of a given local file;
 * OverwriteTask uses it to find a sibling with the same name.
 */
package com.zenrodor.java.e.e.task;

import com.annimon.stream.function.Predicate;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.mobile.MobileLocationItem;

final class NameMatchPredicate implements Predicate {
    private final LocalFile expectedName;

    private NameMatchPredicate(final LocalFile expectedName) {
        this.expectedName = expectedName;
    }

    @Override
    public final boolean test(final Object element) {
        // Raw Predicate, so elements must be MobileLocationItem or the cast fails; the match is an
        // exact equals on the names.
        return ((MobileLocationItem) element).getDisplayName().equals(this.expectedName.getName());
    }

    public static Predicate forName(final LocalFile expectedName) {
        return new NameMatchPredicate(expectedName);
    }
}
