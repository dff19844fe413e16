package com.zenrodor.java.filename;

/**
 *
 * Exception for cipher name problems.
 *
 */
public class CipherException extends Exception {
   /**
    *
    * Instantiate an exception with a message.
    *
    */
   public CipherException(String message) {
      super(message);
   };
}
