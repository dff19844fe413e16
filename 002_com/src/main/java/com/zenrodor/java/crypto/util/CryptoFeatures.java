/*
 * Switches of 002's key handling. With GROUP_MEMBERSHIP_ENABLED a membership key is also stored
 * AES-wrapped under the member's group-membership key, besides the RSA-wrapped copy.
 */
package com.zenrodor.java.crypto.util;

public final class CryptoFeatures {

    public static boolean GROUP_MEMBERSHIP_ENABLED = true;

    private CryptoFeatures() {
    }
}
