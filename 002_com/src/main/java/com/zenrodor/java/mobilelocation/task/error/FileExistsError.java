/*
 * Error of an upload whose file name already exists remotely (stored as ITEM_ALREADY_EXISTS).
 */
package com.zenrodor.java.mobilelocation.task.error;

import com.zenrodor.java.e.e.error.ItemAlreadyExistsError;

public class FileExistsError extends ItemAlreadyExistsError {
}
