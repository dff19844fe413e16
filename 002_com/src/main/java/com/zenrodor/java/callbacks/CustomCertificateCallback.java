/*
 * Reports a certificate's trust and security state after it changes.
 */
package com.zenrodor.java.callbacks;

public interface CustomCertificateCallback {

    void onStateChanged(boolean isTrusted, boolean isSecured);

}
