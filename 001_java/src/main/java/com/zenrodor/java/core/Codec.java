/*
 * Defines a reversible string transform with encode and decode, either of which may throw.
 */
package com.zenrodor.java.core;

public interface Codec {

    String encode(String data) throws Exception;

    String decode(String data) throws Exception;
}
