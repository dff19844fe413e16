/*
 * Builds an RxJava consumer that sends each LogEntry to the given LogSink's publishError; the
 * method reference binds that sink when create runs.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.event.LogEntry;
import com.zenrodor.java.event.LogSink;

import io.reactivex.functions.Consumer;

final class LogConsumer {

    static Consumer<LogEntry> create(LogSink logSink) {
        return logSink::publishError;
    }
}
