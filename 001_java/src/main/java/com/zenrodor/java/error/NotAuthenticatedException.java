package com.zenrodor.java.error;

public class NotAuthenticatedException extends Exception {
}
