/*
 * Single-method callback that receives the value of a finished operation.
 */
package com.zenrodor.java.error;

public interface Callback2<T>
{
	public void onCompleted(T result);
}
