/*
 * Blocks the calling thread until a chosen number of executor services have terminated. For each
 * service a helper thread waits for its termination and then counts down a shared latch. The
 * caller returns once the latch reaches zero and then stops the helper pool. waitForAny and
 * waitForAll fix that number at one and at all of the services.
 */
package com.zenrodor.java.util;

import com.zenrodor.java.logging.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ExecutorWaiter
{
	public static void waitForAny(ExecutorService... execs)
	{
		waitForCount(1, execs);
	}

	public static void waitForAll(ExecutorService... execs)
	{
		waitForCount(execs.length, execs);
	}

	/**
	 * Example: three services with waitNumber 2 start three helpers and return after the second
	 * service terminates. A waitNumber of 0 returns at once. Services are not shut down here, so a
	 * service that is never shut down elsewhere keeps its helper waiting.
	 */
	public static void waitForCount(int waitNumber, ExecutorService... execs)
	{
		if( waitNumber > execs.length )
		{
			throw new RuntimeException("waitNumber must be smaller then the number of services");
		}

		ExecutorService localExec = Executors.newFixedThreadPool(execs.length);
		final CountDownLatch latch = new CountDownLatch(waitNumber);

		for( final ExecutorService exec : execs )
		{
			localExec.execute(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						exec.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
					} catch(InterruptedException e)
					{
					}
					// The count also drops after an interrupt, so an interrupted helper still
					// releases the caller.
					latch.countDown();
				};
			});
		}

		try
		{
			latch.await();
		} catch(InterruptedException e)
		{
			Logger.getAnalytics().error("wait-handle wait-for | the await call on the latch was cancelled", e);
			Thread.currentThread().interrupt();
		}

		// shutdownNow interrupts the helpers still waiting on services that have not terminated.
		localExec.shutdownNow();
	}

}
