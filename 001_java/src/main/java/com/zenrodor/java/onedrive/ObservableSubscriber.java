/*
 * Adapter that lets an RxJava Observable run work on a MicrosoftGraphStorageOperator: it stores
 * the operator, a string and a cancel token, and on each subscription forwards them with the
 * emitter to access$700.
 */
package com.zenrodor.java.onedrive;

import com.zenrodor.java.task.CancelToken;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

final class ObservableSubscriber implements ObservableOnSubscribe {
  private final MicrosoftGraphStorageOperator owner;
  private final String text;
  private final CancelToken listener;

  private ObservableSubscriber(final MicrosoftGraphStorageOperator owner, final String text, final CancelToken listener) {
    this.owner = owner;
    this.text = text;
    this.listener = listener;
  }

  public final void subscribe(final ObservableEmitter emitter) throws Exception {
    // Runs once per subscriber, always with the values fixed at creation.
    MicrosoftGraphStorageOperator.access$700(this.owner, this.text, this.listener, emitter);
  }

  public static ObservableOnSubscribe create(final MicrosoftGraphStorageOperator owner, final String text, final CancelToken listener) {
    return new ObservableSubscriber(owner, text, listener);
  }
}
