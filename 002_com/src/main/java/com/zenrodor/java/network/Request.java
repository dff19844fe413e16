/*
 * Describes an outgoing HTTP call: method, URL builder, a mutable header map, optional body
 * content and credentials. toString renders it for logs the same way HttpExchange does, masking
 * header and body values that look like credentials; here multipart parts are separated by
 * newlines.
 */
package com.zenrodor.java.network;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.network.content.ByteArrayContent;
import com.zenrodor.java.network.content.Content;
import com.zenrodor.java.network.content.FileContent;
import com.zenrodor.java.network.content.FormContent;
import com.zenrodor.java.network.content.MultipartContent;
import com.zenrodor.java.network.content.StringContent;

import java.util.HashMap;
import java.util.Map;

public class Request {
    private UrlBuilder resource;
    private HttpMethod method;
    private Map<String, String> headers;
    private Content content;
    private Credentials credentials;

    public Request(final HttpMethod method, final UrlBuilder resource) {
        this.method = method;
        this.resource = resource;
        this.headers = new HashMap<String, String>();
        // Starts with AuthType.NONE credentials and an empty header map, so neither getter returns
        // null unless setCredentials is given null.
        this.credentials = new Credentials();
    }

    public void addHeader(final String key, final String value) {
        // A later call with the same key replaces the earlier value. Keys are compared exactly, so
        // names that differ only in case are kept as separate headers.
        this.headers.put(key, value);
    }

    public UrlBuilder getResource() {
        return this.resource;
    }

    public HttpMethod getMethod() {
        return this.method;
    }

    public Map<String, String> getHeaders() {
        // Returns the map itself, so callers can change the headers directly.
        return this.headers;
    }

    public Content getContent() {
        return this.content;
    }

    /**
     * Content stays null until set, and toString then shows No Content.
     */
    public void setContent(final Content content) {
        this.content = content;
    }

    public Credentials getCredentials() {
        return this.credentials;
    }

    public void setCredentials(final Credentials credentials) {
        this.credentials = credentials;
    }

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append(this.method.toString());
		builder.append(" ");
		// Throws if method or resource is null.
		builder.append(this.resource.toString());
		builder.append("\n");
		builder.append("\n");
		builder.append(this.formatHeaders(this.headers, ":"));
		builder.append("\n");
		builder.append("\n");
		builder.append(this.formatContent(this.content));

		return builder.toString();
	}

	private String formatHeaders(final Map<String, String> headers, final String separator) {
		final StringBuilder builder = new StringBuilder();

		if (headers == null || headers.isEmpty()) {
			builder.append("No Headers");
		} else {
			for (final Map.Entry<String, String> entry : headers.entrySet()) {
                String value = entry.getValue();

                // Don't log tokens or other credentials
				if (entry.getKey().contains("Auth") || entry.getKey().contains("auth")) {
					value = Logger.obfuscate(value);
				}

                if (builder.length() != 0) {
					builder.append("\n");
				}

				builder.append(entry.getKey());
				builder.append(separator);
				builder.append(value);
			}
		}

		return builder.toString();
	}

	private String formatContent(final Content content) {
		String contentString = "No Content";

		if (content instanceof StringContent) {
			contentString = ((StringContent) content).getContentString();
			// The whole body is masked when it contains access or refresh anywhere; a null content
			// string throws here.
			if (contentString.contains("access") || contentString.contains("refresh")) {
				contentString = Logger.obfuscate(contentString);
			}
		} else if (content instanceof FormContent) {
            contentString = this.formatHeaders(((FormContent) content).getParameters(), "=");
		} else if (content instanceof FileContent) {
			contentString = ((FileContent) content).getFileName() + "; " + ((FileContent) content).getFilePath();
		} else if (content instanceof ByteArrayContent) {
			contentString = "ByteArrayContent";
		} else if (content instanceof MultipartContent) {
			if (((MultipartContent) content).getContents() != null && !((MultipartContent) content).getContents().isEmpty()) {
				contentString = "";
				// Parts are joined by newlines, and nested multipart parts recurse. For example, a
				// string part followed by a file part gives the string on one line and name; path
				// on the next.
				for (final Content subContent : ((MultipartContent) content).getContents()) {
					if (!contentString.isEmpty()) {
						contentString += "\n";
					}
					contentString += this.formatContent(subContent);
				}
			}
		}

		return contentString;
	}
}
