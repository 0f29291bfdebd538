/*
 * Builds the parts every node step shares and the first step of each node job. The processor turns
 * each AlfrescoNode into a ReindexingEvent, using the prefix mapper and the
 * alfresco.reindex.onUnresolvedNamespace setting. The task executor sizes the step's thread pool
 * from alfresco.reindex.threads. The listeners report into ReindexingMetrics, and the write flush
 * listener shares the writers' accumulator. The repository descriptor step reads the schema node
 * with a reader limited to one page and writes it with its own writer, in chunks of one.
 */
package org.alfresco.reindexing.config;

import java.util.List;

import org.alfresco.elasticsearch.db.connector.AlfrescoMetadataRepository;
import org.alfresco.elasticsearch.db.connector.NodeParams;
import org.alfresco.elasticsearch.db.connector.PrefixUriMapper;
import org.alfresco.elasticsearch.db.connector.model.AlfrescoNode;
import org.alfresco.metrics.ReindexingMetrics;
import org.alfresco.reindexing.listeners.FilterCountingListener;
import org.alfresco.reindexing.listeners.JobExitStatusAggregatorListener;
import org.alfresco.reindexing.listeners.JobLifecycleListener;
import org.alfresco.reindexing.listeners.ReadCountingListener;
import org.alfresco.reindexing.listeners.ReindexMetricsStepListener;
import org.alfresco.reindexing.listeners.StepLifecycleListener;
import org.alfresco.reindexing.listeners.WriteMetricsFlushListener;
import org.alfresco.reindexing.model.ReindexingEvent;
import org.alfresco.reindexing.processors.AlfrescoNodeProcessor;
import org.alfresco.reindexing.processors.UnresolvedNamespaceListener;
import org.alfresco.reindexing.readers.AbstractAlfrescoNodeReader;
import org.alfresco.reindexing.writers.ChunkWriteMetricsAccumulator;
import org.alfresco.reindexing.writers.RepositoryDescriptorItemWriter;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.step.Step;
import org.springframework.batch.core.step.builder.ChunkOrientedStepBuilder;
import org.springframework.batch.infrastructure.item.ItemProcessor;
import org.springframework.batch.infrastructure.item.ItemStreamReader;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * What every node step shares: the processor, the task executor, the listeners, and the step that
 * writes the repository descriptor node first in each node job.
 */
@Configuration
public class SharedBatchProcessingConfig
{
    /**
     * One singleton processor serves every node step, and with threads above one it also serves
     * concurrent chunks.
     */
    @Bean
    public ItemProcessor<AlfrescoNode, ReindexingEvent> processors(final PrefixUriMapper prefixUriMapper,
            final List<UnresolvedNamespaceListener> unresolvedNamespaceListeners,
            final ReindexingCoreProperties reindexingProperties)
    {
        // Only the text stop, in any letter case, gives true. For example, Stop gives true, while
        // skip (the default) or a mistyped value such as stopp gives false.
        return new AlfrescoNodeProcessor(prefixUriMapper, unresolvedNamespaceListeners,
                "stop".equalsIgnoreCase(reindexingProperties.getOnUnresolvedNamespace()));
    }

    @Bean
    public ThreadPoolTaskExecutor reindexTaskExecutor(final ReindexingCoreProperties reindexingProperties)
    {
        final ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // Core and max size are both threads, floored at one. With threads of 0 or a negative
        // value there is still one worker, and with threads of 4 there is a fixed pool of four.
        // The queue's default capacity is unbounded, so the pool does not grow past its core size.
        executor.setCorePoolSize(Math.max(1, reindexingProperties.getThreads()));
        executor.setMaxPoolSize(Math.max(1, reindexingProperties.getThreads()));
        // Worker threads are named reindex-1, reindex-2 and so on, as they appear in thread dumps
        // and log lines.
        executor.setThreadNamePrefix("reindex-");
        return executor;
    }

    @Bean
    public StepLifecycleListener stepLifecycleListener()
    {
        return new StepLifecycleListener();
    }

    @Bean
    public JobLifecycleListener jobLifecycleListener()
    {
        return new JobLifecycleListener();
    }

    @Bean
    public JobExitStatusAggregatorListener jobExitStatusAggregatorListener()
    {
        return new JobExitStatusAggregatorListener();
    }

    @Bean
    public ReindexMetricsStepListener reindexMetricsStepListener(final ReindexingMetrics reindexingMetrics)
    {
        return new ReindexMetricsStepListener(reindexingMetrics);
    }

    @Bean
    public ReadCountingListener readCountingListener(final ReindexingMetrics reindexingMetrics)
    {
        return new ReadCountingListener(reindexingMetrics);
    }

    @Bean
    public FilterCountingListener filterCountingListener(final ReindexingMetrics reindexingMetrics)
    {
        return new FilterCountingListener(reindexingMetrics);
    }

    /**
     * Gets the same accumulator instance as the two writers, so what the writers add is what this
     * listener flushes into the metrics.
     */
    @Bean
    public WriteMetricsFlushListener writeMetricsFlushListener(final ChunkWriteMetricsAccumulator chunkWriteMetricsAccumulator,
            final ReindexingMetrics reindexingMetrics)
    {
        return new WriteMetricsFlushListener(chunkWriteMetricsAccumulator, reindexingMetrics);
    }

    /**
     * Reads the repository descriptor node, the one that {@link NodeParams#searchForSchemaNode()}
     * returns.
     */
    @Bean
    @StepScope
    public ItemStreamReader<AlfrescoNode> repositoryDescriptorItemReader(final AlfrescoMetadataRepository metadataRepository)
    {
        // An anonymous subclass with a null page read failure listener. It always asks the
        // repository for the schema node's params.
        final AbstractAlfrescoNodeReader reader = new AbstractAlfrescoNodeReader(metadataRepository, null)
        {
            @Override
            protected NodeParams getParams()
            {
                return NodeParams.searchForSchemaNode();
            }

            @Override
            protected boolean needMoreNodes()
            {
                // Asks for more nodes only while getLastPageSize is below zero. Once a page has
                // been read and its size of zero or more recorded, no further page is fetched.
                return getLastPageSize() < 0;
            }
        };
        // Naming the reader gives its saved state in the step execution context its own key
        // prefix.
        reader.setName("repositoryDescriptorItemReader");
        return reader;
    }

    @Bean
    public Step repositoryDescriptorStep(final JobRepository jobRepository,
            final ItemStreamReader<AlfrescoNode> repositoryDescriptorItemReader,
            final ItemProcessor<AlfrescoNode, ReindexingEvent> processors,
            final RepositoryDescriptorItemWriter repositoryDescriptorItemWriter,
            final StepLifecycleListener stepLifecycleListener)
    {
        // With a chunk size of one, each descriptor event is written and committed on its own. No
        // retry, skip or executor is set, so a failing read, process or write fails this step, and
        // through the job's flow the whole job.
        return new ChunkOrientedStepBuilder<AlfrescoNode, ReindexingEvent>("repositoryDescriptorStep", jobRepository, 1)
                .listener(stepLifecycleListener)
                .reader(repositoryDescriptorItemReader)
                .processor(processors)
                .writer(repositoryDescriptorItemWriter)
                .build();
    }
}
