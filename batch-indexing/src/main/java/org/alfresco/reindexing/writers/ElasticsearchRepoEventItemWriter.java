/*
 * Turns each reindexing event of a chunk into one bulk operation and sends them all to the
 * configured index in a single request. A node whose type is the processor's deleted-node type
 * becomes a delete by uuid. Any other node becomes an upsert of a metadata document built from its
 * node resource, with property names rewritten and cm:taggable uuids resolved to tag names through
 * the metadata repository. The static bulk and isFailure helpers pair each response item with its
 * event by position. For each failed item, notifyFailure logs a warning and tells every listener,
 * and the success and failure counts go to the shared accumulator under a label.
 */
package org.alfresco.reindexing.writers;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import lombok.extern.slf4j.Slf4j;

import org.alfresco.elasticsearch.db.connector.AlfrescoMetadataRepository;
import org.alfresco.elasticsearch.db.connector.model.TagData;
import org.alfresco.indexing.shared.ElasticsearchProperties;
import org.alfresco.indexing.shared.utils.EventUtils;
import org.alfresco.reindexing.model.ReindexingEvent;
import org.alfresco.reindexing.processors.AlfrescoNodeProcessor;
import org.alfresco.repo.event.v1.model.NodeResource;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.ErrorCause;
import org.opensearch.client.opensearch.core.BulkRequest;
import org.opensearch.client.opensearch.core.BulkResponse;
import org.opensearch.client.opensearch.core.bulk.BulkOperation;
import org.opensearch.client.opensearch.core.bulk.BulkResponseItem;
import org.opensearch.client.opensearch.core.bulk.OperationType;
import org.springframework.batch.infrastructure.item.Chunk;
import org.springframework.batch.infrastructure.item.ItemWriter;

/**
 * Writes the metadata of each node of a chunk in one bulk request, keyed by node uuid: a partial
 * update with doc_as_upsert of {@code TYPE}, {@code ASPECT}, every property as
 * {@code prefix%3Alocal}, {@code TAG} and {@code METADATA_INDEXING_LAST_UPDATE}, so the fields of
 * the path and content writers are kept. A {@code sys:deleted} event deletes the document.
 */
@Slf4j
public class ElasticsearchRepoEventItemWriter implements ItemWriter<ReindexingEvent>
{
    /**
     * Label under which this writer's success and failure counts are recorded in the accumulator.
     */
    static final String LABEL = "metadata";
    /**
     * The values of this property are read as tag uuids to fill the TAG field.
     */
    static final String TAGGABLE_PROPERTY = "cm:taggable";

    private final OpenSearchClient openSearchClient;
    private final ElasticsearchProperties elasticsearchProperties;
    private final AlfrescoMetadataRepository metadataRepository;
    private final ChunkWriteMetricsAccumulator accumulator;
    /**
     * Every listener hears of every failed item; with an empty list a failure only produces the
     * warning log.
     */
    private final List<BulkItemFailureListener> failureListeners;

    public ElasticsearchRepoEventItemWriter(OpenSearchClient openSearchClient,
            ElasticsearchProperties elasticsearchProperties,
            AlfrescoMetadataRepository metadataRepository,
            ChunkWriteMetricsAccumulator accumulator,
            List<BulkItemFailureListener> failureListeners)
    {
        this.openSearchClient = openSearchClient;
        this.elasticsearchProperties = elasticsearchProperties;
        this.metadataRepository = metadataRepository;
        this.accumulator = accumulator;
        this.failureListeners = failureListeners;
    }

    @Override
    public void write(Chunk<? extends ReindexingEvent> chunk) throws IOException
    {
        List<? extends ReindexingEvent> events = chunk.getItems();
        // An empty chunk sends no request and records no counts.
        if (events.isEmpty())
        {
            return;
        }
        // The operations are mapped in event order, so operation i belongs to event i, which bulk
        // relies on when it pairs response items with events.
        bulk(openSearchClient, elasticsearchProperties.getIndexName(), events, events.stream().map(this::toOperation).toList(),
                accumulator, LABEL, this::notifyFailure);
    }

    /**
     * Sends the operations, one per event, in one bulk request; hands each failed item with its
     * event to onFailure and records the counts under the label.
     */
    static void bulk(OpenSearchClient openSearchClient, String indexName, List<? extends ReindexingEvent> events,
            List<BulkOperation> operations, ChunkWriteMetricsAccumulator accumulator, String label,
            BiConsumer<ReindexingEvent, ErrorCause> onFailure) throws IOException
    {
        BulkResponse response = openSearchClient.bulk(new BulkRequest.Builder()
                .index(indexName)
                .operations(operations)
                .build());

        // Response items come in the order of the operations.
        long failures = 0;
        // Item i is paired with events.get(i); the loop is bounded by the response size, not by
        // the event count.
        for (int i = 0; i < response.items().size(); i++)
        {
            BulkResponseItem item = response.items().get(i);
            if (isFailure(item))
            {
                failures++;
                onFailure.accept(events.get(i), item.error());
            }
        }
        // Successes are derived as events minus failures: a chunk of 10 with 2 failed items
        // records 8 and 2, and a delete answered with 404 counts as a success.
        accumulator.recordCount(label, events.size() - failures, failures);
    }

    /**
     * An item with an error, except a delete that found nothing to delete (404).
     */
    static boolean isFailure(BulkResponseItem item)
    {
        // A delete of a document that is already absent counts as done, so deleting a node that
        // was never indexed is not reported.
        if (item.operationType() == OperationType.Delete && item.status() == 404)
        {
            return false;
        }
        // Any other item is a failure only when it carries an error cause.
        return item.error() != null;
    }

    /**
     * The values of a single- or multi-valued property as strings; none when it is absent.
     */
    static List<String> asStrings(Object value)
    {
        if (value == null)
        {
            return List.of();
        }
        // Null elements of a collection are dropped and the rest stringified, so ["a", null, 3]
        // gives ["a", "3"]; a single value is wrapped, so "x" gives ["x"].
        if (value instanceof Collection<?> values)
        {
            return values.stream().filter(Objects::nonNull).map(String::valueOf).toList();
        }
        return List.of(String.valueOf(value));
    }

    private BulkOperation toOperation(ReindexingEvent event)
    {
        NodeResource node = event.getData().getResource();
        // Only the node id is used for a deleted node; its properties and aspects are not read.
        if (AlfrescoNodeProcessor.DELETED_NODE_TYPE.equals(node.getNodeType()))
        {
            return new BulkOperation.Builder().delete(d -> d.id(node.getId())).build();
        }
        Map<String, Object> document = toDocument(event, node);
        // With docAsUpsert the document is merged into an existing one or created when absent, so
        // fields written by other writers under the same id stay.
        return new BulkOperation.Builder().update(u -> u.id(node.getId()).document(document).docAsUpsert(true)).build();
    }

    private Map<String, Object> toDocument(ReindexingEvent event, NodeResource node)
    {
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("TYPE", node.getNodeType());
        // Null aspects become an empty list, so ASPECT is always sent and overwrites any earlier
        // value.
        document.put("ASPECT", node.getAspectNames() == null ? List.of() : new ArrayList<>(node.getAspectNames()));
        Map<String, Serializable> properties = node.getProperties() == null ? Map.of() : node.getProperties();
        // Each colon becomes %3A, so cm:name is stored as cm%3Aname; values go in as they are.
        properties.forEach((name, value) -> document.put(name.replace(":", "%3A"), value));
        // The lookup uses the original property map, keyed by the unrewritten name; a node without
        // cm:taggable gets an empty TAG list.
        document.put("TAG", tagNames(properties.get(TAGGABLE_PROPERTY)));
        // The event's timestamp is stored as the time of this metadata write; notifyFailure
        // reports the same value as the commit time.
        document.put("METADATA_INDEXING_LAST_UPDATE", EventUtils.getEventTimestamp(event));
        return document;
    }

    /**
     * The names of the tags whose uuids the {@code cm:taggable} property holds.
     */
    private List<String> tagNames(Serializable taggable)
    {
        // The whole tag map is fetched once per non-deleted node, and uuids missing from it are
        // dropped: taggable [u1, u2] with only u1 known as "red" gives ["red"].
        Map<String, TagData> tags = metadataRepository.getAllTags();
        return asStrings(taggable).stream().map(tags::get).filter(Objects::nonNull).map(TagData::getTagName).toList();
    }

    private void notifyFailure(ReindexingEvent event, ErrorCause error)
    {
        NodeResource node = event.getData().getResource();
        // The warning is logged before the listeners run, so it appears even if a listener throws.
        log.warn("Metadata bulk item failed for node {} (dbId {}): {} {}", node.getId(), event.getNodeDbId(),
                error.type(), error.reason());
        // The event timestamp is passed on as the source commit time of the failed item.
        long commitTimeMs = EventUtils.getEventTimestamp(event);
        failureListeners.forEach(listener -> listener.onBulkItemFailure(event.getNodeDbId(), node.getId(),
                commitTimeMs, error.type(), error.reason()));
    }
}
