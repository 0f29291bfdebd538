/*
 * Registers a single `DlqWriter` and `DlqReader` on the configured index, plus a set of failure
 * listeners. Each listener receives the same writer singleton, so every failure type is recorded
 * in one index. The reader uses the same index name as the writer.
 */
package org.alfresco.elasticsearch.batchindexing.config;

import org.alfresco.elasticsearch.batchindexing.DlqReader;
import org.alfresco.elasticsearch.batchindexing.DlqWriter;
import org.alfresco.elasticsearch.batchindexing.listeners.DlqBulkItemFailureListener;
import org.alfresco.elasticsearch.batchindexing.listeners.DlqContentTransformFailureListener;
import org.alfresco.elasticsearch.batchindexing.listeners.DlqPageReadFailureListener;
import org.alfresco.elasticsearch.batchindexing.listeners.DlqPathBulkItemFailureListener;
import org.alfresco.elasticsearch.batchindexing.listeners.DlqSkipListener;
import org.alfresco.elasticsearch.batchindexing.listeners.DlqUnresolvedNamespaceListener;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Wires the dead-letter queue (DLQ) infrastructure.
 *
 * <p>Gated by {@code alfresco.reindex.dead-letter.enabled} (default {@code true}).
 * When disabled, no DLQ beans are registered.
 */
@Configuration
@ConditionalOnProperty(prefix = "alfresco.reindex.dead-letter", name = "enabled", havingValue = "true",
        matchIfMissing = true)
public class DeadLetterConfig {

    /**
     * `ensureIndexExists()` runs while the bean is being created, before the writer is injected
     * into any listener below.
     */
    @Bean
    public DlqWriter dlqWriter(final OpenSearchClient openSearchClient,
            final DeadLetterProperties dlqProperties) {
        final var writer = new DlqWriter(openSearchClient, dlqProperties.getIndexName());
        writer.ensureIndexExists();
        return writer;
    }

    /**
     * The reader reads the same `getIndexName()` the writer writes to, so the two stay paired as
     * long as both use `DeadLetterProperties`.
     */
    @Bean
    public DlqReader dlqReader(final OpenSearchClient openSearchClient,
            final DeadLetterProperties dlqProperties) {
        return new DlqReader(openSearchClient, dlqProperties.getIndexName());
    }

    /**
     * Each listener depends only on `DlqWriter`, so it cannot be created without the writer's
     * index check having run first.
     */
    @Bean
    public DlqSkipListener dlqSkipListener(final DlqWriter dlqWriter) {
        return new DlqSkipListener(dlqWriter);
    }

    @Bean
    public DlqBulkItemFailureListener dlqBulkItemFailureListener(final DlqWriter dlqWriter) {
        return new DlqBulkItemFailureListener(dlqWriter);
    }

    @Bean
    public DlqPathBulkItemFailureListener dlqPathBulkItemFailureListener(final DlqWriter dlqWriter) {
        return new DlqPathBulkItemFailureListener(dlqWriter);
    }

    @Bean
    public DlqUnresolvedNamespaceListener dlqUnresolvedNamespaceListener(final DlqWriter dlqWriter) {
        return new DlqUnresolvedNamespaceListener(dlqWriter);
    }

    @Bean
    public DlqPageReadFailureListener dlqPageReadFailureListener(final DlqWriter dlqWriter) {
        return new DlqPageReadFailureListener(dlqWriter);
    }

    /**
     * This listener receives the same writer as the others, so content transform failures are
     * recorded in the same dead-letter index.
     */
    @Bean
    public DlqContentTransformFailureListener dlqContentTransformFailureListener(final DlqWriter dlqWriter) {
        return new DlqContentTransformFailureListener(dlqWriter);
    }
}
