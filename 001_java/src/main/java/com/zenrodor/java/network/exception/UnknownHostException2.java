/*
 * NetworkException subtype without state that callers catch by type alone.
 */
package com.zenrodor.java.network.exception;

public class UnknownHostException2 extends NetworkException {}
