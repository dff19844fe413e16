/*
 * Single-method callback for abandoning a pending conflict or failure prompt.
 */
package com.zenrodor.java.mobile;

public interface Cancellable {

	public void cancel();
	
}
