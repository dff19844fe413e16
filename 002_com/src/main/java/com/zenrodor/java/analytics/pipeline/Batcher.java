/*
 * Collects single items into a bounded Buffer and forwards lists of batchSize items downstream.
 * Items leave the buffer only when the listener sees a Processed or CannotProcess report, which
 * discards that many items from the front. Any other result leaves the items in place for the next
 * attempt.
 */
package com.zenrodor.java.analytics.pipeline;

import com.zenrodor.java.analytics.exception.PipelineException;
import com.zenrodor.java.processing.DelegatingProcessor;
import com.zenrodor.java.processing.ProcessListener;
import com.zenrodor.java.processing.ProcessResult;
import com.zenrodor.java.processing.Processor;

import java.util.ArrayList;
import java.util.List;

public class Batcher<T> extends DelegatingProcessor<T, List<T>>
{
    private final int batchSize;
    final Buffer<T> buffer;

    @SuppressWarnings("unchecked")
    public Batcher(Processor<List<T>> source, int batchSize, int bufferCapacity)
    {
        super(source);
        this.batchSize = batchSize;
        buffer = new Buffer<>(this, bufferCapacity);
        addListener(new ProcessListener()
        {
            @Override
            public void report(ProcessResult result, String message, int itemCount)
            {
                if (result == ProcessResult.Processed || result == ProcessResult.CannotProcess)
                {
                    buffer.discard(itemCount);
                }
            }
        });
    }

    @Override
    public void process(T item) throws PipelineException
    {
        buffer.add(item);
        if (buffer.size() >= batchSize)
        {
            // Forwards a copy of the first batchSize items without removing them. With batchSize 3
            // and a buffer holding a, b, c and d, only a, b and c go out, and they are sent again
            // on the next call unless they are discarded first.
            forwardToDelegate(new ArrayList<>(buffer.subList(0, batchSize)));
        }
    }
}
