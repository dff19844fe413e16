/*
 * Text payload that holds its content as one string; HttpRequest also renders it as a request
 * body, not only as a response.
 */
package com.zenrodor.java.network.content;

public class ResponseBody extends RequestContent {

    private String contentString;

    public ResponseBody(String contentType, String contentString) {
        super(contentType);
        this.contentString = contentString;
    }

    public String getContentString() {
        return this.contentString;
    }
}
