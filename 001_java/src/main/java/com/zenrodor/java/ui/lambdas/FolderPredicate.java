/*
 * Shared stateless predicate that passes only browser items that are directories, dropping headers
 * and files; selectFolders uses it before DeselectFolderConsumer.
 */
package com.zenrodor.java.ui.lambdas;

import com.annimon.stream.function.Predicate;

final class FolderPredicate implements Predicate {
    private static final FolderPredicate INSTANCE = new FolderPredicate();

    private FolderPredicate() { }

    @Override
    public final boolean test(Object o) {
        if(o instanceof BrowserItem) {
            if(((BrowserItem) o).isDirectory()) {
                return true;
            }
        }

        return false;
    }

    public static Predicate lambdaFactory$() {
        return INSTANCE;
    }
}
