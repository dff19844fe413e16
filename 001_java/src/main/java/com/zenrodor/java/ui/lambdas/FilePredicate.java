/*
 * Shared stateless predicate that passes only browser items that are not directories, dropping
 * headers and folders; selectFiles uses it to pick the rows it deselects.
 */
package com.zenrodor.java.ui.lambdas;

import com.annimon.stream.function.Predicate;

final class FilePredicate implements Predicate {
    private static final FilePredicate INSTANCE = new FilePredicate();

    private FilePredicate() { }

    @Override
    public final boolean test(Object o) {
        if(o instanceof BrowserItem) {
            if(!((BrowserItem) o).isDirectory()) {
                return true;
            }
        }

        return false;
    }

    public static Predicate lambdaFactory$() {
        return INSTANCE;
    }
}
