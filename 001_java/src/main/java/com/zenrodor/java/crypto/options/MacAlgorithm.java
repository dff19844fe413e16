/*
 * MAC appended by a cipher's encrypt: none, or HMAC-SHA256 (32 bytes).
 */
package com.zenrodor.java.crypto.options;

public enum MacAlgorithm {
    NONE,
    MAC256
}
