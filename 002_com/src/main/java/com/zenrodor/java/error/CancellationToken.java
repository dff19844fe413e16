/*
 * Cooperative cancellation flag: one thread calls cancel, and workers poll isCancelled or call
 * throwIfCancelled to stop.
 */
package com.zenrodor.java.error;

import java.util.concurrent.atomic.AtomicBoolean;

public class CancellationToken
{
	/**
	 * The AtomicBoolean makes a cancel visible across threads, and once the flag is set nothing
	 * clears it.
	 */
	private AtomicBoolean cancelled = new AtomicBoolean(false);

	public void cancel()
	{
		this.cancelled.set(true);
	}

	public boolean isCancelled()
	{
		return this.cancelled.get();
	}

	public void throwIfCancelled() throws CancelledException
	{
		if( isCancelled() )
			throw new CancelledException();
	}
}
