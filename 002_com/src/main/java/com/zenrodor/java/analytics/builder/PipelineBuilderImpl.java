/*
 * Records pipeline stages in call order as deferred factories and builds the chain only when build
 * is called. Each configuration method appends one Stage that captures its arguments and returns
 * this builder, and setOperator stores the UploadOperator that ends the chain. build wraps that
 * operator with each stage, so setOperator must be called first; otherwise the innermost stage
 * receives null. The scheduler passed to the constructor is shared by every Throttler this builder
 * creates.
 */
package com.zenrodor.java.analytics.builder;

import com.zenrodor.java.analytics.AnalyticsActivity;
import com.zenrodor.java.analytics.api.PipelineBuilder;
import com.zenrodor.java.analytics.pipeline.Batcher;
import com.zenrodor.java.analytics.pipeline.Deduplicator;
import com.zenrodor.java.analytics.pipeline.Encryptor;
import com.zenrodor.java.analytics.pipeline.Persister;
import com.zenrodor.java.analytics.pipeline.Throttler;
import com.zenrodor.java.analytics.pipeline.UploadOperator;
import com.zenrodor.java.processing.Processor;
import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.crypto.keys.SymmetricKey;
import com.zenrodor.java.network.RequestExecutor;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public class PipelineBuilderImpl implements PipelineBuilder
{
    /**
     * Stage factories in the order they were added; build reads them from last to first.
     */
    private List<Stage> stages = new LinkedList<>();
    /**
     * Innermost processor, the upload operator; it is null until setOperator is called, and a
     * later call replaces it.
     */
    private Processor<?> source;
    /**
     * Passed to each Throttler, which uses it to schedule its backoff timers.
     */
    ScheduledExecutorService executor;

    public PipelineBuilderImpl(ScheduledExecutorService executor)
    {
        this.executor = executor;
    }

    @Override
    public PipelineBuilder encrypt(final SymmetricKey keySource)
    {
        stages.add(new Stage()
        {
            @Override
            public Processor apply(Processor source) throws CryptoException
            {
                // The Encryptor constructor can throw CryptoException, which is why Stage.apply
                // and build declare it.
                return new Encryptor<AnalyticsActivity>(source, keySource);
            }
        });
        return this;
    }

    @Override
    public PipelineBuilder persist(final String filePath, final int maxItemCount)
    {
        stages.add(new Stage()
        {
            @Override
            public Processor apply(Processor source)
            {
                return new Persister<AnalyticsActivity>(source, filePath, maxItemCount);
            }
        });
        return this;
    }

    @Override
    public PipelineBuilder batch(final int batchSize, final int bufferCapacity)
    {
        stages.add(new Stage()
        {
            @Override
            public Processor apply(Processor source)
            {
                return new Batcher<AnalyticsActivity>(source, batchSize, bufferCapacity);
            }
        });
        return this;
    }

    @Override
    public PipelineBuilder deduplicate()
    {
        stages.add(new Stage()
        {
            @Override
            public Processor apply(Processor source)
            {
                return new Deduplicator(source);
            }
        });
        return this;
    }

    @Override
    public PipelineBuilder throttle()
    {
        stages.add(new Stage()
        {
            @Override
            public Processor apply(Processor source)
            {
                return new Throttler<AnalyticsActivity>(source, executor);
            }
        });
        return this;
    }

    @Override
    public void setOperator(RequestExecutor client, String url, String bearerToken, String environmentToken)
    {
        // Only the last call counts, and its order relative to the stage calls does not matter,
        // because stages are applied at build time.
        source = new UploadOperator(client, url, bearerToken, environmentToken);
    }

    // stages wrap the operator from the last added to the first, so the first added receives items first
    @Override
    @SuppressWarnings("unchecked")
    public Processor<AnalyticsActivity> build() throws CryptoException
    {
        // For example, encrypt, persist and batch followed by setOperator yield an Encryptor
        // around a Persister around a Batcher around the UploadOperator. Each build call creates
        // new stage processors around the same operator instance.
        Processor current = source;
        for (int i = stages.size() - 1; i >= 0; i--)
        {
            current = stages.get(i).apply(current);
        }
        return (Processor<AnalyticsActivity>) current;
    }
}
