package com.zenrodor.java.fileencryption;

/** Exception in case the user has no access to the file. **/
public class AccessDeniedException extends Exception {

}
