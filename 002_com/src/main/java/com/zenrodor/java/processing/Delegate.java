/*
 * Holds the next Processor in a chain. Subclasses call forwardToDelegate to pass an object on to
 * it, and any PipelineException from it propagates.
 */
package com.zenrodor.java.processing;

import com.zenrodor.java.analytics.exception.PipelineException;

public class Delegate<T>
{
	private Processor<T> delegate;

	public Delegate(Processor<T> delegate)
	{
		this.delegate = delegate;
	}

	protected Processor<T> getDelegate()
	{
		return this.delegate;
	}

	protected void forwardToDelegate(T obj) throws PipelineException
	{
		this.delegate.process(obj);
	}
}
