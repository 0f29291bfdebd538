package org.alfresco.reindexing.writers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.alfresco.elasticsearch.db.connector.AlfrescoMetadataRepository;
import org.alfresco.elasticsearch.db.connector.ChildAssocParams;
import org.alfresco.elasticsearch.db.connector.ParentChildAssociationOrdinality;
import org.alfresco.elasticsearch.db.connector.PrefixUriMapper;
import org.alfresco.elasticsearch.db.connector.model.ChildAssocMetaData;
import org.alfresco.elasticsearch.db.connector.model.Path;
import org.alfresco.indexing.shared.ElasticsearchProperties;
import org.alfresco.indexing.shared.utils.EventUtils;
import org.alfresco.reindexing.model.ReindexingEvent;
import org.alfresco.reindexing.processors.AlfrescoNodeProcessor;
import org.alfresco.repo.event.v1.model.NodeResource;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.ErrorCause;
import org.opensearch.client.opensearch.core.bulk.BulkOperation;
import org.springframework.batch.infrastructure.item.Chunk;
import org.springframework.batch.infrastructure.item.ItemWriter;
import org.springframework.dao.DataAccessException;

/**
 * Writes the path fields of each live node of a chunk in one bulk request of partial updates with
 * doc_as_upsert, keyed by node uuid. There is one path per parent association of the node, the
 * primary one first, each climbing from that parent to the root by primary associations:
 * <ul>
 *   <li>{@code PATH}: {@code /app:company_home/cm:folder/cm:doc.txt} (prefixed association names,
 *   root first, the node's own association last);</li>
 *   <li>{@code UNPREFIXED_PATH}: the same paths without prefixes, in the same order;</li>
 *   <li>{@code PARENT}: the uuids of the direct parents;</li>
 *   <li>{@code STANDARD_ANCESTOR}: the uuids of all ancestors on those paths;</li>
 *   <li>{@code CATEGORY_ANCESTOR}: the uuids of the categories in {@code cm:categories} and of
 *   their ancestors.</li>
 * </ul>
 */
@Slf4j
public class ElasticsearchPathWriter implements ItemWriter<ReindexingEvent>
{
    static final String LABEL = "path";
    static final String CATEGORIES_PROPERTY = "cm:categories";

    private static final Set<ParentChildAssociationOrdinality> PRIMARY = Set.of(ParentChildAssociationOrdinality.PRIMARY);
    private static final Set<ParentChildAssociationOrdinality> SECONDARY = Set.of(ParentChildAssociationOrdinality.SECONDARY);

    private final OpenSearchClient openSearchClient;
    private final ElasticsearchProperties elasticsearchProperties;
    private final AlfrescoMetadataRepository metadataRepository;
    private final PrefixUriMapper prefixUriMapper;
    private final ChunkWriteMetricsAccumulator accumulator;
    private final List<PathBulkItemFailureListener> failureListeners;

    public ElasticsearchPathWriter(OpenSearchClient openSearchClient,
            ElasticsearchProperties elasticsearchProperties,
            AlfrescoMetadataRepository metadataRepository,
            PrefixUriMapper prefixUriMapper,
            ChunkWriteMetricsAccumulator accumulator,
            List<PathBulkItemFailureListener> failureListeners)
    {
        this.openSearchClient = openSearchClient;
        this.elasticsearchProperties = elasticsearchProperties;
        this.metadataRepository = metadataRepository;
        this.prefixUriMapper = prefixUriMapper;
        this.accumulator = accumulator;
        this.failureListeners = failureListeners;
    }

    @Override
    public void write(Chunk<? extends ReindexingEvent> chunk) throws IOException
    {
        List<? extends ReindexingEvent> events = chunk.getItems().stream()
                .filter(event -> !AlfrescoNodeProcessor.DELETED_NODE_TYPE
                        .equals(event.getData().getResource().getNodeType()))
                .toList();
        if (events.isEmpty())
        {
            return;
        }
        List<BulkOperation> operations = new ArrayList<>();
        for (ReindexingEvent event : events)
        {
            Map<String, Object> document = toDocument(event);
            String id = event.getData().getResource().getId();
            operations.add(new BulkOperation.Builder().update(u -> u.id(id).document(document).docAsUpsert(true)).build());
        }
        ElasticsearchRepoEventItemWriter.bulk(openSearchClient, elasticsearchProperties.getIndexName(), events, operations,
                accumulator, LABEL, this::notifyFailure);
    }

    private Map<String, Object> toDocument(ReindexingEvent event)
    {
        long nodeDbId = event.getNodeDbId();
        List<ChildAssocMetaData> parents = new ArrayList<>(metadataRepository.getChildAssocMetaData(
                new ChildAssocParams(PRIMARY, nodeDbId, null)));
        parents.addAll(metadataRepository.getChildAssocMetaData(new ChildAssocParams(SECONDARY, nodeDbId, null)));

        List<String> paths = new ArrayList<>();
        List<String> unprefixedPaths = new ArrayList<>();
        Set<String> parentUuids = new LinkedHashSet<>();
        Set<String> ancestorUuids = new LinkedHashSet<>();
        for (ChildAssocMetaData parent : parents)
        {
            // Leaf to root: the node's association to this parent, then the parent's primary chain.
            List<ChildAssocMetaData> chain = new ArrayList<>();
            chain.add(parent);
            chain.addAll(primaryChain(parent.getParentId()));
            Path path = new Path(chain);
            paths.add(path.asString(prefixUriMapper));
            unprefixedPaths.add(path.asStringNoPrefix());
            parentUuids.add(parent.getParentUuid());
            chain.forEach(association -> ancestorUuids.add(association.getParentUuid()));
        }

        Set<String> categoryAncestorUuids = new LinkedHashSet<>();
        NodeResource node = event.getData().getResource();
        Object categories = node.getProperties() == null ? null : node.getProperties().get(CATEGORIES_PROPERTY);
        for (String categoryUuid : ElasticsearchRepoEventItemWriter.asStrings(categories))
        {
            categoryAncestorUuids.add(categoryUuid);
            Long categoryDbId = categoryDbId(categoryUuid);
            if (categoryDbId != null)
            {
                primaryChain(categoryDbId).forEach(association -> categoryAncestorUuids.add(association.getParentUuid()));
            }
        }

        Map<String, Object> document = new LinkedHashMap<>();
        document.put("PATH", paths);
        document.put("UNPREFIXED_PATH", unprefixedPaths);
        document.put("PARENT", new ArrayList<>(parentUuids));
        document.put("STANDARD_ANCESTOR", new ArrayList<>(ancestorUuids));
        document.put("CATEGORY_ANCESTOR", new ArrayList<>(categoryAncestorUuids));
        return document;
    }

    /**
     * The primary parent associations from the given node up to the root, leaf first; empty for
     * the root.
     */
    private List<ChildAssocMetaData> primaryChain(long nodeDbId)
    {
        List<ChildAssocMetaData> chain = new ArrayList<>();
        Optional<ChildAssocMetaData> next = primaryParent(nodeDbId);
        while (next.isPresent())
        {
            chain.add(next.get());
            next = primaryParent(next.get().getParentId());
        }
        return chain;
    }

    private Optional<ChildAssocMetaData> primaryParent(long nodeDbId)
    {
        return metadataRepository.getChildAssocMetaData(new ChildAssocParams(PRIMARY, nodeDbId, null)).stream().findFirst();
    }

    /**
     * The db id of a category, or null when the repository has no node with that uuid (its
     * ancestors are then left out).
     */
    private Long categoryDbId(String categoryUuid)
    {
        try
        {
            return metadataRepository.getDBIdFromNodeRef(categoryUuid);
        }
        catch (DataAccessException e)
        {
            log.warn("Category {} not found; its ancestors are not indexed: {}", categoryUuid, e.getMessage());
            return null;
        }
    }

    private void notifyFailure(ReindexingEvent event, ErrorCause error)
    {
        String uuid = event.getData().getResource().getId();
        log.warn("Path bulk item failed for node {} (dbId {}): {} {}", uuid, event.getNodeDbId(), error.type(),
                error.reason());
        long commitTimeMs = EventUtils.getEventTimestamp(event);
        failureListeners.forEach(listener -> listener.onPathBulkItemFailure(event.getNodeDbId(), uuid, commitTimeMs,
                error.type(), error.reason()));
    }
}
