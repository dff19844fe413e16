/*
 * Error of a sub-task whose target name already exists in the target folder; the bulk tasks ask how to resolve it (stored as ITEM_ALREADY_EXISTS).
 */
package com.zenrodor.java.mobilelocation.task.error;

import com.zenrodor.java.e.e.error.ItemAlreadyExistsError;

public class ConflictError extends ItemAlreadyExistsError {
}
