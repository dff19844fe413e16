/*
 * Forwards activities downstream but suppresses an activity flagged send-only-changed when its
 * data, as JSON, equals the last data recorded for an activity with the same name. The last
 * recorded values are held in a map keyed by activity name.
 */
package com.zenrodor.java.analytics.pipeline;

import com.zenrodor.java.analytics.AnalyticsActivity;
import com.zenrodor.java.analytics.exception.PipelineException;
import com.zenrodor.java.processing.DelegatingProcessor;
import com.zenrodor.java.processing.Processor;
import com.zenrodor.java.util.JsonHelper;

import java.util.HashMap;
import java.util.Map;

public class Deduplicator extends DelegatingProcessor
{
    private Map<String, String> lastValues = new HashMap<>();

    public Deduplicator(Processor source)
    {
        super(source);
    }

    @SuppressWarnings("unchecked")
    public void emitIfChanged(AnalyticsActivity activity) throws PipelineException
    {
        // Activities without the flag skip the check entirely, so they never update lastValues.
        if (!activity.isSendOnlyChanged() || !isDuplicate(activity))
        {
            forwardToDelegate(activity);
        }
    }

    private boolean isDuplicate(AnalyticsActivity activity)
    {
        String activityName = activity.getName();
        String data = JsonHelper.toJson(activity.activityData);

        String lastData = lastValues.get(activityName);
        // Example: activity A with data {x:1} is stored and forwarded. A second {x:1} for A is a
        // duplicate and is dropped. A following {x:2} replaces the stored value and is forwarded.
        if (lastData == null || !data.equals(lastData))
        {
            lastValues.put(activityName, data);
            return false;
        }
        return true;
    }

    @Override
    public void process(Object item) throws PipelineException
    {
        emitIfChanged((AnalyticsActivity) item);
    }
}
