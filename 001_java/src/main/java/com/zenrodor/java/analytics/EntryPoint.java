/*
 * Queues analytics activities and sends them one at a time from a loop that runs on the executor
 * it is given. create starts the loop, and setSender swaps the sender under queueLock so that no
 * send uses a half-replaced sender. Pausing is represented by pauseExecutor being non-null. While
 * it exists, the loop hands it and the main executor to ServiceWaiter.waitForOne before taking the
 * next activity. When the loop is interrupted and not paused, it tries to send what is still
 * queued.
 */
package com.zenrodor.java.analytics;

import com.zenrodor.java.analytics.api.PipelineBuilder;
import com.zenrodor.java.analytics.api.Validatable;
import com.zenrodor.java.analytics.exception.PipelineException;
import com.zenrodor.java.processing.Processor;
import com.zenrodor.java.processing.ProcessListener;
import com.zenrodor.java.processing.ProcessResult;
import com.zenrodor.java.helper.ServiceWaiter;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.error2.CryptoException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class EntryPoint {
    private volatile ExecutorService pauseExecutor;
    private final ExecutorService executor;
    private Processor<AnalyticsActivity> sender;
    private final BlockingQueue<AnalyticsActivity> queue;

    /**
     * Activities offered while the queue holds 100 entries are dropped rather than blocking the
     * caller.
     */
    private static final int MAX_QUEUE_SIZE = 100;

    private final Object pauseLock;
    private final Object queueLock;
    private final Validatable gate;
    /**
     * Set by start; shutdownAndWait waits on it so the drain after an interrupt can finish.
     */
    public Future future;

    private EntryPoint(PipelineBuilder factory, Validatable gate, ExecutorService executor) throws CryptoException {
        assert gate != null;

        queueLock = new Object();
        pauseLock = new Object();
        this.executor = executor;
        queue = new LinkedBlockingQueue<AnalyticsActivity>();
        this.setSender(factory);
        this.gate = gate;
    }

    public void setSender(PipelineBuilder factory) throws CryptoException {
        // After the executor is shut down, the current sender is kept as it is.
        if(this.executor.isShutdown()){
            return;
        }

        synchronized (queueLock) {
            if (factory == null) {
                this.sender = null;
                this.pause();
            } else {
                // The status listener turns an Error status into a PipelineException thrown back
                // through the sender.
                this.sender = factory.build();
                this.sender.addListener(new ProcessListener() {

                    @Override
                    public void report(ProcessResult type, String message, int bulkNumber)
                            throws PipelineException {
                        if (type == ProcessResult.Error) {
                            throw new PipelineException(message);
                        }
                    }
                });
            }
        }
    }

    private void start() {
        this.future = this.executor.submit(new Runnable() {
            @Override
            public void run() {
                EntryPoint.this.run();
            }
        });
    }

    public void pause() {

        if(this.executor.isShutdown()){
            return;
        }
        synchronized (this.pauseLock) {
            // The executor is created only if absent, so repeated pause calls have the same effect
            // as one.
            if (this.pauseExecutor == null) {
                this.pauseExecutor = Executors.newSingleThreadExecutor();
            }
        }
    }

    public void resume() {

        if(this.executor.isShutdown()){
            return;
        }

        synchronized (this.pauseLock) {
            if (this.pauseExecutor != null) {
                // Shutting it down and clearing the field lets run skip the wait on its next pass.
                this.pauseExecutor.shutdownNow();
                this.pauseExecutor = null;
            }
        }
    }

    final void run() {
        Logger.getAnalytics().info("entry-point run | analytics thread startet");

        try {
            while (true) {
                // The field is read without pauseLock, so a pause takes effect at the next pass
                // and never in the middle of a send.
                ExecutorService paused = this.pauseExecutor;
                if (paused != null) {
                    ServiceWaiter.waitForOne(new ExecutorService[]{paused, this.executor});
                }

                AnalyticsActivity activity = this.queue.take();
                synchronized (this.queueLock) {
                    // take runs before queueLock is held, so a concurrent setSender waits only for
                    // a send in progress; without a sender the activity goes back to the queue.
                    if (this.sender == null) {
                        this.queue.add(activity);
                        continue;
                    }
                    try {
                        this.sender.process(activity);
                    } catch (PipelineException e) {
                        // A failed send stays with the sender's store for a later try; the loop
                        // goes on with the next activity.
                        Logger.getAnalytics().errorWithException("entry-point run | send failed", e);
                    }
                }
            }
        } catch (InterruptedException e3) {
            // A paused entry point returns at once on interrupt and leaves its queue unsent.
            if(this.pauseExecutor != null) {
                return;
            }

            // on shutdown send what is left in the queue
            try {
                for (int i = 0, n = this.queue.size(); i < n; i++) {
                    // Each poll waits up to 100 ms; an empty result or a missing sender ends the
                    // drain.
                    AnalyticsActivity activity = this.queue.poll(100, TimeUnit.MILLISECONDS);
                    if (activity == null) {
                        break;
                    }

                    synchronized (this.queueLock) {
                        if (this.sender == null) {
                            break;
                        }

                        try {
                            this.sender.process(activity);
                        } catch (PipelineException e) {
                            Logger.getAnalytics().errorWithException("entry-point run | send failed", e);
                        }
                    }
                }
            } catch (Exception e2) {
                Logger.getAnalytics().errorWithException("entry-point run | analytics stopped working during interrupt handling", e2);
            }
        } catch (Exception e) {
            Logger.getAnalytics().errorWithException("entry-point run | analytics stopped working", e);
        }
    }

    public void enqueue(AnalyticsActivity activity) {
        // The activity is dropped when the gate is closed, the queue is full or the executor is
        // shut down; these checks run without queueLock.
        if (gate.isValid() && queue.size() < MAX_QUEUE_SIZE) {
            if (this.executor.isShutdown()) {
                return;
            }

            queue.add(activity);
        }
    }

    /**
     * Starts the loop before returning, so future is already set when the caller gets the
     * instance.
     */
    public static EntryPoint create(PipelineBuilder factory, Validatable gate, ExecutorService executor) throws CryptoException {
        EntryPoint result = new EntryPoint(factory, gate, executor);
        result.start();
        return result;
    }
}
