/*
 * Consumer that sends each Map.Entry it gets to OkHttpRequestClient.addCertificatePin together with one
 * captured CertificatePinner.Builder. Every entry of a stream is therefore applied to the same
 * builder.
 */
package com.zenrodor.java.network;

import com.annimon.stream.function.Consumer;

import java.util.Map;

import okhttp3.CertificatePinner;

final class CertificatePinEntryConsumer implements Consumer
{
	private final CertificatePinner.Builder builder;

	private CertificatePinEntryConsumer(CertificatePinner.Builder builder)
	{
		this.builder = builder;
	}

	public final void accept(Object entry)
	{
		OkHttpRequestClient.addCertificatePin(this.builder, (Map.Entry)entry);
	}

	public static Consumer create(CertificatePinner.Builder builder)
	{
		return new CertificatePinEntryConsumer(builder);
	}
}
