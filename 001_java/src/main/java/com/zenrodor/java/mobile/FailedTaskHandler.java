/*
 * Callback sent with a failed-task prompt; only RETRY triggers work in the shown handlers.
 */
package com.zenrodor.java.mobile;

public interface FailedTaskHandler extends Cancellable {

	public void resolve(ConflictAction conflictAction);

}
