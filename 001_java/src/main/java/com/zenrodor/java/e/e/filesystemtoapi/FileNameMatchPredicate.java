/*
 * Matches a MobileLocationItem whose display name equals the name of the local file captured at
 * creation. FilesystemToApiTask uses it to find a file that already exists in the target folder
 * after a failed cache insert.
 */
package com.zenrodor.java.e.e.filesystemtoapi;

import com.annimon.stream.function.Predicate;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.mobile.MobileLocationItem;

final class FileNameMatchPredicate implements Predicate {

    private final LocalFile capturedTemporaryFile;

    private FileNameMatchPredicate(LocalFile temporaryFile) {
        this.capturedTemporaryFile = temporaryFile;
    }

    @Override
    public final boolean test(Object next) {
        return ((MobileLocationItem)next).getDisplayName().equals(capturedTemporaryFile.getName());
    }

    public static Predicate forFile(LocalFile temporaryFile) {
        return new FileNameMatchPredicate(temporaryFile);
    }
}
