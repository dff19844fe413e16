/*
 * Fluent contract for assembling an analytics processing chain. Each configuration call adds one
 * stage and returns the builder, setOperator sets the final upload step, and build assembles a
 * Processor of activities and may fail with CryptoException.
 */
package com.zenrodor.java.analytics.api;

import com.zenrodor.java.analytics.AnalyticsActivity;
import com.zenrodor.java.processing.Processor;
import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.crypto.keys.SymmetricKey;
import com.zenrodor.java.network.RequestExecutor;

public interface PipelineBuilder
{
    PipelineBuilder encrypt(SymmetricKey keySource);

    PipelineBuilder persist(String filePath, int maxItemCount);

    PipelineBuilder batch(int batchSize, int bufferCapacity);

    PipelineBuilder deduplicate();

    PipelineBuilder throttle();

    void setOperator(RequestExecutor client, String url, String bearerToken, String environmentToken);

    Processor<AnalyticsActivity> build() throws CryptoException;
}
