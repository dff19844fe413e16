/*
 * Base64 with the flag bits the files pass (0 = default, 2 = no line wraps, 11 = URL-safe without
 * padding or wraps), over java.util.Base64. The default encoding breaks lines after 76 characters
 * and ends with a line break; decoding skips line breaks and other white space.
 */
package com.zenrodor.java.common.encoding;

import java.nio.charset.StandardCharsets;

public final class Base64 {
    public static final int DEFAULT = 0;
    public static final int NO_PADDING = 1;
    public static final int NO_WRAP = 2;
    public static final int CRLF = 4;
    public static final int URL_SAFE = 8;

    private static final int LINE_LENGTH = 76;

    private Base64() {
    }

    public static byte[] decode(String value, int flags) {
        String compact = value.replaceAll("\\s", "");
        if ((flags & URL_SAFE) != 0) {
            return java.util.Base64.getUrlDecoder().decode(compact);
        }
        return java.util.Base64.getDecoder().decode(compact);
    }

    public static byte[] decode(byte[] value, int flags) {
        return decode(new String(value, StandardCharsets.US_ASCII), flags);
    }

    public static String encodeToString(byte[] data, int flags) {
        java.util.Base64.Encoder encoder = (flags & URL_SAFE) != 0 ? java.util.Base64.getUrlEncoder() : java.util.Base64.getEncoder();
        if ((flags & NO_PADDING) != 0) {
            encoder = encoder.withoutPadding();
        }
        String encoded = encoder.encodeToString(data);
        if ((flags & NO_WRAP) != 0) {
            return encoded;
        }
        String lineBreak = (flags & CRLF) != 0 ? "\r\n" : "\n";
        StringBuilder wrapped = new StringBuilder();
        for (int start = 0; start < encoded.length(); start += LINE_LENGTH) {
            wrapped.append(encoded, start, Math.min(encoded.length(), start + LINE_LENGTH)).append(lineBreak);
        }
        return wrapped.toString();
    }

    public static byte[] encode(byte[] data, int flags) {
        return encodeToString(data, flags).getBytes(StandardCharsets.US_ASCII);
    }
}
