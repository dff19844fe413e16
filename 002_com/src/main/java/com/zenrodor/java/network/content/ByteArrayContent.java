/*
 * Wraps a raw byte array as request content.
 */
package com.zenrodor.java.network.content;

public class ByteArrayContent extends Content {
    byte[] bytes;
    public ByteArrayContent(byte[] bytes){
        // The array is stored as passed, not copied, so later changes to it show here.
        this.bytes = bytes;
    }
    public byte[] getBytes(){
        return bytes;
    }
    public void setBytes(byte[] bytes){
        this.bytes = bytes;
    }
}
