/*
 * Writes keys as PEM text (BouncyCastleSetup's PemKeyWriter is Bouncy Castle's PEMWriter).
 */
package com.zenrodor.java.crypto.provider;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

public interface KeyWriter extends Closeable, Flushable {

    /** Writes key (a JCE key or a PEM object) as PEM. */
    void writeObject(Object key) throws IOException;
}
