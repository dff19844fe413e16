package com.zenrodor.java.network.request;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.HashMap;
import java.util.Map;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.network.content.ByteContent;
import com.zenrodor.java.network.content.FileContent;
import com.zenrodor.java.network.content.FormContent;
import com.zenrodor.java.network.content.MultipartContent;
import com.zenrodor.java.network.content.RequestContent;
import com.zenrodor.java.network.content.ResponseBody;

public class HttpRequest {
    private HttpUrl2 url;
    private HttpMethod method;
    private Map<String, String> headers;
    /**
     * Stays null until setBody is called; formatBody prints a null body as No Content.
     */
    private RequestContent body;
    /**
     * Starts as an AuthConfig of type NONE.
     */
    private AuthConfig authentication;


    public HttpRequest(HttpMethod method, HttpUrl2 url) {
        this.method = method;
        this.url = url;
        this.headers = new HashMap<>();
        this.authentication = new AuthConfig();
    }

    /**
     * Adding a key that already exists replaces its value; keys are case-sensitive here, so Accept
     * and accept become two separate entries.
     */
    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public HttpUrl2 getUrl() {
        return url;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public RequestContent getBody() {
        return body;
    }

    public void setBody(RequestContent body) {
        this.body = body;
    }

    public RequestContent getContent() {
        return body;
    }

    public void setContent(RequestContent content) {
        this.body = content;
    }

    public AuthConfig getAuthConfig() {
        return authentication;
    }

    public void setAuthConfig(AuthConfig authConfig) {
        this.authentication = authConfig;
    }

    /**
     * The body, under the name most authenticators set their form or JSON payload with.
     */
    public void setAuthentication(RequestContent content) {
        this.body = content;
    }

    public AuthConfig getAuthentication() {
        return authentication;
    }

    public void setAuthentication(AuthConfig authentication) {
        this.authentication = authentication;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append(method.toString()).append(" ").append(url.toString()).append("\n\n");
        builder.append(formatHeaders(headers, ":")).append("\n\n");
        builder.append(formatBody(body));

        return builder.toString();
    }

    /**
     * Renders one entry per line as key, separator, value, so a map {token=x} with ':' gives
     * token:x, and a null or empty map gives None. It is used for headers with ':' and for form
     * fields with '='.
     */
    private String formatHeaders(Map<String, String> headers, String separator) {
        StringBuilder headersString = new StringBuilder();
        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                if (key != null && (key.contains("Auth") || key.contains("auth"))) {
                    value = Logger.obfuscate(value);
                }

                // A newline goes before every entry except the first, so the result has no
                // trailing newline.
                if (headersString.length() != 0) {
                    headersString.append("\n");
                }
                // A null key, which HashMap allows, prints the value on its own without a
                // separator.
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
     * Chooses the rendering from the body's runtime type: text, form fields, file name and path,
     * byte count, or multipart parts. Anything else, null included, gives No Content.
     */
    final String formatBody(RequestContent body) {
        String result = "";

        if (body instanceof ResponseBody) {
            result = ((ResponseBody) body).getContentString();

            if (result.contains("access") || result.contains("refresh")) {
                result = Logger.obfuscate(result);
            }
        } else if (body instanceof FormContent) {
            result = formatHeaders(((FormContent) body).getFormData(), "=");
        } else if (body instanceof FileContent) {
            // For example, name report.pdf at path /tmp/report.pdf renders as "report.pdf;
            // /tmp/report.pdf".
            result = ((FileContent) body).getFileName() + "; " + ((FileContent) body).getFilePath();
        } else if (body instanceof ByteContent) {
            // Only the length is printed, such as byte[1024], never the bytes themselves.
            result = "byte[" + ((ByteContent) body).getBytes().length + "]";
        } else if (body instanceof MultipartContent) {
            Map<String, String> textParts = Stream.of(((MultipartContent) body).getTextParts()).collect(Collectors.toMap(entry -> entry.getKey(), entry -> formatBody(entry.getValue())));
            Map<String, String> fileParts = Stream.of(((MultipartContent) body).getFileParts()).collect(Collectors.toMap(entry -> entry.getKey(), entry -> formatBody(entry.getValue())));

            // Text parts come first, then a newline, then file parts; an empty group renders as
            // None.
            result += formatHeaders(textParts, ":") + "\n" + formatHeaders(fileParts, ":");
        } else {
            result = "No Content";
        }

        return result;
    }
}
