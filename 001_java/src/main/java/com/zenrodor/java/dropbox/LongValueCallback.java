/*
 * Wraps a ProgressListener so each raw progress value, cast to Long, is passed to
 * DropboxStorageOperator.forwardProgress along with the fixed total length captured at creation.
 */
package com.zenrodor.java.dropbox;

import com.zenrodor.java.common.async.ProgressListener;

final class LongValueCallback implements ProgressListener {
    private final ProgressListener wrapped;
    private final long length;

    private LongValueCallback(ProgressListener wrapped, long length) {
        this.wrapped = wrapped;
        this.length = length;
    }

    @Override
    public final void onProgress(Object value) {
        // A value that is not a Long throws ClassCastException here.
        DropboxStorageOperator.forwardProgress(this.wrapped, this.length, (Long) value);
    }

    public static ProgressListener create(ProgressListener wrapped, long length) {
        return new LongValueCallback(wrapped, length);
    }
}
