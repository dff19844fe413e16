/*
 * Outcomes a processor can pass to ProcessListener.report.
 */
package com.zenrodor.java.processing;

public enum ProcessResult
{
	Processed,
	CannotProcess,
	TryAgainLater,
	Error,
}
