/*
 * Wraps one OkHttp Call in a Runnable that, when run, hands the Call to
 * OkHttpRequestClient.cancelRequestCall.
 */
package com.zenrodor.java.network;

import okhttp3.Call;

final class CallReleaseTask implements Runnable
{
	private final Call call;

	private CallReleaseTask(Call call)
	{
		this.call = call;
	}

	public final void run()
	{
		OkHttpRequestClient.cancelRequestCall(this.call);
	}

	public static Runnable create(Call call)
	{
		return new CallReleaseTask(call);
	}
}
