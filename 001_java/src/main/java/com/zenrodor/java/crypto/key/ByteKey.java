/*
 * 001 settings' name of a plain symmetric key (see FileKeyBytes).
 */
package com.zenrodor.java.crypto.key;

public interface ByteKey extends Account {
}
