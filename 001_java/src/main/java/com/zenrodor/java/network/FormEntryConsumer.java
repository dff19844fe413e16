/*
 * Stream consumer that passes each Map.Entry it receives to OkHttpRequestClient.addFormField along
 * with one captured FormBody.Builder. Every entry of a stream therefore goes to the same builder.
 */
package com.zenrodor.java.network;

import com.annimon.stream.function.Consumer;

import java.util.Map;

import okhttp3.FormBody;

final class FormEntryConsumer implements Consumer
{
	private final FormBody.Builder builder;

	private FormEntryConsumer(FormBody.Builder builder)
	{
		this.builder = builder;
	}

	public final void accept(Object entry)
	{
		OkHttpRequestClient.addFormField(this.builder, (Map.Entry)entry);
	}

	public static Consumer create(FormBody.Builder builder)
	{
		return new FormEntryConsumer(builder);
	}
}
