/*
 * Read-only result of an HTTP call: status, body, headers and a flag telling whether the answer
 * was served from the ETag cache. toString renders it in the same layout as HttpRequest, starting
 * with a marker line when that flag is set. Its formatters repeat HttpRequest's header rendering
 * but handle only text and file bodies.
 */
package com.zenrodor.java.network.request;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.network.http.HttpStatus;
import com.zenrodor.java.network.content.FileContent;
import com.zenrodor.java.network.content.RequestContent;
import com.zenrodor.java.network.content.ResponseBody;

import java.util.Map;

public class HttpResponse {

    private HttpStatus statusCode;
    private RequestContent body;
    private Map<String, String> headers;
    private boolean usedETagCache;

    /**
     * All values are kept as given; headers may be null, which toString prints as None.
     */
    public HttpResponse(HttpStatus statusCode, RequestContent body, Map<String, String> headers, boolean usedETagCache) {
        this.statusCode = statusCode;
        this.body = body;
        this.headers = headers;
        this.usedETagCache = usedETagCache;
    }

    public HttpStatus getStatusCode() {
        return statusCode;
    }

    public RequestContent getBody() {
        return body;
    }

    public RequestContent getContent() {
        return body;
    }


    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        // The marker line lets responses served through the ETag cache be told apart from fresh
        // ones in the output.
        if (usedETagCache)
            builder.append("(used ETag cache)").append("\n");

        builder.append(statusCode.toString()).append("\n\n");
        builder.append(formatHeaders(headers, ":")).append("\n\n");
        builder.append(formatBody(body));

        return builder.toString();
    }

    private String formatHeaders(Map<String, String> headers, String separator) {
        StringBuilder headersString = new StringBuilder();
        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                if (key != null && (key.contains("Auth") || key.contains("auth"))) {
                    value = Logger.obfuscate(value);
                }

                if (headersString.length() != 0) {
                    headersString.append("\n");
                }
                if (key != null) {
                    headersString.append(key).append(separator);
                }
                headersString.append(value);

            }
        } else {
            headersString.append("None");
        }
        return headersString.toString();
    }

    /**
     * Only ResponseBody and FileContent are rendered; form, byte, multipart and null bodies all
     * print No Content.
     */
    private String formatBody(RequestContent body) {
        String result = "";

        if (body instanceof ResponseBody) {
            result = ((ResponseBody) body).getContentString();

            if (result.contains("access") || result.contains("refresh")) {
                result = Logger.obfuscate(result);
            }
        } else if (body instanceof FileContent) {
            result = ((FileContent) body).getFileName() + "; " + ((FileContent) body).getFilePath();
        } else {
            result = "No Content";
        }

        return result;
    }
}
