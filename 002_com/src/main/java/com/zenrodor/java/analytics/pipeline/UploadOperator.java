/*
 * Ends the pipeline by posting each batch of activities as JSON to the configured URL and
 * reporting the outcome to every registered listener. The HTTP status and response text are mapped
 * to a ProcessResult, and listening stages use it to drop handled items, keep them for another
 * attempt or back off. Exceptions during the request become TryAgainLater. Listeners are its only
 * output; nothing is forwarded further.
 */
package com.zenrodor.java.analytics.pipeline;

import com.zenrodor.java.analytics.AnalyticsActivity;
import com.zenrodor.java.analytics.exception.PipelineException;
import com.zenrodor.java.processing.ProcessListener;
import com.zenrodor.java.processing.ProcessResult;
import com.zenrodor.java.processing.Processor;
import com.zenrodor.java.util.JsonHelper;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.network.HttpExchange;
import com.zenrodor.java.network.HttpMethod;
import com.zenrodor.java.network.Request;
import com.zenrodor.java.network.RequestExecutor;
import com.zenrodor.java.network.http.HttpStatus;
import com.zenrodor.java.network.UrlBuilder;
import com.zenrodor.java.network.content.StringContent;
import com.zenrodor.java.network.exception.NetworkException;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedList;
import java.util.List;

public class UploadOperator implements Processor<List<AnalyticsActivity>>
{
    private final List<ProcessListener> listeners = new LinkedList<>();
    private final RequestExecutor client;
    private static final int PROTOCOL_VERSION = 1;
    private final String url;
    private final String bearerToken;
    private final String environmentToken;

    public UploadOperator(RequestExecutor client, String url, String bearerToken, String environmentToken)
    {
        this.bearerToken = bearerToken;
        this.environmentToken = environmentToken;
        this.client = client;
        this.url = url;
    }

    @Override
    public void process(final List<AnalyticsActivity> items) throws PipelineException
    {
        // Serializes an anonymous wrapper, so the body is an object with one activities array that
        // holds the batch.
        String json = JsonHelper.toJsonIgnoreEmptyBeans(new Object()
        {
            @JsonProperty("activities") List<AnalyticsActivity> activities = items;
        });

        String message;
        ProcessResult result;
        try
        {
            HttpExchange exchange = postJson(json);
            // Only string content supplies the server's message. Otherwise a fixed text is used,
            // which never matches the messages that mapStatus checks.
            if (exchange.getContent() instanceof StringContent)
            {
                message = ((StringContent) exchange.getContent()).getContentString();
            }
            else
            {
                message = "Couldn't parse response";
            }

            result = mapStatus(exchange.getStatusCode(), message);
        }
        catch (Exception e)
        {
            // Any exception, a failed request included, is treated as transient and reported as
            // TryAgainLater with the exception's message.
            Logger.getAnalytics().errorWithThrowable("operator receive", e);
            result = ProcessResult.TryAgainLater;
            message = e.getMessage();
        }

        // Each listener receives the batch size, which Batcher and Persister use as the number of
        // items to drop.
        for (ProcessListener listener : listeners)
        {
            listener.report(result, message, items.size());
        }
    }

    /**
     * Created maps to Processed. BadRequest maps to CannotProcess only with the exact
     * schema-validation text. TooManyRequests with its exact text, or InternalServerError, maps to
     * TryAgainLater, and anything else is Error. For example, BadRequest with any other body is
     * Error, so Batcher and Persister keep those items.
     */
    private ProcessResult mapStatus(HttpStatus statusCode, String responseMsg)
    {
        ProcessResult result;
        if (statusCode == HttpStatus.Created)
        {
            result = ProcessResult.Processed;
        }
        else if (statusCode == HttpStatus.BadRequest && responseMsg.equals("Validation of json-schema failed."))
        {
            result = ProcessResult.CannotProcess;
        }
        else if ((statusCode == HttpStatus.TooManyRequests && responseMsg.equals("Too many requests within a given amount of time."))
                || statusCode == HttpStatus.InternalServerError)
        {
            result = ProcessResult.TryAgainLater;
        }
        else
        {
            result = ProcessResult.Error;
        }
        return result;
    }

    private HttpExchange postJson(String json) throws CancelledException, NetworkException
    {
        StringContent stringContent = new StringContent(json);
        stringContent.addHeader("Content-Type", "application/json");
        // Sends the fixed protocol version, the bearer token and the environment token as headers,
        // and each call gets a new CancellationToken.
        Request request = new Request(HttpMethod.POST, UrlBuilder.parse(url));
        request.setContent(stringContent);
        request.addHeader("Protocol-Version", String.valueOf(PROTOCOL_VERSION));
        request.addHeader("Authorization", "Bearer " + bearerToken);
        request.addHeader("Environment-Token", environmentToken);
        return client.executeWithBody(request, new CancellationToken());
    }

    @Override
    public void addListener(ProcessListener listener)
    {
        listeners.add(listener);
    }

    @Override
    public void removeListener(ProcessListener listener)
    {
        listeners.remove(listener);
    }
}
