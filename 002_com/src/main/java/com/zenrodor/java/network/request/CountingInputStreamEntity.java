/*
 * HTTP entity that writes an input stream once to the output in 4096-byte chunks, with its
 * Content-Type taken from the given MIME string. It reports cumulative bytes to an optional
 * callback and honors an optional cancellation token. It declares itself non-repeatable, so the
 * client cannot resend the body once the stream is consumed.
 */
package com.zenrodor.java.network.request;

import com.zenrodor.java.error.Callback2;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.logging.Logger;

import cz.msebera.android.httpclient.entity.AbstractHttpEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Input stream entity, that count the transferd bytes.
 */
public class CountingInputStreamEntity extends AbstractHttpEntity {
    private InputStream stream;
    private long length;
    private long bytesWritten;
    private Callback2<Long> progressListener;
    private CancellationToken cancellationToken;

    public CountingInputStreamEntity(final InputStream in, final long length, final String mimeType, Callback2<Long> progresListener, CancellationToken cancellationToken) {
        super();

        if (in == null) {
            throw new IllegalArgumentException("Stream may not be null");
        }

        stream = in;
        this.progressListener = progresListener;
        this.cancellationToken = cancellationToken;
        bytesWritten = 0;
        // Sets the entity's Content-Type header from the MIME string.
        setContentType(mimeType);
        this.length = length;
    }

    @Override
    public InputStream getContent() throws IOException, IllegalStateException {
        // Hands out the same stream writeTo reads, so bytes read through here are no longer
        // available to writeTo.
        return stream;
    }

    @Override
    public long getContentLength() {
        return length;
    }

    @Override
    public boolean isRepeatable() {
        // False because the single stream cannot be replayed after a write.
        return false;
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public void writeTo(final OutputStream outputStream) throws IOException {

        if (outputStream == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }

        byte[] tmp = new byte[4096];
        int l;
        while ((l = stream.read(tmp)) != -1) {

            // Checked before each chunk is written; on cancel the chunk just read is dropped, the
            // loop ends without an exception and the partial output is flushed.
            if (cancellationToken != null) {
                if (cancellationToken.isCancelled()) {
                    Logger.getNetwork().info("counting-input-stream-entity write-to | cancelled");
                    break;
                }
            }

            outputStream.write(tmp, 0, l);
            bytesWritten += l;

            if(progressListener != null) {
                // Receives the running total, for example 4096, then 8192, then 8500 for an
                // 8500-byte stream read in full chunks.
                progressListener.onCompleted(bytesWritten);
            }
        }
        outputStream.flush();
    }
}
