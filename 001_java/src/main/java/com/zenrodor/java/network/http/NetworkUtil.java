package com.zenrodor.java.network.http;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.network.request.HttpUrl2;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;

public class NetworkUtil {
    /**
     * Reads key=value pairs from the fragment first and from the query last, so a name present in
     * both keeps the query value. A fragment piece that does not split into exactly two parts is
     * dropped, so "#a=1&flag&b=2=3" yields only a=1. HttpUrl.parse returns null for anything but
     * an http or https URL.
     */
    public static Map<String, String> getUrlParameters(String url) {
        Map<String, String> parameters = new HashMap<>();

        HttpUrl parsedUrl = HttpUrl.parse(url);
        if (parsedUrl == null && url.indexOf(':') > 0) {
            // read URLs with another scheme, such as redirect URLs, as if they were http
            parsedUrl = HttpUrl.parse("http" + url.substring(url.indexOf(':')));
        }
        if (parsedUrl == null) {
            return parameters;
        }
        final HttpUrl httpUrl = parsedUrl;
        String fragment = httpUrl.fragment();
        if (fragment != null) {
            String[] parts = fragment.split(Pattern.quote("&"));
            if (parts.length > 0) {
                for (String part : parts) {
                    String[] keyValue = part.split(Pattern.quote("="));
                    if (keyValue.length == 2) {
                        parameters.put(keyValue[0], keyValue[1]);
                    }
                }
            }
        }

        // queryParameter returns the first value of a repeated name, so "?x=1&x=2" maps x to "1".
        parameters.putAll(Stream.of(httpUrl.queryParameterNames()).collect(Collectors.toMap(key -> key, key -> httpUrl.queryParameter(key))));

        return parameters;
    }

    /**
     * Only the first and last characters are checked, so a lone quote character counts as quoted.
     */
    public static boolean isQuotedString(String input)
    {
        if(null == input || input.length() == 0) {
            return false;
        }

        if(!input.startsWith("\"")) {
            return false;
        }

        if(!input.endsWith("\"")) {
            return false;
        }

        return true;
    }

    public static String uriToString(HttpUrl2 httpUrl) {
        return httpUrl.toUri().toString();
    }

    public static String urlEncode(String data) {
        String encodedData = "";

        // Matches a percent sign followed by exactly two hex digits, that is, an existing escape
        // such as "%2F".
        Pattern pattern = Pattern.compile("[%]{1}[0-9a-fA-F]{2}");
        Matcher matcher = null;
        try {
            matcher = pattern.matcher(data);
        } catch (Exception e) {
            Logger.getNetwork().errorWithException("http-utils url-encode", e);
        }

        StringBuilder buffer = new StringBuilder();
        int end = 0;

        // mark already percent-encoded sequences so they survive the encoding below
        if (matcher != null && matcher.find()) {
            // Each match copies the text since the previous cut and then the marker in place of
            // the "%"; end moves past the "%" only, so the hex digits go out with the next chunk,
            // and "a%20b" becomes "a**bcp**20b".
            do {
                int start = matcher.start();
                buffer.append(data.subSequence(end, start)).append("**bcp**");
                end = start + 1;
            } while (matcher.find());

            if(end < data.length()) {
                buffer.append(data.subSequence(end, data.length()));
            }
        } else {
            buffer.append(data);
        }

        String decodedData = buffer.toString();
        if(decodedData.contains("?")) {
            Logger.getNetwork().infoWithData("http-utils url-encode",
                    decodedData.substring(0, decodedData.indexOf("?")) + Logger.obfuscate(decodedData.substring(decodedData.indexOf("?"), decodedData.length())));
        } else if(decodedData.contains("%3F")) {
            Logger.getNetwork().infoWithData("http-utils url-encode",
                    decodedData.substring(0, decodedData.indexOf("%3F")) + Logger.obfuscate(decodedData.substring(decodedData.indexOf("%3F"), decodedData.length())));
        } else {
            Logger.getNetwork().infoWithData("http-utils url-encode", decodedData);
        }

        try {
            // URLEncoder leaves "*" untouched, so the marker survives and is turned back into "%".
            // Spaces come out as "+" and are rewritten to "%20", and / : ? = & are restored, so "a
            // b/c?d=e" encodes to "a+b%2Fc%3Fd%3De" and ends as "a%20b/c?d=e".
            encodedData = URLEncoder.encode(decodedData, "UTF-8");

            encodedData = encodedData.replace("+", "%20");
            encodedData = encodedData.replace("**bcp**", "%");
            encodedData = encodedData.replace("%2F", "/");
            encodedData = encodedData.replace("%3A", ":");
            encodedData = encodedData.replace("%3F", "?");
            encodedData = encodedData.replace("%3D", "=");
            encodedData = encodedData.replace("%26", "&");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        if(encodedData.contains("?")) {
            String preString = encodedData.substring(0, encodedData.indexOf("?"));
            String postString = encodedData.substring(encodedData.indexOf("?"), encodedData.length());

            // restore an encoded anchor at the end of the query
            String anchor = "";

            // The last "%23" after the "?" becomes "#" only when no "/" follows it, so "p?x=1#top"
            // ends with "#top" while "p?x=1#a/b" keeps "%23".
            if((postString.contains("/") && postString.contains("%23")) && (postString.lastIndexOf("/") < postString.lastIndexOf("%23"))
                    || (!postString.contains("/") && postString.contains("%23"))) {
                anchor = postString.substring(postString.lastIndexOf("%23"), postString.length());
                anchor = anchor.replaceFirst("%23", "#");
                postString = postString.substring(0, postString.lastIndexOf("%23"));
            }

            encodedData = preString + postString + anchor;
            Logger.getNetwork().infoWithData("http-utils url-encode", preString + Logger.obfuscate(postString + anchor));
        } else {
            // Without a query, the restore also needs a "/" before the last "%23": "a/b#c" comes
            // back with "#c", while "ab#c" keeps "%23c".
            if((encodedData.contains("/") && encodedData.contains("%23")) && (encodedData.lastIndexOf("/") < encodedData.lastIndexOf("%23"))) {
                String preString = encodedData.substring(0, encodedData.lastIndexOf("%23"));
                String postString = encodedData.substring(encodedData.lastIndexOf("%23"), encodedData.length());
                postString = postString.replaceFirst("%23", "#");

                encodedData = preString + postString;
            }

            Logger.getNetwork().infoWithData("http-utils url-encode", encodedData);
        }

        return encodedData;
    }

    public static String urlDecode(String data) {
        try {
            return URLDecoder.decode(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * SHA-1 over the certificate's encoded form, written as uppercase hex with no separators, so
     * 20 digest bytes give 40 characters.
     */
    public static String getThumbprint(Certificate certificate) throws CertificateEncodingException {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            messageDigest.update(certificate.getEncoded());
            byte[] digest = messageDigest.digest();
            final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
            StringBuilder sb = new StringBuilder(digest.length << 1);
            for (byte b : digest) {
                // The mask applies to the byte after it is widened to int, so a byte 0xAB, which
                // is negative in Java, yields 'A' and then 'B'.
                sb.append(HEX_DIGITS[(b & 0xf0) >> 4]).append(HEX_DIGITS[b & 0x0f]);
            }

            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Wrapped so that callers only handle the certificate exception declared by this
            // method.
            throw new CertificateEncodingException(e);
        }
    }

    /*
     * The same helpers under the names their callers use.
     */

    public static String decode(String data) {
        return urlDecode(data);
    }

    public static String encodeUrl(String url) {
        return urlEncode(url);
    }

    public static Map<String, String> getQueryParameters(String url) {
        return getUrlParameters(url);
    }

    public static Map<String, String> parseQueryParameters(String url) {
        return getUrlParameters(url);
    }

    public static Map<String, String> parseUrlParameters(String url) {
        return getUrlParameters(url);
    }

    public static String fingerprint(Certificate certificate) throws CertificateEncodingException {
        return getThumbprint(certificate);
    }

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * The key of a URL in the ETag cache: the URL itself.
     */
    public static String cacheKey(HttpUrl2 url) {
        return url.toString();
    }
}
