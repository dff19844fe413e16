/*
 * The header of an encrypted file or folder as the mobile locations handle it (carrying the file
 * key for its holder); FileHeaderView is one.
 */
package com.zenrodor.java.core.crypto.header;

import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.serialization.ParserException;

import java.io.IOException;
import java.io.OutputStream;

public interface KeyHeader {

    /** Stores the (output) name and whether it is encrypted. */
    void setName(boolean encrypted, String name) throws ParserException;

    /** Writes the header (prefix, JSON and filler). */
    void write(OutputStream destination) throws ParserException, CryptoException, IOException;
}
