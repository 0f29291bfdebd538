/*
 * Maps each AlfrescoNode read from the database to a ReindexingEvent that wraps a NodeResource. A
 * node marked as deleted becomes a bare event with only its node ref and the sys:deleted type. For
 * any other node, the type, aspects and property names are turned from namespace URIs into
 * prefixed names through PrefixUriMapper. If the type's namespace has no prefix, every
 * UnresolvedNamespaceListener is told, and then an UnresolvedNamespaceException is thrown,
 * terminal or not according to the constructor flag. The step's skip policy uses that flag to skip
 * the node or fail the step.
 */
package org.alfresco.reindexing.processors;

import java.io.Serializable;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.alfresco.elasticsearch.db.connector.PrefixUriMapper;
import org.alfresco.elasticsearch.db.connector.model.AlfrescoNode;
import org.alfresco.elasticsearch.db.connector.model.ContentMetadata;
import org.alfresco.elasticsearch.db.connector.model.NodeProperty;
import org.alfresco.elasticsearch.db.connector.model.PropertyValueType;
import org.alfresco.elasticsearch.db.connector.model.QName;
import org.alfresco.reindexing.model.ReindexingEvent;
import org.alfresco.repo.event.v1.model.ContentInfo;
import org.alfresco.repo.event.v1.model.EventData;
import org.alfresco.repo.event.v1.model.NodeResource;
import org.alfresco.repo.event.v1.model.RepoEvent;
import org.springframework.batch.infrastructure.item.ItemProcessor;

/**
 * Turns a node read from the database into the event that the writers index: type, aspects and
 * properties under prefixed names, the content's mimetype, size and encoding, the commit time and
 * the database id.
 */
public class AlfrescoNodeProcessor implements ItemProcessor<AlfrescoNode, ReindexingEvent>
{
    /** The node type of the event of a node that has been deleted. */
    public static final String DELETED_NODE_TYPE = "sys:deleted";
    /**
     * Looked up among the mapped properties to set the resource name. It matches only when the
     * property's namespace maps to the prefix cm.
     */
    private static final String NAME_PROPERTY = "cm:name";

    private final PrefixUriMapper prefixUriMapper;
    private final List<UnresolvedNamespaceListener> unresolvedNamespaceListeners;
    /**
     * Passed into each UnresolvedNamespaceException so the skip policy can tell a node to skip
     * from one that must fail the step.
     */
    private final boolean stopOnUnresolvedNamespace;

    public AlfrescoNodeProcessor(PrefixUriMapper prefixUriMapper,
                                 List<UnresolvedNamespaceListener> unresolvedNamespaceListeners,
                                 boolean stopOnUnresolvedNamespace)
    {
        this.prefixUriMapper = prefixUriMapper;
        this.unresolvedNamespaceListeners = unresolvedNamespaceListeners;
        this.stopOnUnresolvedNamespace = stopOnUnresolvedNamespace;
    }

    @Override
    public ReindexingEvent process(AlfrescoNode node)
    {
        NodeResource resource = new NodeResource();
        resource.setId(node.getNodeRef());
        // The timestamp is read as epoch milliseconds and fixed at UTC, whatever the JVM's default
        // zone.
        ZonedDateTime time = Instant.ofEpochMilli(node.getTimestamp()).atZone(ZoneOffset.UTC);

        // Deleted nodes skip every namespace lookup, so they never raise
        // UnresolvedNamespaceException.
        if (node.hasBeenMarkedAsDeleted())
        {
            resource.setNodeType(DELETED_NODE_TYPE);
            // The event carries only the id and the sys:deleted type. Both the path writer and
            // ContentTransformSupportService test for that type.
            return new ReindexingEvent(new RepoEvent<>(new EventData<>(resource), time), node.getId());
        }

        QName type = node.getType();
        // Null when the type's namespace URI has no prefix in the map.
        String nodeType = prefixed(type);
        if (nodeType == null)
        {
            // Each listener is told of the node before the throw, so the node is recorded even
            // when the exception is later skipped.
            unresolvedNamespaceListeners.forEach(listener -> listener.onUnresolvedNamespace(node.getId(),
                    node.getNodeRef(), node.getTimestamp(), type.getUri(), type.getLocalName()));
            // The retry policy excludes this class, so it is never retried. If non-terminal, the
            // node is then skipped; if terminal, the step fails.
            throw new UnresolvedNamespaceException("No prefix for namespace " + type.getUri() + " of node "
                    + node.getId() + " (type " + type.getLocalName() + ")", stopOnUnresolvedNamespace);
        }
        resource.setNodeType(nodeType);

        Set<String> aspects = new LinkedHashSet<>();
        // Unlike the type, an aspect without a prefix is dropped with no listener call. The linked
        // set removes duplicates and keeps the order of getAspects.
        node.getAspects().stream().map(this::prefixed).filter(a -> a != null).forEach(aspects::add);
        resource.setAspectNames(aspects);

        Map<String, Serializable> properties = toProperties(node.getNodeProperties());
        resource.setProperties(properties);
        // Set to null when cm:name is absent or when its single row yielded no usable value.
        resource.setName((String) properties.get(NAME_PROPERTY));

        // Only the first entry of the node's content data is used. If there is none, content is
        // left unset, which ContentTransformSupportService treats as no content.
        node.getContentData().stream().findFirst().map(this::toContentInfo).ifPresent(resource::setContent);

        return new ReindexingEvent(new RepoEvent<>(new EventData<>(resource), time), node.getId());
    }

    /**
     * Rows of one property become a list in list_index order; so does a single row of a
     * multi-valued property (list_index 0 or more). Properties outside the prefix map, values
     * without a column and content data ids are left out.
     */
    private Map<String, Serializable> toProperties(Set<NodeProperty> nodeProperties)
    {
        // Groups the rows by prefixed name so that the rows of a multi-valued property end up in
        // one list.
        Map<String, List<NodeProperty>> rowsByName = new HashMap<>();
        for (NodeProperty property : nodeProperties)
        {
            // Unlike the node type, a property without a prefix is skipped with no listener call
            // and no exception.
            String prefix = prefixUriMapper.getUriMapping(property.getPropertyKey().getUri());
            if (prefix != null && property.getPropertyValue().getActualType() != PropertyValueType.CONTENT_DATA_ID.getOrd())
            {
                rowsByName.computeIfAbsent(prefix + ":" + property.getPropertyKey().getLocalName(), n -> new ArrayList<>())
                        .add(property);
            }
        }

        Map<String, Serializable> properties = new HashMap<>();
        rowsByName.forEach((name, rows) -> {
            // Sorted by list index: for example, rows with indexes 2, 0 and 1 give values in the
            // order 0, 1, 2.
            rows.sort(Comparator.comparing(row -> row.getPropertyKey().getListIndex()));
            ArrayList<Serializable> values = new ArrayList<>();
            // Values that toValue turns into null are dropped after sorting, so the list can be
            // shorter than the number of rows.
            rows.stream().map(this::toValue).filter(v -> v != null).forEach(values::add);
            // rows.get(0) always exists, because a group is only created when a row is added to
            // it. One row at index -1 gives a plain value; one row at index 0 gives a one-element
            // list.
            boolean multiValued = rows.size() > 1 || rows.get(0).getPropertyKey().getListIndex() >= 0;
            if (multiValued)
            {
                // A multi-valued property is stored even when all of its values were dropped, as
                // an empty list.
                properties.put(name, values);
            }
            else if (!values.isEmpty())
            {
                // A single-valued property whose only value was dropped is left out of the map.
                properties.put(name, values.get(0));
            }
        });
        return properties;
    }

    private Serializable toValue(NodeProperty property)
    {
        Serializable value = property.getPropertyValue().getValue();
        // Binary values become null here, and the caller filters them out.
        if (value instanceof byte[])
        {
            return null;
        }
        // Only node references are cut; other strings keep their slashes. A reference with no
        // slash comes back whole, since lastIndexOf returns -1 and the substring starts at 0.
        if (value instanceof String reference && property.getPropertyValue().getActualType() == PropertyValueType.NODEREF.getOrd())
        {
            // workspace://SpacesStore/<uuid> is indexed as the bare uuid.
            return reference.substring(reference.lastIndexOf('/') + 1);
        }
        return value;
    }

    private ContentInfo toContentInfo(ContentMetadata content)
    {
        // The mimetype, size and encoding are copied straight from the row.
        // ContentTransformSupportService later requires a mimetype and a size above zero.
        return new ContentInfo(content.getMimetypeStr(), content.getContentSize(), content.getEncodingStr());
    }

    private String prefixed(QName qName)
    {
        // Shared by the type and aspect mappings; a null return is how callers detect an
        // unresolved namespace.
        String prefix = prefixUriMapper.getUriMapping(qName.getUri());
        return prefix == null ? null : prefix + ":" + qName.getLocalName();
    }
}
