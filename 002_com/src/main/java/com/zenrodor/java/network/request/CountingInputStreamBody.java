/*
 * Multipart body part that copies an input stream to the output in 4096-byte chunks. It reports
 * the running byte total to an optional callback and stops early once an optional cancellation
 * token is set.
 */
package com.zenrodor.java.network.request;

import com.zenrodor.java.error.Callback2;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.logging.Logger;

import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.content.InputStreamBody;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream body, that count the transferd bytes.
 */
public class CountingInputStreamBody extends InputStreamBody {
    private InputStream stream;
    private long length;
    private long bytesWritten;
    private Callback2<Long> progressListener;
    private CancellationToken cancellationToken;

    public CountingInputStreamBody(final InputStream in, final String filename, final long length, ContentType contentType, Callback2<Long> progresListener, CancellationToken cancellationToken) {
        super(in, contentType, filename);

        // The superclass receives the stream first because Java requires the super call before
        // other statements; this check then rejects a null stream with IllegalArgumentException.
        if (in == null) {
            throw new IllegalArgumentException("Stream may not be null");
        }

        stream = in;
        this.progressListener = progresListener;
        this.cancellationToken = cancellationToken;
        bytesWritten = 0;
        this.length = length;
    }

    @Override
    public void writeTo(final OutputStream outputStream) throws IOException {

        if (outputStream == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }

        byte[] tmp = new byte[4096];
        int l;
        // Cancellation is checked after each read and before writing, so a cancelled transfer
        // drops the chunk just read and ends the loop without an exception. The partial body is
        // still flushed. Example: for 10000 bytes read in full chunks, the callback receives 4096,
        // 8192 and 10000.
        while ((l = stream.read(tmp)) != -1) {

            if (cancellationToken != null) {
                if (cancellationToken.isCancelled()) {
                    Logger.getNetwork().info("counting-input-stream-body write-to | cancelled");
                    break;
                }
            }

            outputStream.write(tmp, 0, l);
            bytesWritten += l;

            if(progressListener != null) {
                progressListener.onCompleted(bytesWritten);
            }
        }
        outputStream.flush();
    }

    @Override
	public long getContentLength() {
        // Returns the length the caller passed in, not one measured from the stream.
        return length;
    }
}
