/*
 * Consumer that pushes each AuthEvent into the given BehaviorSubject, which then replays it to
 * later subscribers; a value of another type fails the cast before onNext.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.status.AuthEvent;

import io.reactivex.functions.Consumer;
import io.reactivex.subjects.BehaviorSubject;

final class StateForwarder implements Consumer {
    private final BehaviorSubject subject;

    private StateForwarder(BehaviorSubject subject) {
        this.subject = subject;
    }

    public final void accept(Object authEvent) {
        this.subject.onNext((AuthEvent) authEvent);
    }

    public static Consumer of(BehaviorSubject subject) {
        return new StateForwarder(subject);
    }
}
