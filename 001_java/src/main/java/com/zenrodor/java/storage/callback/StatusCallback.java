/*
 * The answer to a StatusEvent: the parameters the window collected for a provider, or cancelled
 * (the 001 name of the provider-data answer).
 */
package com.zenrodor.java.storage.callback;

public interface StatusCallback extends ProviderData {
}
