/*
 * Wraps a progress listener so each reported result is cast to Long and handed, together with the
 * wrapped listener, to MicrosoftGraphStorageOperator.access$900.
 */
package com.zenrodor.java.onedrive;

import com.zenrodor.java.common.async.ProgressListener;

final class LongResultCallback implements ProgressListener {
  private final ProgressListener callback;

  private LongResultCallback(final ProgressListener callback) {
    this.callback = callback;
  }

  @Override
  public final void onProgress(final Object result) {
    // A result that is not a Long fails here with a ClassCastException.
    MicrosoftGraphStorageOperator.access$900(this.callback, (Long) result);
  }

  public static ProgressListener create(final ProgressListener callback) {
    return new LongResultCallback(callback);
  }
}
