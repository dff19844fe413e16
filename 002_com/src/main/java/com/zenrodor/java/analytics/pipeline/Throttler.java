/*
 * Stops forwarding items while the downstream processor reports TryAgainLater, and reopens after
 * an exponential backoff. Items that arrive while it is closed are neither forwarded nor kept. The
 * backoff doubles after each wait up to a cap, and any other report resets it and reopens the gate
 * at once.
 */
package com.zenrodor.java.analytics.pipeline;

import com.zenrodor.java.analytics.exception.PipelineException;
import com.zenrodor.java.processing.DelegatingProcessor;
import com.zenrodor.java.processing.ProcessListener;
import com.zenrodor.java.processing.ProcessResult;
import com.zenrodor.java.processing.Processor;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Throttler<T> extends DelegatingProcessor<T, T>
{
    /**
     * Volatile because both the reporting thread and the scheduler's thread write these fields.
     */
    volatile int backoffSeconds = 2;
    volatile boolean ready = true;
    int maxBackoffSeconds = (int) Math.pow(2, 7); // 128 seconds

    public Throttler(Processor<T> source, final ScheduledExecutorService scheduler)
    {
        super(source);

        source.addListener(new ProcessListener()
        {
            @Override
            public void report(ProcessResult result, String message, int itemCount)
            {
                if (result != ProcessResult.TryAgainLater)
                {
                    backoffSeconds = 2;
                    ready = true;
                    return;
                }

                ready = false;

                // Successive waits run 2, 4, 8 and so on up to 128 seconds. The timer then doubles
                // 128 to 256 after its wait, and the next failure caps it back to 128.
                if (backoffSeconds > maxBackoffSeconds)
                {
                    backoffSeconds = maxBackoffSeconds;
                }

                scheduler.schedule(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ready = true;
                        backoffSeconds = backoffSeconds << 1;
                    }
                }, backoffSeconds, TimeUnit.SECONDS);
            }
        });
    }

    @Override
    public void process(T item) throws PipelineException
    {
        if (ready)
        {
            forwardToDelegate(item);
        }
    }
}
