/*
 * When a step ends, records in ReindexingMetrics how long it ran and its final batch status, and
 * adds its total skip count. The step's exit status is handed back unchanged.
 */
package org.alfresco.reindexing.listeners;

import java.time.Duration;
import java.time.LocalDateTime;

import org.alfresco.metrics.ReindexingMetrics;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.listener.StepExecutionListener;
import org.springframework.batch.core.step.StepExecution;

/**
 * Records each step's duration and its skips.
 */
public class ReindexMetricsStepListener implements StepExecutionListener
{
    private final ReindexingMetrics reindexingMetrics;

    public ReindexMetricsStepListener(ReindexingMetrics reindexingMetrics)
    {
        this.reindexingMetrics = reindexingMetrics;
    }

    @Override
    public ExitStatus afterStep(StepExecution stepExecution)
    {
        LocalDateTime start = stepExecution.getStartTime();
        // Measured from the start time to now. A missing start time records zero instead of
        // passing null to Duration.between.
        Duration duration = start == null ? Duration.ZERO : Duration.between(start, LocalDateTime.now());
        reindexingMetrics.recordStep(stepExecution.getStepName(), stepExecution.getStatus().name(), duration);
        // getSkipCount is the sum of read, process and write skips, so each step adds its total
        // once, at its end.
        reindexingMetrics.incrementSkipped(stepExecution.getStepName(), stepExecution.getSkipCount());
        // Returning the current exit status leaves the step's outcome as it was.
        return stepExecution.getExitStatus();
    }
}
