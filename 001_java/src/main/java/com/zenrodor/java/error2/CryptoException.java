/*
 * Empty checked exception that the other error2 exceptions extend.
 */
package com.zenrodor.java.error2;

import com.zenrodor.java.crypto.error.CryptoProviderException;

public class CryptoException extends CryptoProviderException {

}
