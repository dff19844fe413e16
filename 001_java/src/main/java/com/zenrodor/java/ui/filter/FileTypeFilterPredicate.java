/*
 * Adapts a FileTypeFilter to the stream library's raw Predicate. Each element is cast to
 * MobileLocationItem and handed to matches, which reads the filter's current type on every test.
 */
package com.zenrodor.java.ui.filter;

import com.annimon.stream.function.Predicate;
import com.zenrodor.java.mobile.MobileLocationItem;

final class FileTypeFilterPredicate implements Predicate {

    private final FileTypeFilter filter;

    private FileTypeFilterPredicate(FileTypeFilter filter) {
        this.filter = filter;
    }

    @Override
    public final boolean test(Object p) {
        return this.filter.matches((MobileLocationItem) p);
    }

    public static Predicate of(FileTypeFilter filter) {
        return new FileTypeFilterPredicate(filter);
    }
}
