/*
 * Error of a task whose file could not be encrypted or decrypted (a CryptoException); stored as GENERAL.
 */
package com.zenrodor.java.mobilelocation.task.error;

import com.zenrodor.java.e.e.error.GeneralError;

public class EncryptionError extends GeneralError {
}
