/*
 * Adds one to the step's read counter in ReindexingMetrics for each node the reader returns. The
 * counter is labelled with the step name that beforeStep records.
 */
package org.alfresco.reindexing.listeners;

import org.alfresco.elasticsearch.db.connector.model.AlfrescoNode;
import org.alfresco.metrics.ReindexingMetrics;
import org.springframework.batch.core.listener.ItemReadListener;
import org.springframework.batch.core.listener.StepExecutionListener;
import org.springframework.batch.core.step.StepExecution;

/**
 * Counts every node read.
 */
public class ReadCountingListener implements ItemReadListener<AlfrescoNode>, StepExecutionListener
{
    private final ReindexingMetrics reindexingMetrics;
    /**
     * Volatile since reads and beforeStep may run on different threads. Any read counted before
     * beforeStep is labelled "unknown".
     */
    private volatile String stepName = "unknown";

    public ReadCountingListener(ReindexingMetrics reindexingMetrics)
    {
        this.reindexingMetrics = reindexingMetrics;
    }

    @Override
    public void beforeStep(StepExecution stepExecution)
    {
        stepName = stepExecution.getStepName();
    }

    @Override
    public void afterRead(AlfrescoNode item)
    {
        // Counted once for each node returned by the reader.
        reindexingMetrics.incrementRead(stepName);
    }
}
