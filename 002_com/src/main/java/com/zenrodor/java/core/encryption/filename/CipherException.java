/*
 * Checked exception that carries only a message, used for filename cipher failures.
 */
package com.zenrodor.java.core.encryption.filename;

public class CipherException extends Exception {

	public CipherException(String message)
	{
		super(message);
	}
	
}
