/*
 * Opens HTTPS connections through the JDK's built-in https handler. When the target host equals
 * the application server host, it swaps in a socket factory whose trust checks compare certificate
 * thumbprints against the server's allowed lists. Every other host keeps the default trust setup.
 */
package com.zenrodor.java.ui.presession;

import com.zenrodor.java.network.certificate.CertificateVerifier;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import sun.net.www.protocol.https.Handler;

class SecureUrlStreamHandler extends Handler {

    final WebAppPane pane;

    SecureUrlStreamHandler(WebAppPane pane) {
        super();
        this.pane = pane;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        // Override default connection
        // Use a certificate-verifying ssl socket factory for the application server host
        HttpsURLConnection connection = (HttpsURLConnection) super.openConnection(url);
        // This is an exact, case-sensitive host string match, so a subdomain or a different letter
        // case of the server host falls through to default trust.
        if (this.pane.applicationServer.getHost().equals(url.getHost())) {
            CertificateVerifier verifier = new CertificateVerifier(this.pane.applicationServer.getAllowedHosts(), this.pane.applicationServer.getAllowedThumbprints());
            SSLSocketFactory factory = this.pane.getSecureSSLSocketFactory(verifier);
            connection.setSSLSocketFactory(factory);
        }

        return connection;
    }
}
