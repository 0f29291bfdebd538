/*
 * Writes one INFO line when a job starts, with its name and parameters, and one when it ends, with
 * its batch status and exit code.
 */
package org.alfresco.reindexing.listeners;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.job.JobExecution;
import org.springframework.batch.core.listener.JobExecutionListener;

/**
 * Logs the start and the end of each job.
 */
public class JobLifecycleListener implements JobExecutionListener
{
    private static final Logger LOGGER = LoggerFactory.getLogger(JobLifecycleListener.class);

    @Override
    public void beforeJob(JobExecution jobExecution)
    {
        // The parameters are printed through their toString, so each parameter of the run appears
        // in the line.
        LOGGER.info("Job '{}' started with {}", jobExecution.getJobInstance().getJobName(),
                jobExecution.getJobParameters());
    }

    @Override
    public void afterJob(JobExecution jobExecution)
    {
        // getStatus is the batch status, while the exit code is the string held by the ExitStatus,
        // so the two can differ.
        LOGGER.info("Job '{}' finished with status {} ({})", jobExecution.getJobInstance().getJobName(),
                jobExecution.getStatus(), jobExecution.getExitStatus().getExitCode());
    }
}
