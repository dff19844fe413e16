package com.zenrodor.java.error;

import com.zenrodor.java.common.operation.OperationCanceledException;

/**
 * CancellationTokens cause a CancelledException in the asynchronous method.
 * AsyncResult.cancelled is to be used to characterize this state in the async function.
 * 
 */
public class CancelledException extends OperationCanceledException
{
}
