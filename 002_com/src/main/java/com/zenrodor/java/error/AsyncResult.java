/*
 * Holds the outcome of an asynchronous call in one of three states: cancelled, completed with a
 * result, or failed with an exception. Each static factory sets one state through a private
 * setter, so no caller can change an instance afterwards.
 */
package com.zenrodor.java.error;

public class AsyncResult<T>
{
	private boolean		cancelledFlag	= false;
	private boolean		completed		= false;
	private T			result;
	private boolean		failed			= false;
	private Exception	error;

	public static <T> AsyncResult<T> cancelled()
	{
		AsyncResult<T> ret = new AsyncResult<>();
		ret.markCancelled(true);
		return ret;
	}

	public static <T> AsyncResult<T> fromError(Exception error)
	{
		AsyncResult<T> ret = new AsyncResult<>();
		ret.setError(error);
		return ret;
	}

	/**
	 * fromResult(null) still counts as completed, because setResult sets the flag whatever the
	 * value is.
	 */
	public static <T> AsyncResult<T> fromResult(T data)
	{
		AsyncResult<T> ret = new AsyncResult<>();
		ret.setResult(data);
		return ret;
	}

	public boolean isCancelled()
	{
		return this.cancelledFlag;
	}

	private void markCancelled(boolean isCancelled)
	{
		this.cancelledFlag = true;
	}

	public boolean isCompleted()
	{
		return this.completed;
	}

	public T getResult()
	{
		return this.result;
	}

	private void setResult(T result)
	{
		this.result = result;
		this.completed = true;
	}

	public boolean hasError()
	{
		return this.failed;
	}

	/**
	 * This is null unless the instance came from fromError. Test failure with hasError, since
	 * fromError(null) still sets failed.
	 */
	public Exception getError()
	{
		return this.error;
	}

	private void setError(Exception error)
	{
		this.error = error;
		this.failed = true;
	}
}
