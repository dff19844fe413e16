package com.zenrodor.java.amazons3;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;

class HashingInputStream extends DigestInputStream {

    private static final int BUFFER_SIZE = 2048;

    public HashingInputStream(InputStream inputStream, MessageDigest digest) {
        super(inputStream, digest);
    }

    @Override
    public final long skip(long n) throws IOException {
        if (n <= 0) {
            return n;
        }

        int size = (int) Math.min(BUFFER_SIZE, n);

        // create a buffer that can hold bytes we skipped, so digest is not messed up
        byte[] skipBuffer = new byte[size];
        long remaining = n;

        while (remaining > 0) {
            int nr = read(skipBuffer, 0, (int) Math.min(remaining, skipBuffer.length));

            if (nr == -1) {
                // end-of-file
                return n == remaining ? -1 : n - remaining;
            }

            remaining -= nr;
        }


        assert remaining == 0;
        return n;
    }

}
