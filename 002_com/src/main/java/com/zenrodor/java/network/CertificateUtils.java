package com.zenrodor.java.network;

import com.zenrodor.java.network.http.NetworkUtil;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

/**
 * the url, ETag cache and certificate helpers under the names part 002 calls them; the encoding
 * and the thumbprint are NetworkUtil's
 */
public class CertificateUtils {

    private CertificateUtils() {
    }

    /**
     * @return the url with its unencoded characters percent encoded (already encoded ones kept)
     */
    public static String urlEncode(String url) throws UnsupportedEncodingException {
        return NetworkUtil.urlEncode(url);
    }

    public static String urlDecode(String value) throws UnsupportedEncodingException {
        return URLDecoder.decode(value, "UTF-8");
    }

    /**
     * @return the SHA-1 thumbprint of the certificate (uppercase hex)
     */
    public static String getThumbprint(X509Certificate certificate) throws CertificateEncodingException {
        return NetworkUtil.getThumbprint(certificate);
    }

    /**
     * @return the decoded path of a href or path
     */
    public static String decodePath(String path) throws UnsupportedEncodingException {
        return urlDecode(path);
    }

    public static Map<String, String> parseQuery(String url) {
        return UrlUtils.parseQuery(url);
    }

    public static Map<String, String> parseParameters(String url) {
        return UrlUtils.parseQuery(url);
    }

    public static Map<String, String> parseQueryParameters(String url) {
        return UrlUtils.parseQuery(url);
    }

    public static Map<String, String> parseQueryString(String url) {
        return UrlUtils.parseQuery(url);
    }

    /**
     * @return the SHA-1 thumbprint of the certificate (uppercase hex)
     */
    public static String encodeCertificate(X509Certificate certificate) throws CertificateEncodingException {
        return getThumbprint(certificate);
    }

    public static String encodeUrl(String url) {
        return NetworkUtil.urlEncode(url);
    }

    /**
     * @return the url with its unencoded characters percent encoded (already encoded ones kept), so
     * that java.net.URI accepts it
     */
    public static String prepareUrl(String url) throws UnsupportedEncodingException {
        return NetworkUtil.urlEncode(url);
    }

    /**
     * @return the key of a url in the ETag cache
     */
    public static String toCacheKey(UrlBuilder url) {
        return url.toString();
    }

    public static boolean isValidEtag(String etag) {
        return etag != null && !etag.isEmpty();
    }

    /**
     * @return the response headers as a map, the last value of a repeated name wins
     */
    public static Map<String, String> toHeaderString(Header[] headers) {
        Map<String, String> result = new HashMap<String, String>();
        for (Header header : headers) {
            result.put(header.getName(), header.getValue());
        }
        return result;
    }
}
