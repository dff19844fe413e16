/*
 * Adapts a ProgressListener so each progress value, cast to Long, goes to
 * OneDriveStorageOperator.access$800 together with the original target and the sequence value
 * fixed at creation.
 */
package com.zenrodor.java.onedrive2;

import com.zenrodor.java.common.async.ProgressListener;

final class ProgressBodies implements ProgressListener {
    private final ProgressListener target;
    private final long sequence;

    private ProgressBodies(ProgressListener target, long sequence) {
        this.target = target;
        this.sequence = sequence;
    }

    @Override
    public final void onProgress(Object value) {
        OneDriveStorageOperator.access$800(this.target, this.sequence, (Long) value);
    }

    public static ProgressListener create(ProgressListener target, long sequence) {
        return new ProgressBodies(target, sequence);
    }
}
