/*
 * Holds an HTTP response's status, optional body content and headers, and renders them as text for
 * logs. toString joins the status, the headers and the body with blank lines between them.
 * formatHeaders and formatContent mask values that look like credentials before printing, and
 * formatContent walks multipart bodies recursively.
 */
package com.zenrodor.java.network;

import com.zenrodor.java.network.http.HttpStatus;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.network.content.ByteArrayContent;
import com.zenrodor.java.network.content.Content;
import com.zenrodor.java.network.content.FileContent;
import com.zenrodor.java.network.content.FormContent;
import com.zenrodor.java.network.content.MultipartContent;
import com.zenrodor.java.network.content.StringContent;

import java.util.Map;

public class HttpExchange {
	private HttpStatus statusCode;
	private Content content;
    private Map<String, String> headers;

	/**
	 * Leaves content null, so formatContent prints No Content.
	 */
	public HttpExchange(final HttpStatus statusCode, final Map<String, String> headers) {
		this.statusCode = statusCode;
        this.headers = headers;
	}

	public HttpExchange(final HttpStatus statusCode, final Content content, final Map<String, String> headers) {
		this.statusCode = statusCode;
		this.content = content;
        this.headers = headers;
	}

	public HttpStatus getStatusCode() {
		return this.statusCode;
	}

	public Content getContent() {
		return this.content;
	}

    public Map<String, String> getHeaders() {
        return this.headers;
    }

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		// Throws if statusCode is null, since toString is called on it directly.
		builder.append(this.statusCode.toString());
		builder.append("\n");
		builder.append("\n");
		builder.append(this.formatHeaders(this.headers, ":"));
		builder.append("\n");
		builder.append("\n");
		builder.append(this.formatContent(this.content));

		return builder.toString();
	}

	/**
	 * Also used for form parameters, with = as the separator; a null or empty map prints No
	 * Headers. Each entry goes on its own line in the map's iteration order, e.g. Authorization
	 * and Accept give two lines, and the Authorization value is masked.
	 */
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

			// Any body containing access or refresh anywhere is masked as a whole.
			if (contentString.contains("access") || contentString.contains("refresh")) {
				// Don't log tokens or other credentials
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
				// Parts are concatenated with no separator, unlike Request.formatContent, which
				// puts a newline between parts. A null or empty part list keeps No Content.
				for (final Content subContent : ((MultipartContent) content).getContents()) {
					contentString += this.formatContent(subContent);
				}
			}
		}

		return contentString;
	}
}
