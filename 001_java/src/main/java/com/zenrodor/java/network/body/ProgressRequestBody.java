/*
 * OkHttp request body that streams an InputStream to the connection and reports the running byte
 * count to an optional ProgressListener. The length and content type are fixed at construction and
 * handed to OkHttp as given. The stream is read once in writeTo and closed afterwards, so a second
 * writeTo cannot replay it.
 */
package com.zenrodor.java.network.body;

import com.zenrodor.java.common.async.ProgressListener;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class ProgressRequestBody extends RequestBody {

    private long contentLength;
    private String contentType;
    private InputStream inputStream;
    private ProgressListener<Long> progressListener;

    public ProgressRequestBody(long contentLength, String contentType, InputStream inputStream, ProgressListener<Long> progressListener) {
        this.contentLength = contentLength;
        this.contentType = contentType;
        this.inputStream = inputStream;
        this.progressListener = progressListener;
    }

    @Override
    public long contentLength() throws IOException {
        return contentLength;
    }

    @Override
    public MediaType contentType() {
        // In OkHttp 3, MediaType.parse returns null for a string it cannot parse.
        return MediaType.parse(contentType);
    }

    @Override
    public void writeTo(BufferedSink bufferedSink) throws IOException {
        Source source = null;
        try {
            source = Okio.source(inputStream);
            long totalRead = 0;
            long read;

            // Each pass moves up to 4096 bytes straight into the sink's buffer and flushes them,
            // so memory use stays bounded and the running total only counts data already handed to
            // the sink.
            while ((read = source.read(bufferedSink.buffer(), 4096)) != -1) {
                totalRead += read;
                bufferedSink.flush();

                if (progressListener != null) {
                    progressListener.onProgress(totalRead);
                }
            }
        } finally {
            // Closing the Okio source also closes the wrapped InputStream; closeQuietly skips a
            // null source, which is what is left here when Okio.source fails.
            Util.closeQuietly(source);
        }
    }
}
