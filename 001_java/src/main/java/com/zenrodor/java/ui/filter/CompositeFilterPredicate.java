/*
 * Wraps a CompositeFilter as the stream library's raw Predicate, casting each element to
 * MobileLocationItem; other element types raise ClassCastException.
 */
package com.zenrodor.java.ui.filter;

import com.annimon.stream.function.Predicate;
import com.zenrodor.java.mobile.MobileLocationItem;

final class CompositeFilterPredicate implements Predicate {

    private final CompositeFilter filter;

    private CompositeFilterPredicate(CompositeFilter filter) {
        this.filter = filter;
    }

    @Override
    public final boolean test(Object p) {
        return this.filter.matches((MobileLocationItem) p);
    }

    public static Predicate of(CompositeFilter filter) {
        return new CompositeFilterPredicate(filter);
    }
}
