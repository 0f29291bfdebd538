/*
 * Wires the Spring Batch job that retries dead-lettered items. A scan tasklet asks DlqDrainService
 * which DB IDs to retry. A chunk step then loads those nodes from the metadata repository and
 * passes them through the shared processor and writer. A final tasklet lets DlqDrainService clean
 * up. One DlqDrainService bean is shared by all three steps and by the step-scoped reader. The
 * scan's result reaches the reader because the reader is created only after the scan step ends.
 * These beans exist only while dead-letter handling is enabled, which includes when the property
 * is absent.
 */
package org.alfresco.elasticsearch.batchindexing.config;

import org.alfresco.elasticsearch.db.connector.AlfrescoMetadataRepository;
import org.alfresco.elasticsearch.db.connector.model.AlfrescoNode;
import org.alfresco.elasticsearch.batchindexing.DlqDrainService;
import org.alfresco.elasticsearch.batchindexing.DlqReader;
import org.alfresco.elasticsearch.batchindexing.DlqWriter;
import org.alfresco.elasticsearch.batchindexing.readers.AlfrescoExplicitIdSetItemReader;
import org.alfresco.metrics.ReindexingMetrics;
import org.alfresco.reindexing.config.ReindexingCoreProperties;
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
import org.springframework.batch.core.job.parameters.RunIdIncrementer;
import org.springframework.batch.core.listener.SkipListener;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.Step;
import org.springframework.batch.core.step.StepContribution;
import org.springframework.batch.core.step.builder.ChunkOrientedStepBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.infrastructure.item.ItemProcessor;
import org.springframework.batch.infrastructure.item.ItemReader;
import org.springframework.batch.infrastructure.item.ItemStreamReader;
import org.springframework.batch.infrastructure.item.ItemWriter;
import org.springframework.batch.infrastructure.repeat.RepeatStatus;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.util.backoff.ExponentialBackOff;

/**
 * Spring Batch job configuration for the one-shot reindex DLQ recovery mode.
 *
 * <p>The job runs three steps in order:
 * <ul>
 *   <li>a scan step that lets {@link DlqDrainService} collect the DB IDs to retry,</li>
 *   <li>a chunk-oriented reindex step that reads those explicit DB IDs page by page and reuses the
 *       regular processor and writer, and</li>
 *   <li>a cleanup step that calls {@link DlqDrainService#cleanup()}.</li>
 * </ul>
 */
@Configuration
@ConditionalOnProperty(prefix = "alfresco.reindex.dead-letter", name = "enabled", havingValue = "true",
        matchIfMissing = true)
public class OneShotReindexDlqConfig
{
    /**
     * Supplies the chunk size, the page size and the retry, skip and thread settings handed to
     * StepConfigurer.
     */
    private final ReindexingCoreProperties reindexingProperties;

    public OneShotReindexDlqConfig(ReindexingCoreProperties reindexingProperties)
    {
        this.reindexingProperties = reindexingProperties;
    }

    /**
     * Singleton shared by the scan, reader and cleanup beans below, so whatever scan() leaves in
     * it is what getTargetDbIds() and cleanup() later see.
     */
    @Bean
    public DlqDrainService dlqDrainService(DlqReader dlqReader, DlqWriter dlqWriter,
                                           DlqRecoveryProperties dlqRecoveryProperties)
    {
        return new DlqDrainService(dlqReader, dlqWriter, dlqRecoveryProperties);
    }

    @Bean
    public Job reindexDlqJob(JobRepository jobRepository,
                             JobExitStatusAggregatorListener jobExitStatusAggregatorListener,
                             JobLifecycleListener jobLifecycleListener,
                             Step reindexDlqScanStep,
                             Step reindexDlqStep,
                             Step reindexDlqCleanupStep)
    {
        // RunIdIncrementer adds a fresh run.id on each launch, so the job can be started again
        // with otherwise identical parameters. The flow is strictly sequential: each next step
        // starts only when the previous one completes, so a failed reindex step also skips
        // cleanup.
        return new JobBuilder("reindexDlq", jobRepository)
                .incrementer(new RunIdIncrementer())
                .listener(jobExitStatusAggregatorListener)
                .listener(jobLifecycleListener)
                .flow(reindexDlqScanStep)
                .next(reindexDlqStep)
                .next(reindexDlqCleanupStep)
                .end()
                .build();
    }

    @Bean
    public Step reindexDlqScanStep(JobRepository jobRepository,
                                   @Qualifier("batchTransactionManager") PlatformTransactionManager transactionManager,
                                   DlqDrainService dlqDrainService)
    {
        // All the work happens in one call that returns FINISHED, so the tasklet runs once. An
        // exception from scan() fails the step and stops the job before any reindexing.
        Tasklet tasklet = (StepContribution contribution, ChunkContext chunkContext) ->
        {
            dlqDrainService.scan();
            return RepeatStatus.FINISHED;
        };

        return new StepBuilder("reindexDlqScanStep", jobRepository)
                .tasklet(tasklet, transactionManager)
                .build();
    }

    @Bean
    public Step reindexDlqStep(JobRepository jobRepository,
                               ItemReader<AlfrescoNode> reindexDlqItemReader,
                               ItemProcessor<AlfrescoNode, ReindexingEvent> processors,
                               @Qualifier("writer") ItemWriter<ReindexingEvent> writer,
                               ThreadPoolTaskExecutor reindexTaskExecutor,
                               ExponentialBackOff exponentialBackOff,
                               StepLifecycleListener stepLifecycleListener,
                               ReindexMetricsStepListener reindexMetricsStepListener,
                               ReadCountingListener readCountingListener,
                               FilterCountingListener filterCountingListener,
                               WriteMetricsFlushListener writeMetricsFlushListener,
                               ReindexingMetrics reindexingMetrics,
                               ObjectProvider<SkipListener<?, ?>> skipListenerProvider)
    {
        final String stepName = "reindexDlqStep";
        // The batch size is the chunk size, so items are processed and written in groups of that
        // many. For example, with batchSize 500, 1,200 nodes read give chunks of 500, 500 and 200.
        var stepBuilder = new ChunkOrientedStepBuilder<AlfrescoNode, ReindexingEvent>(stepName, jobRepository, reindexingProperties.getBatchSize())
                .listener(stepLifecycleListener)
                .listener(reindexMetricsStepListener)
                .listener(readCountingListener)
                .listener(filterCountingListener)
                .listener(writeMetricsFlushListener)
                .reader(reindexDlqItemReader)
                .processor(processors)
                .writer(writer);

        // Adds retry with the exponential backoff, skip handling with any available SkipListener
        // beans, and the task executor for multithreaded chunks, all keyed by the step name. It
        // runs before build(), so its settings are part of the built step.
        StepConfigurer.withRetrySkipAndMultithreadSettings(stepBuilder, stepName, reindexingProperties, exponentialBackOff, reindexTaskExecutor, reindexingMetrics, skipListenerProvider);
        return stepBuilder.build();
    }

    /**
     * Step scope makes Spring create this reader when reindexDlqStep starts rather than at context
     * startup. That way getTargetDbIds() is read after the scan step has run, whereas a plain
     * singleton would capture the IDs before any scan.
     */
    @Bean(name = "reindexDlqItemReader")
    @StepScope
    public ItemStreamReader<AlfrescoNode> reindexDlqItemReader(AlfrescoMetadataRepository metadataRepository,
                                                               DlqDrainService dlqDrainService,
                                                               ObjectProvider<PageReadFailureListener> pageReadFailureListenerProvider)
    {
        // The page read failure listener is optional: getIfAvailable() yields null when no such
        // bean exists.
        AlfrescoExplicitIdSetItemReader reader = new AlfrescoExplicitIdSetItemReader(
                metadataRepository,
                dlqDrainService.getTargetDbIds(),
                pageReadFailureListenerProvider.getIfAvailable());
        // Sets how many nodes each page read requests, independently of the chunk size. For
        // example, page size 100 with batch size 500 takes up to five page loads to fill one
        // chunk.
        reader.setPageSize(reindexingProperties.getPageSize());
        // The name prefixes the keys this stream keeps in the step execution context, so it must
        // stay unique among the step's streams.
        reader.setName("reindexDlqItemReader");
        return reader;
    }

    @Bean
    public Step reindexDlqCleanupStep(JobRepository jobRepository,
                                      @Qualifier("batchTransactionManager") PlatformTransactionManager transactionManager,
                                      DlqDrainService dlqDrainService)
    {
        // Reached only after the reindex step completes; returning FINISHED makes cleanup() a
        // single call.
        Tasklet tasklet = (StepContribution contribution, ChunkContext chunkContext) ->
        {
            dlqDrainService.cleanup();
            return RepeatStatus.FINISHED;
        };

        return new StepBuilder("reindexDlqCleanupStep", jobRepository)
                .tasklet(tasklet, transactionManager)
                .build();
    }
}
