/*
 * Network exception subtype with no added members, catchable apart from others.
 */
package com.zenrodor.java.network.exception;

public class AuthenticationException2 extends NetworkException
{

}
