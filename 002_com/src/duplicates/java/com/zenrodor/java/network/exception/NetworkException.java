/*
 * Base checked exception for network failures; adds no members of its own.
 */
package com.zenrodor.java.network.exception;

public class NetworkException extends Exception
{

}
