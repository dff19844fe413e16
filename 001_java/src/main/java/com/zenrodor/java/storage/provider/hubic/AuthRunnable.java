/*
 * Wraps one redirect URL and a cancel token so that HubicStorage.handleRedirect can run as a
 * Runnable, which is how logout's callback schedules it through runAsync.
 */
package com.zenrodor.java.storage.provider.hubic;

import com.zenrodor.java.task.CancelToken;

final class AuthRunnable implements Runnable {
	private final HubicStorage handler;
	private final String query;
	private final CancelToken cancelToken;

	private AuthRunnable(HubicStorage handler, String query, CancelToken cancelToken) {
		this.handler = handler;
		this.query = query;
		this.cancelToken = cancelToken;
	}

	/**
	 * Forwards the stored URL unchanged; all parameter parsing happens in handleRedirect.
	 */
	@Override
	public final void run() {
		this.handler.handleRedirect(this.query, this.cancelToken);
	}

	public static Runnable create(HubicStorage handler, String query, CancelToken cancelToken) {
		return new AuthRunnable(handler, query, cancelToken);
	}
}
