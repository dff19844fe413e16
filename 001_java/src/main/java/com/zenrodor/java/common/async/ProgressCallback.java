/*
 * Progress receiver of the 002 sync tasks: they hand themselves to the provider calls (which
 * report through Callback2.onCompleted) and to the file crypto (ProgressListener.onProgress);
 * both arrive at setProgressValue.
 */
package com.zenrodor.java.common.async;

import com.zenrodor.java.error.Callback2;

public interface ProgressCallback extends Callback2<Long>, ProgressListener<Long> {

    void setProgressValue(Object value);

    @Override
    default void onCompleted(Long value) {
        setProgressValue(value);
    }

    @Override
    default void onProgress(Long value) {
        setProgressValue(value);
    }
}
