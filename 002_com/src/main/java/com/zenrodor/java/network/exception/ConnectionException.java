/*
 * Network exception subtype with no added members, catchable apart from others.
 */
package com.zenrodor.java.network.exception;

public class ConnectionException extends NetworkException
{

}
