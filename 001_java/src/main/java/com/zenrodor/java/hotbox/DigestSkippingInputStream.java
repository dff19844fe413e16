/*
 * Wraps DigestInputStream so that skip consumes bytes through read, which means skipped bytes
 * still update the digest.
 */
package com.zenrodor.java.hotbox;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;

/**
 * DigestInputStream which supports skipping bytes by reading them.
 */
class DigestSkippingInputStream extends DigestInputStream {
	public DigestSkippingInputStream(InputStream in, MessageDigest digest) {
		super(in, digest);
	}
	
	@Override
	public final long skip(long n) throws IOException {
		if (n <= 0) {
			return n;
		}
		
		// Reads in chunks of at most 2048 bytes; for n=5000 that is 2048, 2048, then 904. At end
		// of stream it returns the bytes skipped so far, or -1 if none.
		byte[] skipBuffer = new byte[(int) Math.min(BUFFER_SIZE, n)];
		long skipped = n;
		while (skipped > 0) {
			int read = this.read(skipBuffer, 0, (int) Math.min(skipped, skipBuffer.length));
			if (read == -1) {
				return skipped == n ? -1 : n - skipped;
			}
			skipped -= read;
		}
		
		assert (skipped == 0);

		return n;
	}
	
	private static final int BUFFER_SIZE = 2048;
}
