/*
 * The key bundle of a user, group or organization (see KeySource, its 001 model name), as the
 * crypto services create it.
 */
package com.zenrodor.java.crypto.key;

public interface KeyHolder extends KeySource {
}
