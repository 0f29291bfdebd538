/*
 * After a job ends, folds the exit status of each of its steps into the job's own with
 * ExitStatus.and, which keeps the more severe of two codes, and stores the result on the
 * execution.
 */
package org.alfresco.reindexing.listeners;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.job.JobExecution;
import org.springframework.batch.core.listener.JobExecutionListener;
import org.springframework.batch.core.step.StepExecution;

/**
 * Gives the job the most severe exit status of its steps.
 */
public class JobExitStatusAggregatorListener implements JobExecutionListener
{
    @Override
    public void afterJob(JobExecution jobExecution)
    {
        ExitStatus exitStatus = jobExecution.getExitStatus();
        for (StepExecution stepExecution : jobExecution.getStepExecutions())
        {
            // With no steps, the job keeps its own status; for example, COMPLETED combined with
            // one FAILED step gives FAILED.
            exitStatus = exitStatus.and(stepExecution.getExitStatus());
        }
        jobExecution.setExitStatus(exitStatus);
    }
}
