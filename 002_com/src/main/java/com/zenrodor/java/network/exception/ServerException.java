/*
 * Subtype of HttpServerException with no added members; behaves like its parent.
 */
package com.zenrodor.java.network.exception;

import com.zenrodor.java.network.exceptions.HttpServerException;

public class ServerException extends HttpServerException
{

}
