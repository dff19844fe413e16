/*
 * Callback a processor reports to, giving the outcome, its id and an object count.
 */
package com.zenrodor.java.processing;

import com.zenrodor.java.analytics.exception.PipelineException;

public interface ProcessListener
{
	public void report(ProcessResult result, String processorId, int amountOfObjects) throws PipelineException;
}
