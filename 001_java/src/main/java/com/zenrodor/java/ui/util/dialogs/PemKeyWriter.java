/*
 * Wraps BouncyCastle's PEMWriter around a given Writer so that it can be returned wherever a
 * KeyWriter is expected; it adds no behaviour of its own.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.crypto.provider.KeyWriter;

import java.io.Writer;

import org.bouncycastle.openssl.PEMWriter;

/**
 * just to mark KeyWriter objects as BouncyCastle Key Writers
 */
class PemKeyWriter extends PEMWriter implements KeyWriter {

    /**
     * constructor
     * @param writer the writer to the key file
     */
    public PemKeyWriter(Writer writer){

        super(writer);
    }
}
