/*
 * Holds the single CertificatePinning instance, created when this holder is first used.
 */
package com.zenrodor.java.network;

class HttpClientFactoryHolder
{
    private HttpClientFactoryHolder()
    {
    }

    static final CertificatePinning INSTANCE = new CertificatePinning();
}
