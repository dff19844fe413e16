/*
 * Broadcasts lifecycle events through a BehaviorSubject seeded with Start, so every new subscriber
 * first gets the latest event, Start until something else is posted.
 */
package com.zenrodor.java.protection;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

public class LifecycleSource {

    private final BehaviorSubject<LifecycleEvent> stateSubject = BehaviorSubject.createDefault(LifecycleEvent.Start);

    public LifecycleSource() {
    }

    public Observable<LifecycleEvent> observe() {
        return stateSubject;
    }

    /**
     * Delivers the event synchronously to all current subscribers and keeps it as the value
     * replayed to later ones.
     */
    public void post(LifecycleEvent event) {
        stateSubject.onNext(event);
    }
}
