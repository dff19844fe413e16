/*
 * Builds an RxJava consumer that pushes each Response2 into the given BehaviorSubject, which holds
 * the latest item for later subscribers.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.protection.Response2;

import io.reactivex.functions.Consumer;
import io.reactivex.subjects.BehaviorSubject;

final class SubjectConsumer {

    public static Consumer<Response2> create(BehaviorSubject<Response2> subject) {
        return subject::onNext;
    }
}
