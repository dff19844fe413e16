/*
 * The name under which the database codec reaches Base64 (same flag bits).
 */
package com.zenrodor.java.base.util;

import com.zenrodor.java.common.encoding.Base64;

public final class Base64Util {
    private Base64Util() {
    }

    public static byte[] decode(String value, int flags) {
        return Base64.decode(value, flags);
    }

    public static String encode(byte[] data, int flags) {
        return Base64.encodeToString(data, flags);
    }
}
