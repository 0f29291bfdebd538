/*
 * Adds one to the step's filtered counter in ReindexingMetrics for each item the processor
 * returned null for. The counter is labelled with the step name that beforeStep records, so the
 * listener must also be registered as a step listener.
 */
package org.alfresco.reindexing.listeners;

import org.alfresco.elasticsearch.db.connector.model.AlfrescoNode;
import org.alfresco.metrics.ReindexingMetrics;
import org.alfresco.reindexing.model.ReindexingEvent;
import org.springframework.batch.core.listener.ItemProcessListener;
import org.springframework.batch.core.listener.StepExecutionListener;
import org.springframework.batch.core.step.StepExecution;

/**
 * Counts every node that the processor filtered out (returned null for).
 */
public class FilterCountingListener implements ItemProcessListener<AlfrescoNode, ReindexingEvent>, StepExecutionListener
{
    private final ReindexingMetrics reindexingMetrics;
    /**
     * Volatile because beforeStep and afterProcess can run on different threads in a
     * multi-threaded step. Counts made before beforeStep go under "unknown".
     */
    private volatile String stepName = "unknown";

    public FilterCountingListener(ReindexingMetrics reindexingMetrics)
    {
        this.reindexingMetrics = reindexingMetrics;
    }

    @Override
    public void beforeStep(StepExecution stepExecution)
    {
        stepName = stepExecution.getStepName();
    }

    @Override
    public void afterProcess(AlfrescoNode item, ReindexingEvent result)
    {
        // A non-null result goes on to the writers and is not counted here.
        if (result == null)
        {
            reindexingMetrics.incrementFiltered(stepName);
        }
    }
}
