package com.zenrodor.java.network.exceptions;

import com.zenrodor.java.network.exception.NetworkException;

/**
 * the server did not answer in time (the executor throws its subclass ServerException)
 */
public class HttpServerException extends NetworkException
{

}
