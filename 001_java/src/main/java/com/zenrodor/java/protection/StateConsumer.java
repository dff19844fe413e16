/*
 * Forwards each StateEvent from an RxJava stream to one LogSink by calling publishState, and keeps
 * no state besides the sink.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.event.LogSink;
import com.zenrodor.java.event.StateEvent;

import io.reactivex.functions.Consumer;

final class StateConsumer implements Consumer {
    private final LogSink sink;

    private StateConsumer(final LogSink sink) {
        super();
        this.sink = sink;
    }

    @Override
    public final void accept(final Object state) {
        // Items that are not StateEvents fail this cast before the sink is reached.
        this.sink.publishState((StateEvent)state);
    }

    public static Consumer create(final LogSink sink) {
        return new StateConsumer(sink);
    }

    static Consumer<SyncInterval> create(ProtectionService service) {
        return syncInterval -> service.updateProtectionTimeOnUnlock(syncInterval);
    }
}
