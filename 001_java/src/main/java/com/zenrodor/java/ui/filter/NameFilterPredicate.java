/*
 * Adapts a NameFilter to the stream library's untyped Predicate. Each element is cast to
 * MobileLocationItem and passed to the filter's matches.
 */
package com.zenrodor.java.ui.filter;

import com.annimon.stream.function.Predicate;
import com.zenrodor.java.mobile.MobileLocationItem;

final class NameFilterPredicate implements Predicate {

    private final NameFilter filter;

    private NameFilterPredicate(NameFilter filter) {
        this.filter = filter;
    }

    @Override
    public final boolean test(Object p) {
        return this.filter.matches((MobileLocationItem) p);
    }

    public static Predicate of(NameFilter filter) {
        return new NameFilterPredicate(filter);
    }
}
