/*
 * Wraps a progress listener and fixes a timestamp at creation; each progress result is cast to
 * Long and passed, with the listener and that timestamp, to
 * MicrosoftGraphStorageOperator.access$800.
 */
package com.zenrodor.java.onedrive;

import com.zenrodor.java.common.async.ProgressListener;

final class TimedLongResultCallback implements ProgressListener {
  private final ProgressListener callback;
  /**
   * The same value is passed on every call made through this instance.
   */
  private final long timestamp;

  private TimedLongResultCallback(final ProgressListener callback, final long timestamp) {
    this.callback = callback;
    this.timestamp = timestamp;
  }

  @Override
  public final void onProgress(final Object result) {
    MicrosoftGraphStorageOperator.access$800(this.callback, this.timestamp, (Long) result);
  }

  public static ProgressListener create(final ProgressListener callback, final long timestamp) {
    return new TimedLongResultCallback(callback, timestamp);
  }
}
