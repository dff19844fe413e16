/*
 * Lists three authentication methods whose declared order fixes their ordinals and the order
 * values() returns.
 */
package com.zenrodor.java.protection;

public enum AuthMethod {
    Passphrase,
    Passcode,
    Fingerprint
}
