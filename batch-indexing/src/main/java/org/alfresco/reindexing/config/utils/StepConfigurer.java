/*
 * Builds the chunk-oriented steps of the node jobs and gives them one shared setup for retries,
 * skips and threads. buildStep puts the reader, processor, writer and listeners on a
 * ChunkOrientedStepBuilder sized by the configured batch size. It then passes that builder to
 * withRetrySkipAndMultithreadSettings and builds it. That second method only changes the builder,
 * so it must run before build(). Retries are counted per step name in ReindexingMetrics, and each
 * SkipListener bean from the provider is attached to the step.
 */
package org.alfresco.reindexing.config.utils;

import org.alfresco.metrics.ReindexingMetrics;
import org.alfresco.reindexing.config.ReindexingCoreProperties;
import org.alfresco.reindexing.processors.UnresolvedNamespaceException;
import org.springframework.batch.core.listener.SkipListener;
import org.springframework.batch.core.listener.StepListener;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.step.Step;
import org.springframework.batch.core.step.builder.ChunkOrientedStepBuilder;
import org.springframework.batch.infrastructure.item.ItemProcessor;
import org.springframework.batch.infrastructure.item.ItemReader;
import org.springframework.batch.infrastructure.item.ItemWriter;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.retry.RetryListener;
import org.springframework.core.retry.RetryPolicy;
import org.springframework.core.retry.Retryable;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.util.backoff.ExponentialBackOff;

/**
 * The retry, skip and thread settings that every node step shares.
 */
public final class StepConfigurer
{
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private StepConfigurer()
    {
    }

    /**
     * A node step as the node jobs build it: chunks of {@code batchSize}, the given listeners, and
     * the settings below.
     */
    public static <I, O> Step buildStep(final String stepName, final JobRepository jobRepository,
            final ReindexingCoreProperties reindexingProperties, final ItemReader<I> reader,
            final ItemProcessor<I, O> processor, final ItemWriter<O> writer, final ExponentialBackOff exponentialBackOff,
            final ThreadPoolTaskExecutor taskExecutor, final ReindexingMetrics reindexingMetrics,
            final ObjectProvider<SkipListener<?, ?>> skipListenerProvider, final StepListener... listeners)
    {
        // The batch size is the chunk size: each chunk holds up to getBatchSize() items and goes
        // to the writer in one call.
        final var stepBuilder = new ChunkOrientedStepBuilder<I, O>(stepName, jobRepository, reindexingProperties.getBatchSize())
                .reader(reader)
                .processor(processor)
                .writer(writer);
        // Listeners are registered in the order given.
        for (StepListener listener : listeners)
        {
            stepBuilder.listener(listener);
        }
        // Fault tolerance and the executor are applied to the same builder before build(), so the
        // built step carries them.
        withRetrySkipAndMultithreadSettings(stepBuilder, stepName, reindexingProperties, exponentialBackOff, taskExecutor,
                reindexingMetrics, skipListenerProvider);
        return stepBuilder.build();
    }

    /**
     * Failed items are retried with the back-off (an unresolved namespace never is), then skipped,
     * except for a terminal {@link UnresolvedNamespaceException}, which fails the step. Every
     * SkipListener bean is told of the skips. More than one thread runs the chunks on the executor.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <I, O> void withRetrySkipAndMultithreadSettings(final ChunkOrientedStepBuilder<I, O> stepBuilder,
            final String stepName, final ReindexingCoreProperties reindexingProperties,
            final ExponentialBackOff exponentialBackOff, final ThreadPoolTaskExecutor taskExecutor,
            final ReindexingMetrics reindexingMetrics, final ObjectProvider<SkipListener<?, ?>> skipListenerProvider)
    {
        // UnresolvedNamespaceException is excluded from retries, so it goes straight to the skip
        // policy. Other exceptions are retried with waits from the back-off. The skip policy
        // ignores skipCount, so skips have no limit: any throwable is skipped unless it is a
        // terminal UnresolvedNamespaceException.
        stepBuilder.faultTolerant()
                .retryPolicy(RetryPolicy.builder()
                        .backOff(exponentialBackOff)
                        .excludes(UnresolvedNamespaceException.class)
                        .build())
                .retryListener(new RetryListener()
                {
                    @Override
                    public void beforeRetry(RetryPolicy retryPolicy, Retryable<?> retryable)
                    {
                        // Counted once for each retry attempt under the step's name, before that
                        // attempt runs.
                        reindexingMetrics.incrementRetried(stepName);
                    }
                })
                .skipPolicy((throwable, skipCount) ->
                        !(throwable instanceof UnresolvedNamespaceException unresolved && unresolved.isTerminal()));
        // orderedStream yields the beans in their declared order. The raw cast is what the
        // unchecked suppression covers, since the builder expects SkipListener<I, O>.
        skipListenerProvider.orderedStream().forEach(listener -> stepBuilder.skipListener((SkipListener) listener));
        // With 1 thread or fewer, the step stays single-threaded and the executor is not used.
        // Above 1, chunks run concurrently, which is why the node readers synchronize read().
        if (reindexingProperties.getThreads() > 1)
        {
            stepBuilder.taskExecutor(taskExecutor);
        }
    }
}
