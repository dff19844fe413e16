/*
 * Writes each item to a file as a JSON line before passing it on, so items survive until the
 * downstream processor reports them handled. On construction it loads the lines left in the file
 * as pending items, and the first uninterrupted process call forwards them ahead of the new item.
 * A listener on the downstream processor removes that many lines from the head of the file on
 * Processed or CannotProcess. store removes the oldest line once the file holds more than
 * maxItemCount lines.
 */
package com.zenrodor.java.analytics.pipeline;

import com.zenrodor.java.analytics.exception.PipelineException;
import com.zenrodor.java.processing.DelegatingProcessor;
import com.zenrodor.java.processing.ProcessListener;
import com.zenrodor.java.processing.ProcessResult;
import com.zenrodor.java.processing.Processor;
import com.zenrodor.java.util.JsonHelper;
import com.zenrodor.java.util.FileUtils2;
import com.zenrodor.java.support.FileHelper;
import com.zenrodor.java.logging.Logger;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class Persister<T> extends DelegatingProcessor<T, T>
{
    private String filePath;
    private List<T> pendingItems;
    private int maxItemCount;
    /**
     * Line count of the file; it is reread from disk after every removal.
     */
    private int storedCount;

    public Persister(Processor<T> source, String filePath, int maxItemCount)
    {
        super(source);
        this.filePath = filePath;
        this.maxItemCount = maxItemCount;
        this.pendingItems = loadFromFile();
        this.storedCount = pendingItems.size();
        // Listens on the downstream processor, so removals follow that processor's reports; the
        // first itemCount lines, the oldest stored, are removed.
        source.addListener(new ProcessListener()
        {
            @Override
            public void report(ProcessResult result, String message, int itemCount)
            {
                if (result == ProcessResult.Processed || result == ProcessResult.CannotProcess)
                {
                    dropOldest(itemCount);
                }
            }
        });
    }

    @Override
    public void process(T item) throws PipelineException
    {
        try
        {
            store(item); // keep persisted items until deletion is confirmed
        }
        catch (Exception e)
        {
            Logger.getAnalytics().errorWithThrowable("persister receive", e);
            throw new PipelineException();
        }

        // If the thread is interrupted, the item stays in the file but is neither forwarded nor
        // flushed. It is only sent once a new Persister loads the file again.
        if (!Thread.currentThread().isInterrupted())
        {
            flushPending();
            forwardToDelegate(item);
        }
    }

    /**
     * Pending items are those loaded at construction, and the list is cleared after the first full
     * flush, so later calls forward nothing here. If forwarding throws, the list is not cleared
     * and the whole list is sent again on the next call.
     */
    private void flushPending() throws PipelineException
    {
        for (T item : pendingItems)
        {
            forwardToDelegate(item);
        }
        pendingItems.clear();
    }

    private void dropOldest(int itemCount)
    {
        FileUtils2.removeLineRange(filePath, 0, itemCount);
        storedCount = FileUtils2.readLines(filePath).size();
    }

    private void store(T item)
    {
        String json = JsonHelper.toJsonClassHandling(item);
        FileUtils2.appendLine(filePath, json);
        storedCount++;
        // With maxItemCount 100 and 100 lines stored, the next append makes storedCount 101, so
        // the first line is removed and the count is reread as 100.
        if (storedCount > maxItemCount)
        {
            dropOldest(1);
        }
    }

    @SuppressWarnings("unchecked")
    private List<T> loadFromFile()
    {
        List<T> result = new LinkedList<>();

        File file = new File(filePath);
        if (!file.exists())
        {
            FileHelper.createFile(file);
        }

        List<String> serializedItems;

        try
        {
            serializedItems = FileUtils2.readLines(filePath);
        }
        catch (Exception ex)
        {
            // On a read failure nothing is loaded and the file is left untouched.
            Logger.getAnalytics().errorWithThrowable("persister load-from-file | read", ex);
            return result;
        }

        // lines that cannot be parsed are dropped and the file is rewritten without them
        List<String> corrected = new LinkedList<>();
        for (String json : serializedItems)
        {
            try
            {
                T item = (T) JsonHelper.toObjectClassHandling(json);
                corrected.add(json);
                result.add(item);
            }
            catch (Exception ex)
            {
                Logger.getAnalytics().errorWithThrowable("persister load-from-file | json", ex);
            }
        }

        // The file is rewritten only when a line was dropped, which keeps its lines matched to the
        // loaded items.
        if (corrected.size() != serializedItems.size())
        {
            FileUtils2.truncate(filePath);
            FileUtils2.appendLines(filePath, corrected);
        }

        return result;
    }
}
