package com.zenrodor.java.mobilelocation;

/**
 * This interface represents an object that can report if it successfully finished.
 */
public interface Completable {

	/**
	 * Checks whether this {@link Completable} has been successfully finished.
	 * 
	 * @return Returns true if job is completed.
	 */
	boolean isCompleted();
}
