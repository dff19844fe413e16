/*
 * Checked exception raised by pipeline stages. Every constructor passes its arguments straight to
 * the matching Exception constructor, so message, cause and suppression behave as they do there.
 */
package com.zenrodor.java.analytics.exception;

public class PipelineException extends Exception
{
    public PipelineException()
    {
        super();
    }

    public PipelineException(String message)
    {
        super(message);
    }

    public PipelineException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public PipelineException(Throwable cause)
    {
        super(cause);
    }

    public PipelineException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
