/*
 * Assembles the chunk writer for batch indexing. The content writer is built from transform,
 * modify-port and metrics beans plus two settings. The `writer` bean then decides which delegates
 * it holds by reading the cascade and indexing flags once, when the bean is created. At runtime
 * each chunk of `ReindexingEvent` passes through the delegates in the order they were added. All
 * three indexing writers report to the same `ChunkWriteMetricsAccumulator` under different labels.
 */
package org.alfresco.elasticsearch.batchindexing.config;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.elasticsearch.batchindexing.cascade.CascadeCollectorWriter;
import org.alfresco.elasticsearch.batchindexing.domain.transform.ContentTransformClient;
import org.alfresco.elasticsearch.batchindexing.writers.ContentTransformDirectWriter;
import org.alfresco.elasticsearch.batchindexing.writers.ContentTransformFailureListener;
import org.alfresco.indexing.shared.opensearch.ElasticsearchContentModifyPort;
import org.alfresco.metrics.MetricsBeansConfig;
import org.alfresco.reindexing.config.ReindexWriterConfig;
import org.alfresco.reindexing.config.ReindexingCoreProperties;
import org.alfresco.reindexing.config.SharedBatchProcessingConfig;
import org.alfresco.reindexing.domain.transform.ContentTransformSupportService;
import org.alfresco.reindexing.model.ReindexingEvent;
import org.alfresco.reindexing.writers.ChunkWriteMetricsAccumulator;
import org.alfresco.reindexing.writers.ElasticsearchPathWriter;
import org.alfresco.reindexing.writers.ElasticsearchRepoEventItemWriter;
import org.alfresco.reindexing.writers.MetricsTrackingItemWriter;
import org.springframework.batch.infrastructure.item.ItemWriter;
import org.springframework.batch.infrastructure.item.support.CompositeItemWriter;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Batch infrastructure wiring for batch indexing.
 *
 * <p>Imports {@link SharedBatchProcessingConfig},
 * {@link org.alfresco.reindexing.config.ReindexWriterConfig} and {@link MetricsBeansConfig},
 * and builds the composite {@code "writer"} bean.
 *
 * <p>The composite writer folds in:
 * <ul>
 *   <li>{@link CascadeCollectorWriter} when the cascade is enabled;</li>
 *   <li>{@link ElasticsearchRepoEventItemWriter} when metadata indexing is enabled;</li>
 *   <li>{@link ElasticsearchPathWriter} when path indexing is enabled;</li>
 *   <li>{@link ContentTransformDirectWriter} when content indexing is enabled.</li>
 * </ul>
 * The indexing writers are wrapped in {@link MetricsTrackingItemWriter}.
 */
@Configuration
@Import({SharedBatchProcessingConfig.class, ReindexWriterConfig.class, MetricsBeansConfig.class})
public class BatchIndexingBatchConfig {

    /**
     * Create the direct content writer for batch indexing.
     *
     * <p>The failure listener is optional and passed as {@code null} when no bean is available.
     */
    @Bean
    public ContentTransformDirectWriter contentTransformDirectWriter(
            final ContentTransformSupportService contentTransformSupportService,
            final ContentTransformClient contentTransformClient,
            final ElasticsearchContentModifyPort contentModifyPort,
            final ChunkWriteMetricsAccumulator chunkWriteMetricsAccumulator,
            @Value("${alfresco.storeRef:workspace://SpacesStore/}") final String storeRef,
            @Value("${alfresco.content.transform.writeConcurrency:1}") final int writeConcurrency,
            final ObjectProvider<ContentTransformFailureListener> contentTransformFailureListener) {
        return new ContentTransformDirectWriter(
                contentTransformSupportService,
                contentTransformClient,
                contentModifyPort,
                storeRef,
                writeConcurrency,
                chunkWriteMetricsAccumulator,
                contentTransformFailureListener.getIfAvailable());
    }

    // The empty `destroyMethod` turns off Spring's inferred close/shutdown call, so context
    // shutdown does not invoke any close method on the composite. The delegates are separate
    // beans, and their own lifecycles still apply.
    @SuppressWarnings({"java:S1452", "unchecked"})
    @Bean(destroyMethod = "")
    public ItemWriter<ReindexingEvent> writer(final ReindexingCoreProperties elasticsearchReindexProperties,
            final ElasticsearchRepoEventItemWriter elasticsearchRepoEventItemWriter,
            final ContentTransformDirectWriter contentTransformDirectWriter,
            final ElasticsearchPathWriter elasticsearchPathWriter,
            final CascadeProperties cascadeProperties,
            final CascadeCollectorWriter cascadeCollectorWriter,
            final ChunkWriteMetricsAccumulator chunkWriteMetricsAccumulator) {
        // The delegate list is built once, at bean creation, so changing an indexing flag later
        // needs a context restart to take effect.
        final var repoEventCompositeItemWriter = new CompositeItemWriter<ReindexingEvent>();
        final List<ItemWriter<? super ReindexingEvent>> writers = new ArrayList<>();
        // The cascade collector goes first because the composite calls delegates in list order. It
        // therefore sees every chunk before the indexing writers send it to the index.
        if (cascadeProperties.isEnabled()) {
            writers.add(cascadeCollectorWriter);
        }
        // Each indexing writer is wrapped with a label (`metadata`, `path`, `content`) that
        // separates its timings in the shared accumulator. A disabled flag simply leaves that
        // writer out. If every flag is false, the composite has no delegates.
        if (elasticsearchReindexProperties.isMetadataIndexingEnabled()) {
            writers.add(new MetricsTrackingItemWriter(elasticsearchRepoEventItemWriter,
                    chunkWriteMetricsAccumulator, "metadata"));
        }
        if (elasticsearchReindexProperties.isPathIndexingEnabled()) {
            writers.add(new MetricsTrackingItemWriter(elasticsearchPathWriter,
                    chunkWriteMetricsAccumulator, "path"));
        }
        if (elasticsearchReindexProperties.isContentIndexingEnabled()) {
            writers.add(new MetricsTrackingItemWriter(contentTransformDirectWriter,
                    chunkWriteMetricsAccumulator, "content"));
        }
        repoEventCompositeItemWriter.setDelegates(writers);
        return repoEventCompositeItemWriter;
    }

}
