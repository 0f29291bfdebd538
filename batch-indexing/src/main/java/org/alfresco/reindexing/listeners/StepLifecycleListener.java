/*
 * Logs at INFO when each step starts. When it ends, logs its batch status with the read, write,
 * filter and skip counts from the StepExecution.
 */
package org.alfresco.reindexing.listeners;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.listener.StepExecutionListener;
import org.springframework.batch.core.step.StepExecution;

/**
 * Logs the start and the end of each step, with its counts.
 */
public class StepLifecycleListener implements StepExecutionListener
{
    private static final Logger LOGGER = LoggerFactory.getLogger(StepLifecycleListener.class);

    @Override
    public void beforeStep(StepExecution stepExecution)
    {
        LOGGER.info("Step '{}' started", stepExecution.getStepName());
    }

    @Override
    public ExitStatus afterStep(StepExecution stepExecution)
    {
        // These counts come from Spring Batch's own StepExecution, not from ReindexingMetrics. The
        // filtered count is the number of items for which the processor returned null.
        LOGGER.info("Step '{}' finished with status {}: read={}, written={}, filtered={}, skipped={}",
                stepExecution.getStepName(), stepExecution.getStatus(), stepExecution.getReadCount(),
                stepExecution.getWriteCount(), stepExecution.getFilterCount(), stepExecution.getSkipCount());
        // The exit status is returned as is, so this listener never changes the step's outcome.
        return stepExecution.getExitStatus();
    }
}
