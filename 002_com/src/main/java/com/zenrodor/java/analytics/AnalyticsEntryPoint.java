/*
 * Buffers activities in a blocking queue and feeds them to a processor from one loop submitted to
 * the given executor at creation. Pausing is modelled by an extra single-thread executor: while it
 * exists the loop waits on ExecutorWaiter before taking work, and resume shuts it down and clears
 * it. entryLock keeps the handler from being replaced while an activity is processed. Once the
 * main executor is shut down, setHandler, pause, resume and enqueue do nothing.
 */
package com.zenrodor.java.analytics;

import com.zenrodor.java.analytics.api.PipelineBuilder;
import com.zenrodor.java.analytics.api.Validatable;
import com.zenrodor.java.analytics.exception.PipelineException;
import com.zenrodor.java.processing.ProcessListener;
import com.zenrodor.java.processing.ProcessResult;
import com.zenrodor.java.processing.Processor;
import com.zenrodor.java.util.ExecutorWaiter;
import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.logging.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A thread safe container to add {@link AnalyticsActivity} to a
 * {@link Processor}. This class synchronizes all enqueued objects on a
 * {@link BlockingQueue}.
 */

public class AnalyticsEntryPoint {

	/**
	 * enqueue silently drops activities while 100 are already waiting.
	 */
	private static final int MAX_QUEUE_SIZE = 100;
	private final BlockingQueue<AnalyticsActivity> queue;
	private Processor<AnalyticsActivity> handler;
	private final ExecutorService executor;
	/**
	 * Set by start and awaited by the service during shutdown.
	 */
	public Future future;
	private final Object entryLock;
	private final Object pauseLock;
	private final Validatable enabledCheck;
	/**
	 * Volatile because the loop reads it without a lock.
	 */
	private volatile ExecutorService pausedExecutor;

	private AnalyticsEntryPoint(PipelineBuilder handlerBuilder, Validatable enabledCheck, ExecutorService executor)
			throws CryptoException {
		assert enabledCheck != null;
		entryLock = new Object();
		pauseLock = new Object();
		this.executor = executor;
		queue = new LinkedBlockingQueue<AnalyticsActivity>();
		setHandler(handlerBuilder);
		this.enabledCheck = enabledCheck;
	}

	/**
	 * A null builder clears the handler and pauses; otherwise the built processor gets a listener
	 * that turns Error results into PipelineException, which ends the loop.
	 */
	public void setHandler(PipelineBuilder handler) throws CryptoException {
		if (executor.isShutdown()) {
			return;
		}

		synchronized (entryLock) {
			if (handler == null) {
				this.handler = null;
				pause();
			} else {
				this.handler = handler.build();
				this.handler.addListener(new ProcessListener() {

					@Override
					public void report(ProcessResult info, String allInformation, int task)
							throws PipelineException {
						if (info == ProcessResult.Error) {
							throw new PipelineException(allInformation);
						}
					}
				});
			}
		}
	}

	private void start() {
		future = executor.submit(new Runnable() {

			@Override
			public void run() {
				AnalyticsEntryPoint.this.run();
			}
		});
	}

	public void pause() {
		if (executor.isShutdown()) {
			return;
		}

		synchronized (pauseLock) {
			// Creates the pause executor only once, so repeated pause calls have no further
			// effect.
			if (pausedExecutor == null) {
				// create a blocked executor
				pausedExecutor = Executors.newSingleThreadExecutor();
			}
		}
	}

	public void resume() {
		if (executor.isShutdown()) {
			return;
		}

		synchronized (pauseLock) {
			if (pausedExecutor != null) {
				pausedExecutor.shutdownNow();
				pausedExecutor = null;
			}
		}
	}

	final void run() {
		Logger.getAnalytics().info("entry-point run | analytics thread startet");
		try {
			while (true) {
				// Read once so the null check and the wait use the same executor even if resume
				// clears the field meanwhile.
				ExecutorService paused = pausedExecutor;
				if (paused != null) {
					// handle paused state
					ExecutorWaiter.waitForAny(new ExecutorService[] { paused, executor });
				}

				// get the next activity to process
				AnalyticsActivity activity = queue.take();
				synchronized (entryLock) {
					if (handler != null) {
						handler.process(activity);
					}
				}
			}
		} catch (InterruptedException e) {
			// Interrupted while paused: queued activities are left unprocessed.
			if (pausedExecutor != null) {
				// handle paused state
				return;
			}
			try {
				// shutdown not paused
				int size = queue.size();
				for (int i = 0; i < size; i++) {
					AnalyticsActivity activity = queue.poll(100, TimeUnit.MILLISECONDS);
					if (activity == null) {
						break;
					}

					synchronized (entryLock) {
						if (handler == null) {
							// handle pause mode
							return;
						}

						handler.process(activity);
					}
				}

			} catch (Exception e1) {
				Logger.getAnalytics().errorWithThrowable("entry-point run | analytics stopped working during interrupt handling", e1);
			}
		} catch (Exception e) {
			Logger.getAnalytics().errorWithThrowable("entry-point run | analytics stopped working", e);
		}
	}

	public void enqueue(AnalyticsActivity activity) {
		// Adds only when analytics is enabled, the queue holds fewer than 100 items and the
		// executor is running; otherwise the activity is dropped.
		if (enabledCheck.isValid() && queue.size() < MAX_QUEUE_SIZE && !executor.isShutdown()) {
			queue.add(activity);
		}
	}

	public static AnalyticsEntryPoint create(PipelineBuilder handlerBuilder, Validatable enabledCheck,
			ExecutorService executor) throws CryptoException {
		AnalyticsEntryPoint result = new AnalyticsEntryPoint(handlerBuilder, enabledCheck, executor);
		// The loop starts before the caller receives the instance.
		result.start();
		return result;
	}
}
