/*
 * Wraps a string as request content.
 */
package com.zenrodor.java.network.content;

public class StringContent extends Content {
    private String contentString;

    /**
     * Leaves contentString null until setContentString is called.
     */
    public StringContent() {
    }

    public StringContent(String contentString) {
        this.contentString = contentString;
    }

    public String getContentString() {
        return contentString;
    }

    public void setContentString(String contentString) {
        this.contentString = contentString;
    }
}
