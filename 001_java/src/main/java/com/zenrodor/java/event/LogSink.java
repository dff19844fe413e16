/*
 * Holds three independent event streams, for states, progress and errors, each fed through publish
 * or dispatch and read through its observable. Each stream replays its latest event, so a
 * subscriber that arrives late still gets the current state, progress or error and then every
 * later one.
 */
package com.zenrodor.java.event;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.observables.ConnectableObservable;
import io.reactivex.subjects.PublishSubject;

public class LogSink {

    /**
     * Each observer and observable pair is two views of one stream: the observer is the
     * PublishSubject that receives events, and the observable is its replaying wrapper.
     */
    private Observer<StateEvent> stateObserver;
    private Observable<StateEvent> stateObservable;
    private Observer<ProgressEvent> progressObserver;
    private Observable<ProgressEvent> progressObservable;
    private Observer<LogEntry> errorObserver;
    private Observable<LogEntry> errorObservable;

    public LogSink() {
        PublishSubject<StateEvent> stateSubject = PublishSubject.create();
        this.stateObserver = stateSubject;
        // replay(1) keeps only the newest event; connect must run here, because a
        // ConnectableObservable ignores the subject until connected, and events published before
        // that would be lost.
        this.stateObservable = stateSubject.replay(1);
        ((ConnectableObservable<StateEvent>) this.stateObservable).connect();

        PublishSubject<ProgressEvent> progressSubject = PublishSubject.create();
        this.progressObserver = progressSubject;
        this.progressObservable = progressSubject.replay(1);
        ((ConnectableObservable<ProgressEvent>) this.progressObservable).connect();

        PublishSubject<LogEntry> logSubject = PublishSubject.create();
        this.errorObserver = logSubject;
        this.errorObservable = logSubject.replay(1);
        ((ConnectableObservable<LogEntry>) this.errorObservable).connect();
    }

    public void publishState(StateEvent event) {
        stateObserver.onNext(event);
    }

    public Observable<StateEvent> getStateObservable() {
        return stateObservable;
    }

    public void publishProgress(ProgressEvent event) {
        progressObserver.onNext(event);
    }

    public Observable<ProgressEvent> getProgressObservable() {
        return progressObservable;
    }

    public void publishError(LogEntry entry) {
        errorObserver.onNext(entry);
    }

    public Observable<LogEntry> getErrorObservable() {
        return errorObservable;
    }

    // Names the login view model uses: dispatch publishes a request, a state or an error on its
    // stream; events are the states, failures the errors.

    public void dispatch(ProgressEvent request) {
        publishProgress(request);
    }

    public void dispatch(StateEvent event) {
        publishState(event);
    }

    public void dispatch(LogEntry error) {
        publishError(error);
    }

    public Observable<StateEvent> events() {
        return getStateObservable();
    }

    public Observable<LogEntry> failures() {
        return getErrorObservable();
    }
}
