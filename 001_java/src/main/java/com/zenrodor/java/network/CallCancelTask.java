/*
 * Wraps one OkHttp Call in a Runnable that, when run, hands the Call to
 * OkHttpRequestClient.cancelCertificateProbeCall.
 */
package com.zenrodor.java.network;

import okhttp3.Call;

final class CallCancelTask implements Runnable
{
	private final Call call;

	private CallCancelTask(Call call)
	{
		this.call = call;
	}

	public final void run()
	{
		OkHttpRequestClient.cancelCertificateProbeCall(this.call);
	}

	public static Runnable create(Call call)
	{
		return new CallCancelTask(call);
	}
}
