/*
 * Callback sent with an item-exists conflict, receiving the chosen action and an apply-to-all
 * flag.
 */
package com.zenrodor.java.mobile;

public interface ConflictResolver extends Cancellable {

	public void resolve(ConflictAction conflictAction, boolean applyToAll);

}
