/*
 * Payload backed by an in-memory byte array, which is held by reference as given.
 */
package com.zenrodor.java.network.content;

public class ByteContent extends RequestContent {

    private byte[] bytes;

    public ByteContent(String contentType, byte[] bytes) {
        super(contentType);
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
