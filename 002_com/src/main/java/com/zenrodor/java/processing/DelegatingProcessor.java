/*
 * Takes T objects and feeds U objects to a wrapped Processor. Subclasses implement process and
 * hand U values on with forwardToDelegate. Adding or removing a listener is passed straight to the
 * delegate, so listeners receive the downstream processor's reports.
 */
package com.zenrodor.java.processing;

import com.zenrodor.java.analytics.exception.PipelineException;

public abstract class DelegatingProcessor<T, U> extends Delegate<U> implements Processor<T>
{
	public DelegatingProcessor(Processor<U> delegate)
	{
		super(delegate);
	}

	@Override
	abstract public void process(T obj) throws PipelineException;

	@Override
	public void addListener(ProcessListener listener)
	{
		getDelegate().addListener(listener);
	}

	@Override
	public void removeListener(ProcessListener listener)
	{
		getDelegate().removeListener(listener);
	}
}
