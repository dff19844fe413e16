/*
 * Text payload that holds its content as one string; HttpRequest also renders it as a request
 * body, not only as a response.
 */
package com.zenrodor.java.network.content;

import com.zenrodor.java.network.body.StringResponseBody;

public class ResponseBody extends RequestContent implements TextContent, StringResponseBody {

    private String contentString;

    public ResponseBody(String contentType, String contentString) {
        super(contentType);
        this.contentString = contentString;
    }

    public String getContentString() {
        return this.contentString;
    }

    @Override
    public String getText() {
        return this.contentString;
    }

    @Override
    public String getContent() {
        return this.contentString;
    }

    public String getString() {
        return this.contentString;
    }

    public String string() {
        return this.contentString;
    }
}
