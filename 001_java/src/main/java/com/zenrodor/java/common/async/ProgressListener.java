/*
 * Receives the progress of a running storage operation, e.g. the number of bytes transferred so
 * far. Operators call it while they stream; tasks implement it to show the progress.
 */
package com.zenrodor.java.common.async;

public interface ProgressListener<T> {
    void onProgress(T value);

    /**
     * The name the file encryption calls onProgress by.
     */
    default void update(T value) {
        onProgress(value);
    }
}
