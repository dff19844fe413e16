/*
 * An RSA public key in its text (PEM) form.
 */
package com.zenrodor.java.crypto.keys;

public interface PublicKey {

    String asString();
}
