package com.zenrodor.java.util;

public class UtilityException extends RuntimeException
{
}
