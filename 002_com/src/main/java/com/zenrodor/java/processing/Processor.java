/*
 * Contract for a stage that consumes objects, may throw PipelineException, and lets listeners
 * subscribe to its reports.
 */
package com.zenrodor.java.processing;

import com.zenrodor.java.analytics.exception.PipelineException;

/**
 * Generic interface of a processor.
 * 
 */
public interface Processor<T>
{
	public void process( T obj ) throws PipelineException;
	public void addListener(ProcessListener listener);
	public void removeListener(ProcessListener listener);
}
