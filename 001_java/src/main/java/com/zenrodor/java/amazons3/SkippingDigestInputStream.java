/*
 * A DigestInputStream whose skip reads the skipped bytes instead of skipping them in the wrapped
 * stream, so the digest still covers the whole input; sha256Stream in AmazonS3Authenticator wraps
 * a file stream in it.
 */
package com.zenrodor.java.amazons3;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;

class SkippingDigestInputStream extends DigestInputStream {

    private static final int BUFFER_SIZE = 2048;

    public SkippingDigestInputStream(InputStream in, MessageDigest digest) {
        super(in, digest);
    }

    // skipped bytes are read so that they still pass through the digest
    @Override
    public final long skip(final long amount) throws IOException {

        if (amount <= 0) {
            return amount;
        }

        // Capped at 2048 bytes: skipping 5000 takes reads of 2048, 2048 and 904.
        byte[] skipBuffer = new byte[(int) Math.min(BUFFER_SIZE, amount)];
        long remaining = amount;

        while (remaining > 0) {
            final int count = read(skipBuffer, 0, (int) Math.min(remaining, skipBuffer.length));
            if (count == -1) {
                // Returns -1 only when the stream ends before any byte is skipped; otherwise the
                // partial count, e.g. 3000 when 5000 were asked with 3000 left.
                if (remaining == amount) {
                    return -1L;
                } else {
                    return amount - remaining;
                }
            }
            remaining -= count;
        }

        assert remaining == 0;
        return amount - remaining;
    }
}
