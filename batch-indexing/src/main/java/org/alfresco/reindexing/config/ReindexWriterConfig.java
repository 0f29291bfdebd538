/*
 * Creates the beans that write to the search engine, together with the metrics accumulator they
 * share. These are the node event writer, the path writer, the content port and the content
 * transform support service. Both writers take the same ChunkWriteMetricsAccumulator, which
 * WriteMetricsFlushListener also receives, and each writer gets its bulk item failure listeners as
 * an ordered list. Building the node event writer first puts the index template, so the template
 * exists before that writer is handed to any step.
 */
package org.alfresco.reindexing.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import jakarta.json.stream.JsonParser;

import lombok.extern.slf4j.Slf4j;

import org.alfresco.elasticsearch.db.connector.AlfrescoMetadataRepository;
import org.alfresco.elasticsearch.db.connector.PrefixUriMapper;
import org.alfresco.indexing.shared.ElasticsearchProperties;
import org.alfresco.indexing.shared.opensearch.ElasticsearchContentModifyPort;
import org.alfresco.reindexing.domain.transform.ContentTransformSupportService;
import org.alfresco.reindexing.writers.BulkItemFailureListener;
import org.alfresco.reindexing.writers.ChunkWriteMetricsAccumulator;
import org.alfresco.reindexing.writers.ElasticsearchPathWriter;
import org.alfresco.reindexing.writers.ElasticsearchRepoEventItemWriter;
import org.alfresco.reindexing.writers.PathBulkItemFailureListener;
import org.opensearch.client.json.JsonpMapper;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch.indices.put_index_template.IndexTemplateMapping;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;

/**
 * The indexing writers and what they share. The node index is never created here: an index
 * template for its name is put at start-up, and applies when the first write creates the index.
 */
@Slf4j
@Configuration
public class ReindexWriterConfig
{
    /** The mappings of the node index: strings as keyword, the *_LAST_UPDATE fields as long, the text as text. */
    static final String INDEX_TEMPLATE_RESOURCE = "index-template.json";

    /**
     * A singleton shared by both writers and the flush listener. All three must get this same
     * instance for the flushed numbers to match what the writers added.
     */
    @Bean
    public ChunkWriteMetricsAccumulator chunkWriteMetricsAccumulator()
    {
        return new ChunkWriteMetricsAccumulator();
    }

    /**
     * Puts the node index template first, once per start.
     */
    @Bean
    public ElasticsearchRepoEventItemWriter elasticsearchRepoEventItemWriter(final OpenSearchClient openSearchClient,
            final ElasticsearchProperties elasticsearchProperties,
            final AlfrescoMetadataRepository metadataRepository,
            final ChunkWriteMetricsAccumulator chunkWriteMetricsAccumulator,
            final ObjectProvider<BulkItemFailureListener> bulkItemFailureListeners)
    {
        // The template is put while this bean is built. A search engine that cannot be reached, or
        // that rejects the template, therefore fails application start rather than the first
        // write.
        putIndexTemplate(openSearchClient, elasticsearchProperties.getIndexName());
        // orderedStream sorts the failure listener beans by their declared order, and toList gives
        // an empty list when no such bean exists.
        return new ElasticsearchRepoEventItemWriter(openSearchClient, elasticsearchProperties, metadataRepository,
                chunkWriteMetricsAccumulator, bulkItemFailureListeners.orderedStream().toList());
    }

    @Bean
    public ElasticsearchPathWriter elasticsearchPathWriter(final OpenSearchClient openSearchClient,
            final ElasticsearchProperties elasticsearchProperties,
            final AlfrescoMetadataRepository metadataRepository,
            final PrefixUriMapper prefixUriMapper,
            final ChunkWriteMetricsAccumulator chunkWriteMetricsAccumulator,
            final ObjectProvider<PathBulkItemFailureListener> pathBulkItemFailureListeners)
    {
        // Also receives the prefix mapper, which turns a namespace URI back into its prefix. Its
        // failure listeners are a separate type from the node writer's and are ordered the same
        // way.
        return new ElasticsearchPathWriter(openSearchClient, elasticsearchProperties, metadataRepository,
                prefixUriMapper, chunkWriteMetricsAccumulator, pathBulkItemFailureListeners.orderedStream().toList());
    }

    @Bean
    public ElasticsearchContentModifyPort elasticsearchContentModifyPort(final OpenSearchClient openSearchClient,
            final ElasticsearchProperties elasticsearchProperties)
    {
        // Shares the client and the index name with the writers, so the content updates go to the
        // same node index.
        return new ElasticsearchContentModifyPort(openSearchClient, elasticsearchProperties);
    }

    @Bean
    public ContentTransformSupportService contentTransformSupportService()
    {
        return new ContentTransformSupportService();
    }

    /**
     * PUT _index_template/{indexName} with the index name as its only pattern and the mappings of
     * {@link #INDEX_TEMPLATE_RESOURCE}.
     */
    static void putIndexTemplate(final OpenSearchClient openSearchClient, final String indexName)
    {
        // Uses the client's own JSON mapper, so the template resource is parsed with the same
        // settings the client uses for its requests.
        final JsonpMapper mapper = openSearchClient._transport().jsonpMapper();
        try (InputStream in = new ClassPathResource(INDEX_TEMPLATE_RESOURCE).getInputStream();
                JsonParser parser = mapper.jsonProvider().createParser(in))
        {
            // The resource must hold a body in the shape IndexTemplateMapping deserializes. A
            // missing resource makes getInputStream throw an IOException, which the catch below
            // rethrows unchecked.
            final IndexTemplateMapping template = IndexTemplateMapping._DESERIALIZER.deserialize(parser, mapper);
            // The template's name and its only index pattern are both the index name, so it
            // matches that index alone. A put under an existing name replaces the stored template,
            // so each start overwrites the one put before.
            openSearchClient.indices().putIndexTemplate(r -> r.name(indexName).indexPatterns(indexName).template(template));
            log.info("Index template '{}' put for index '{}'", indexName, indexName);
        }
        catch (IOException e)
        {
            // Rethrown unchecked, which aborts creation of the node writer bean and with it
            // application start.
            throw new UncheckedIOException("Could not put the index template for '" + indexName + "'", e);
        }
    }
}
