/*
 * Wires continuous mode around one shared `ContinuousReindexingMonitor`, which feeds the heartbeat
 * listener, the metrics and the reindexing service. The watermark store is bootstrapped inside its
 * own factory method, before the service that depends on it can be built. The store and the
 * service are guarded by the same `jobName` condition, so they appear or disappear together. The
 * monitor, listeners and metrics are registered in either case.
 */
package org.alfresco.elasticsearch.batchindexing.config;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.List;

import org.alfresco.elasticsearch.db.connector.AlfrescoMetadataRepository;
import org.alfresco.elasticsearch.batchindexing.ContinuousReindexingService;
import org.alfresco.elasticsearch.batchindexing.ElasticsearchWatermarkStore;
import org.alfresco.elasticsearch.batchindexing.WatermarkAccessException;
import org.alfresco.elasticsearch.batchindexing.WatermarkBootstrap;
import org.alfresco.elasticsearch.batchindexing.listeners.CacheInvalidationListener;
import org.alfresco.elasticsearch.batchindexing.listeners.ProgressHeartbeatListener;
import org.alfresco.elasticsearch.batchindexing.metrics.ContinuousReindexingMetrics;
import org.alfresco.elasticsearch.batchindexing.observability.ContinuousReindexingMonitor;
import org.alfresco.elasticsearch.batchindexing.observability.ReindexCycleListener;
import org.alfresco.indexing.shared.ElasticsearchProperties;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.springframework.batch.core.job.Job;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Wires the beans that the continuous mode needs: the watermark store (bootstrapped
 * through {@link WatermarkBootstrap} on creation), the reindexing service, the cache
 * invalidation listener, the heartbeat listener, the monitor and the metrics.
 *
 * <p>The watermark store and the reindexing service are only registered when
 * {@code alfresco.reindex.jobName} is empty.
 */
@Configuration
public class ContinuousReindexingConfig {

    /**
     * Create the cache invalidation listener for continuous mode.
     */
    @Bean
    public CacheInvalidationListener cacheInvalidationListener(final AlfrescoMetadataRepository metadataRepository) {
        return new CacheInvalidationListener(metadataRepository);
    }

    /**
     * The SpEL expression substitutes the `alfresco.reindex.jobName` placeholder, which defaults
     * to empty. Any non-empty job name, such as `reindexByIdJob`, makes `''...isEmpty()` false and
     * skips this bean.
     */
    @Bean
    @ConditionalOnExpression("'${alfresco.reindex.jobName:}'.isEmpty()")
    public ElasticsearchWatermarkStore elasticsearchWatermarkStore(final OpenSearchClient openSearchClient,
            final ContinuousReindexingProperties continuousReindexingProperties,
            final ElasticsearchProperties elasticsearchProperties,
            final AlfrescoMetadataRepository metadataRepository)
            throws WatermarkAccessException {
        // The retry delay is passed in milliseconds, so the default of two seconds becomes 2000.
        final var store = new ElasticsearchWatermarkStore(
                openSearchClient,
                continuousReindexingProperties.getWatermarkIndexName(),
                continuousReindexingProperties.getWatermarkRetryMaxAttempts(),
                continuousReindexingProperties.getWatermarkRetryDelay().toMillis());
        // Bootstrap runs before `store` is returned, so no other bean can receive an
        // unbootstrapped store. A `WatermarkAccessException` thrown here stops bean creation and,
        // with it, context startup.
        new WatermarkBootstrap(store, openSearchClient, continuousReindexingProperties,
                elasticsearchProperties, metadataRepository).bootstrap();
        return store;
    }

    /**
     * Spring injects every `ReindexCycleListener` bean into this list, so a new listener only
     * needs to be declared as a bean to be registered.
     */
    @Bean
    public ContinuousReindexingMonitor continuousReindexingMonitor(
            final ContinuousReindexingProperties continuousReindexingProperties,
            final List<ReindexCycleListener> cycleListeners) {
        return new ContinuousReindexingMonitor(continuousReindexingProperties, cycleListeners);
    }

    /**
     * `destroy` is called when the context shuts down. `TERMINATE_JVM` is the policy constant from
     * `ContinuousReindexingService` that this bean is built with. The bean needs the watermark
     * store, which carries the same condition, so the two are skipped together.
     */
    @Bean(destroyMethod = "destroy")
    @ConditionalOnExpression("'${alfresco.reindex.jobName:}'.isEmpty()")
    public ContinuousReindexingService continuousReindexingService(final JobLauncher jobLauncher,
            final Job reindexByDateJob,
            final ElasticsearchWatermarkStore watermarkStore,
            final ContinuousReindexingProperties continuousReindexingProperties,
            final ContinuousReindexingMonitor monitor) {
        return new ContinuousReindexingService(jobLauncher, reindexByDateJob, watermarkStore,
                continuousReindexingProperties, ContinuousReindexingService.TERMINATE_JVM, monitor);
    }

    /**
     * The heartbeat listener and the metrics below receive the same monitor singleton as the
     * service, so they observe one shared state.
     */
    @Bean
    public ProgressHeartbeatListener progressHeartbeatListener(final ContinuousReindexingMonitor monitor) {
        return new ProgressHeartbeatListener(monitor);
    }

    @Bean
    public ContinuousReindexingMetrics continuousReindexingMetrics(final ContinuousReindexingMonitor monitor,
            final MeterRegistry meterRegistry) {
        return new ContinuousReindexingMetrics(monitor, meterRegistry);
    }

}
