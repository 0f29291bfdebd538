/*
 * Wires the reindexByIds job, which reindexes the nodes whose database ids are listed in
 * alfresco.reindex.ids. Like the date job, it runs the repository descriptor step first and then a
 * chunk step built by StepConfigurer.buildStep. That step uses the same shared processor, writer,
 * executor, back-off and listeners, except that no progress heartbeat listener is passed. The
 * step-scoped reader takes its ids from the bound properties, not from job parameters.
 */
package org.alfresco.reindexing.config;

import org.alfresco.elasticsearch.batchindexing.readers.AlfrescoExplicitIdSetItemReader;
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
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.util.backoff.ExponentialBackOff;

/**
 * The reindexByIds job: the nodes whose database ids {@code alfresco.reindex.ids} lists.
 */
@Configuration
public class ElasticsearchReindexByIdJobConfig
{
    /**
     * Supplies the id set and the page size to the reader, and is passed to StepConfigurer when
     * the step is built.
     */
    private final ReindexingCoreProperties reindexingProperties;

    public ElasticsearchReindexByIdJobConfig(final ReindexingCoreProperties reindexingProperties)
    {
        this.reindexingProperties = reindexingProperties;
    }

    @Bean
    public Job reindexByIdsJob(final JobRepository jobRepository,
            final JobExitStatusAggregatorListener jobExitStatusAggregatorListener,
            final JobLifecycleListener jobLifecycleListener,
            final Step repositoryDescriptorStep,
            final Step reindexByIdsStep)
    {
        // reindexByIds is one of the values alfresco.reindex.jobName accepts. The descriptor step
        // runs first, and a failure in it ends the job before any listed node is read.
        return new JobBuilder("reindexByIds", jobRepository)
                .listener(jobExitStatusAggregatorListener)
                .listener(jobLifecycleListener)
                .start(repositoryDescriptorStep)
                .next(reindexByIdsStep)
                .build();
    }

    @Bean
    public Step reindexByIdsStep(final JobRepository jobRepository,
            final ItemStreamReader<AlfrescoNode> reindexByIdsItemReader,
            final ItemProcessor<AlfrescoNode, ReindexingEvent> processors,
            @Qualifier("writer") final ItemWriter<ReindexingEvent> writer,
            final ThreadPoolTaskExecutor reindexTaskExecutor,
            final ExponentialBackOff exponentialBackOff,
            final StepLifecycleListener stepLifecycleListener,
            final ReindexMetricsStepListener reindexMetricsStepListener,
            final ReadCountingListener readCountingListener,
            final FilterCountingListener filterCountingListener,
            final WriteMetricsFlushListener writeMetricsFlushListener,
            final ReindexingMetrics reindexingMetrics,
            final ObjectProvider<SkipListener<?, ?>> skipListenerProvider)
    {
        // The same call as the date step without the progress heartbeat listener. The back-off
        // starts at retryInitialIntervalMs and doubles, for at most retryLimit attempts. The
        // executor runs threads workers, floored at one, so more than one thread processes chunks
        // in parallel.
        return StepConfigurer.buildStep("reindexByIdsStep", jobRepository, reindexingProperties,
                reindexByIdsItemReader, processors, writer, exponentialBackOff, reindexTaskExecutor, reindexingMetrics,
                skipListenerProvider, stepLifecycleListener, reindexMetricsStepListener, readCountingListener,
                filterCountingListener, writeMetricsFlushListener);
    }

    /**
     * Step scoped, so each step execution gets its own reader instance; this matters because a
     * reader keeps its read position in its own state.
     */
    @Bean
    @StepScope
    public ItemStreamReader<AlfrescoNode> reindexByIdsItemReader(final AlfrescoMetadataRepository metadataRepository,
            final ObjectProvider<PageReadFailureListener> pageReadFailureListenerProvider)
    {
        // The ids come straight from the bound properties. The default is an empty set, and an
        // optional page read failure listener that is absent arrives as null.
        final var reader = new AlfrescoExplicitIdSetItemReader(metadataRepository, reindexingProperties.getIds(),
                pageReadFailureListenerProvider.getIfAvailable());
        // The number of ids the reader handles per database page; this is separate from batchSize,
        // the items per chunk.
        reader.setPageSize(reindexingProperties.getPageSize());
        // Spring Batch uses an item stream's name as the prefix of the keys it saves in the
        // execution context, so naming the reader keeps its saved state under its own keys.
        reader.setName("reindexByIdsItemReader");
        return reader;
    }
}
