/*
 * Wires the reindexByDate job, which has two steps. The shared repository descriptor step runs
 * first, then a chunk step that reads the nodes committed in a time window, turns each into an
 * event with the shared processor, and writes the events with the bean named writer. The reader is
 * step scoped, so it is created for each step execution, when the job parameters can be resolved.
 * Retry, skip, threading and listeners of the chunk step are applied by StepConfigurer.buildStep,
 * the same helper the reindexByIds job uses.
 */
package org.alfresco.reindexing.config;

import org.alfresco.elasticsearch.batchindexing.listeners.ProgressHeartbeatListener;
import org.alfresco.elasticsearch.db.connector.AlfrescoMetadataRepository;
import org.alfresco.elasticsearch.db.connector.model.AlfrescoNode;
import org.alfresco.metrics.ReindexingMetrics;
import org.alfresco.reindexing.config.utils.StepConfigurer;
import org.alfresco.reindexing.listeners.FilterCountingListener;
import org.alfresco.reindexing.listeners.JobExitStatusAggregatorListener;
import org.alfresco.reindexing.listeners.JobLifecycleListener;
import org.alfresco.reindexing.listeners.ReadCountingListener;
import org.alfresco.reindexing.listeners.ReindexMetricsStepListener;
import org.alfresco.reindexing.listeners.StepLifecycleListener;
import org.alfresco.reindexing.listeners.WriteMetricsFlushListener;
import org.alfresco.reindexing.model.ReindexingEvent;
import org.alfresco.reindexing.readers.AlfrescoTimestampRangeItemReader;
import org.alfresco.reindexing.readers.PageReadFailureListener;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.core.job.Job;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.listener.SkipListener;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.step.Step;
import org.springframework.batch.infrastructure.item.ItemProcessor;
import org.springframework.batch.infrastructure.item.ItemStreamReader;
import org.springframework.batch.infrastructure.item.ItemWriter;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.util.backoff.ExponentialBackOff;

/**
 * The reindexByDate job: the nodes committed in [fromTime, toTime), from the job parameters when
 * the continuous service launches it, else from {@code alfresco.reindex.fromTime/toTime}.
 */
@Configuration
public class ElasticsearchReindexByDateJobConfig
{
    /**
     * Supplies the fallback window and the page size to the reader, and is passed to
     * StepConfigurer when the step is built.
     */
    private final ReindexingCoreProperties reindexingProperties;

    public ElasticsearchReindexByDateJobConfig(final ReindexingCoreProperties reindexingProperties)
    {
        this.reindexingProperties = reindexingProperties;
    }

    @Bean
    public Job reindexByDateJob(final JobRepository jobRepository,
            final JobExitStatusAggregatorListener jobExitStatusAggregatorListener,
            final JobLifecycleListener jobLifecycleListener,
            final Step repositoryDescriptorStep,
            final Step reindexByDateStep)
    {
        // Both listeners see the whole job. The descriptor step always runs before the node step,
        // and in this sequential flow a failed descriptor step ends the job before any node is
        // read.
        return new JobBuilder("reindexByDate", jobRepository)
                .listener(jobExitStatusAggregatorListener)
                .listener(jobLifecycleListener)
                .start(repositoryDescriptorStep)
                .next(reindexByDateStep)
                .build();
    }

    @Bean
    public Step reindexByDateStep(final JobRepository jobRepository,
            final ItemStreamReader<AlfrescoNode> reindexByDateItemReader,
            final ItemProcessor<AlfrescoNode, ReindexingEvent> processors,
            @Qualifier("writer") final ItemWriter<ReindexingEvent> writer,
            final ThreadPoolTaskExecutor reindexTaskExecutor,
            final ExponentialBackOff exponentialBackOff,
            final StepLifecycleListener stepLifecycleListener,
            final ReindexMetricsStepListener reindexMetricsStepListener,
            final ReadCountingListener readCountingListener,
            final FilterCountingListener filterCountingListener,
            final WriteMetricsFlushListener writeMetricsFlushListener,
            final ProgressHeartbeatListener progressHeartbeatListener,
            final ReindexingMetrics reindexingMetrics,
            final ObjectProvider<SkipListener<?, ?>> skipListenerProvider)
    {
        // Unlike the reindexByIds step, this one also gets the progress heartbeat listener. The
        // back-off starts at retryInitialIntervalMs and doubles, for at most retryLimit attempts.
        // The executor has threads workers, at least one.
        return StepConfigurer.buildStep("reindexByDateStep", jobRepository, reindexingProperties,
                reindexByDateItemReader, processors, writer, exponentialBackOff, reindexTaskExecutor, reindexingMetrics,
                skipListenerProvider, stepLifecycleListener, reindexMetricsStepListener, readCountingListener,
                filterCountingListener, writeMetricsFlushListener, progressHeartbeatListener);
    }

    /**
     * The job parameters can be read only at step scope, which is why this reader is not a
     * singleton and why the window is resolved each time the step runs.
     */
    @Bean
    @StepScope
    public ItemStreamReader<AlfrescoNode> reindexByDateItemReader(final AlfrescoMetadataRepository metadataRepository,
            @Value("#{jobParameters['fromTime']}") final Long fromTimeParameter,
            @Value("#{jobParameters['toTime']}") final Long toTimeParameter,
            final ObjectProvider<PageReadFailureListener> pageReadFailureListenerProvider)
    {
        // A job parameter wins over the property. With a fromTime parameter of 1000 and
        // alfresco.reindex.fromTime of 500, the window starts at 1000. A parameter that is absent
        // resolves to null and falls back to the property.
        final Long fromTime = fromTimeParameter != null ? fromTimeParameter : reindexingProperties.getFromTime();
        final Long toTime = toTimeParameter != null ? toTimeParameter : reindexingProperties.getToTime();
        // A bound that is still null after the fallback fails reader creation, and with it the
        // step, with this message.
        if (fromTime == null || toTime == null)
        {
            throw new IllegalStateException("reindexByDate needs alfresco.reindex.fromTime and alfresco.reindex.toTime");
        }
        // The page read failure listener is optional: getIfAvailable gives null when no such bean
        // exists, and the reader receives that null.
        final var reader = new AlfrescoTimestampRangeItemReader(metadataRepository, fromTime, toTime,
                pageReadFailureListenerProvider.getIfAvailable());
        // Sets how many nodes one database page holds; this is separate from batchSize, the items
        // per chunk.
        reader.setPageSize(reindexingProperties.getPageSize());
        return reader;
    }
}
