package com.zenrodor.java.network.exception;

public class ServerException extends NetworkException
{

}
