/*
 * Blocks the caller until a given number of executor services have terminated. One watcher thread
 * per service waits in awaitTermination and then counts down a shared latch. The caller waits on
 * the latch and afterwards interrupts any watchers still waiting. The services must be shut down
 * elsewhere, or their watchers keep waiting.
 */
package com.zenrodor.java.helper;

import com.zenrodor.java.logging.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ServiceWaiter {

    public static void waitForOne(ExecutorService... services) {
        waitForCount(1, services);
    }

    public static void waitForAll(ExecutorService... services) {
        waitForCount(services.length, services);
    }

    public static void waitForCount(int waitNumber, ExecutorService... services) {

        // waitNumber may equal the service count; zero returns at once, and an empty services
        // array fails in newFixedThreadPool.
        if (waitNumber > services.length) {
            throw new RuntimeException("waitNumber must be smaller then the number of services");
        }

        ExecutorService pool = Executors.newFixedThreadPool(services.length);

        final CountDownLatch latch = new CountDownLatch(waitNumber);

        for (final ExecutorService service : services) {
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        service.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
                    } catch (InterruptedException e) {
                        Logger.getAnalytics().errorWithException("wait-handle wait-for | the awaitTermination call on the service was cancelled", e);
                    }
                    // Counting down even after an interruption keeps the caller from waiting
                    // forever on that watcher.
                    latch.countDown();
                }
            });
        }

        try {
            latch.await();
        } catch (InterruptedException e) {
            Logger.getAnalytics().errorWithException("wait-handle wait-for | the await call on the latch was cancelled", e);
            // Restores the interrupt flag; the method then returns before the awaited count is
            // reached.
            Thread.currentThread().interrupt();
        }

        pool.shutdownNow();
    }
}
