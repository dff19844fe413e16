/*
 * Empty checked exception that the other error2 exceptions extend.
 */
package com.zenrodor.java.error2;

public class CryptoException extends Exception {

}
