/*
 * Block cipher mode, written into the transformation string "AES/<mode>/<padding>" by its name.
 * CBC encrypts the file chunks, CFB the file names.
 */
package com.zenrodor.java.crypto.params;

public enum CipherMode {
    CBC,
    CFB
}
