/*
 * Converts JDBC result sets into the connector's model objects. Per-row mappers build nodes and
 * child associations. Extractor methods consume a whole result set and group rows into sets keyed
 * by node id through mapToNodeRelatedItems, which requires rows in ascending node-id order. The
 * required helpers read a column and then check wasNull, throwing IllegalStateException on SQL
 * NULL. The optional helpers return null, and date columns that fail to parse are logged and left
 * null.
 */
package org.alfresco.elasticsearch.db.connector;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.alfresco.elasticsearch.db.connector.model.AccessControlEntry;
import org.alfresco.elasticsearch.db.connector.model.AccessControlEntryKey;
import org.alfresco.elasticsearch.db.connector.model.AlfrescoNode;
import org.alfresco.elasticsearch.db.connector.model.ChildAssocMetaData;
import org.alfresco.elasticsearch.db.connector.model.ContentMetadata;
import org.alfresco.elasticsearch.db.connector.model.NodeProperty;
import org.alfresco.elasticsearch.db.connector.model.PropertyKey;
import org.alfresco.elasticsearch.db.connector.model.PropertyValue;
import org.alfresco.elasticsearch.db.connector.model.QName;
import org.alfresco.elasticsearch.db.connector.model.TagData;
import org.alfresco.elasticsearch.db.connector.util.DateTimeConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ResultSetMappers {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResultSetMappers.class);
    /**
     * Turns the audit date strings into ZonedDateTime values.
     */
    private final DateTimeConverter dateTimeConverter;

    ResultSetMappers() {
        this.dateTimeConverter = new DateTimeConverter();
    }

    /**
     * Reads only the current row; any NULL in a required column throws IllegalStateException.
     */
    public AlfrescoNode mapToAlfrescoNode(ResultSet rs) throws SQLException {
        AlfrescoNode alfrescoNode = new AlfrescoNode();
        alfrescoNode.setId(requiredLong(rs, "id"));
        alfrescoNode.setTypeQnameId(requiredLong(rs, "type_qname_id"));
        // ACL id and the audit fields may be NULL and stay null on the node.
        alfrescoNode.setAclId(optionalLong(rs, "acl_id"));
        alfrescoNode.setTimestamp(requiredLong(rs, "timestamp"));
        alfrescoNode.setNodeRef(requiredString(rs, "uuid"));
        alfrescoNode.setCreator(optionalString(rs, "audit_creator"));
        alfrescoNode.setModifier(optionalString(rs, "audit_modifier"));
        alfrescoNode.setCreatedAt(optionalDateTime(rs, "audit_created"));
        alfrescoNode.setModifiedAt(optionalDateTime(rs, "audit_modified"));
        alfrescoNode.setAccessed(optionalDateTime(rs, "audit_accessed"));

        // QName type
        QName typeQname = new QName();
        // The type QName reuses type_qname_id, so the row must also carry the joined type_name and
        // type_uri columns.
        typeQname.setId(alfrescoNode.getTypeQnameId());
        typeQname.setLocalName(requiredString(rs, "type_name"));
        typeQname.setUri(requiredString(rs, "type_uri"));
        alfrescoNode.setType(typeQname);

        return alfrescoNode;
    }

    /**
     * Used both per row by getChildAssocMetaData and per row inside the grouped extractor below.
     */
    public ChildAssocMetaData mapToChildAssociationMetaData(ResultSet rs) throws SQLException {
        ChildAssocMetaData childAssocMetaData = new ChildAssocMetaData();

        childAssocMetaData.setChildId(requiredLong(rs, "child_id"));
        childAssocMetaData.setUri(requiredString(rs, "uri"));
        childAssocMetaData.setName(requiredString(rs, "name"));
        childAssocMetaData.setParentId(requiredLong(rs, "parent_id"));
        childAssocMetaData.setParentUuid(requiredString(rs, "parent_uuid"));

        return childAssocMetaData;
    }

    /**
     * Groups by the node id stored in each property's key.
     */
    public Map<Long, Set<NodeProperty>> mapToNodeProperties(ResultSet resultSet) throws SQLException {
        return mapToNodeRelatedItems(resultSet, this::mapToNodeProperty,
                NodeIdExtractor.fromItem(p -> p.getPropertyKey().getNodeId()));
    }

    public Map<Long, Set<ChildAssocMetaData>> mapToChildAssocMetaDatas(ResultSet resultSet) throws SQLException {
        // Keyed by child id, so each set belongs to the child node whose parents were queried.
        return mapToNodeRelatedItems(resultSet, this::mapToChildAssociationMetaData,
                NodeIdExtractor.fromItem(ChildAssocMetaData::getChildId));
    }

    public Map<Long, Set<QName>> mapToQNames(ResultSet resultSet) throws SQLException {
        // A QName carries no node id, so the grouping key is read from the row's node_id column.
        return mapToNodeRelatedItems(resultSet, this::mapToQName,
                NodeIdExtractor.fromResultSet(rs -> requiredLong(rs, "node_id")));
    }

    public Map<Long, Set<ContentMetadata>> mapToContentData(ResultSet resultSet) throws SQLException {
        return mapToNodeRelatedItems(resultSet, this::mapToContentMetadata,
                NodeIdExtractor.fromResultSet(rs -> requiredLong(rs, "node_id")));
    }

    public Map<Long, Set<AccessControlEntry>> mapToAccessControlEntries(ResultSet resultSet) throws SQLException {
        return mapToNodeRelatedItems(resultSet, this::mapToAccessControlEntry,
                NodeIdExtractor.fromItem(a -> a.getAccessControlEntryKey().getNodeId()));
    }

    public Long mapToId(ResultSet rs) throws SQLException {
        // Advances once and reads the first row only; any further rows are ignored.
        rs.next();
        return requiredLong(rs, "id");
    }

    private NodeProperty mapToNodeProperty(ResultSet rs) throws SQLException {
        NodeProperty nodeProperty = new NodeProperty();

        PropertyKey propertyKey = new PropertyKey();
        PropertyValue propertyValue = new PropertyValue();

        // Node property key
        propertyKey.setNodeId(requiredLong(rs, "node_id"));
        propertyKey.setListIndex(requiredInt(rs, "list_index"));
        propertyKey.setLocaleId(requiredLong(rs, "locale_id"));
        // Read without null checks; SQL NULL stays null.
        propertyKey.setLocaleStr(rs.getString("locale_str"));
        propertyKey.setLocalName(rs.getString("local_name"));
        propertyKey.setUri(rs.getString("uri"));

        // Node property values
        propertyValue.setBooleanValue(rs.getBoolean("boolean_value"));
        propertyValue.setDoubleValue(rs.getDouble("double_value"));
        propertyValue.setFloatValue(rs.getFloat("float_value"));
        propertyValue.setLongValue(rs.getLong("long_value"));
        propertyValue.setStringValue(rs.getString("string_value"));
        propertyValue.setSerializableValue(rs.getBytes("serializable_value"));
        propertyValue.setActualType(rs.getInt("actual_type_n"));
        propertyValue.setPersistedType(rs.getInt("persisted_type_n"));

        // Add property key and value to Node property
        nodeProperty.setPropertyKey(propertyKey);
        nodeProperty.setPropertyValue(propertyValue);

        return nodeProperty;
    }

    private QName mapToQName(ResultSet rs) throws SQLException {
        QName qName = new QName();
        qName.setId(requiredLong(rs, "id"));
        qName.setLocalName(requiredString(rs, "local_name"));
        qName.setUri(requiredString(rs, "uri"));

        return qName;
    }

    private ContentMetadata mapToContentMetadata(ResultSet rs) throws SQLException {
        ContentMetadata contentMetadata = new ContentMetadata();
        contentMetadata.setId(requiredLong(rs, "id"));
        Long contentSize = optionalLong(rs, "content_size");
        // A NULL content size is stored as 0.
        contentMetadata.setContentSize(contentSize == null ? 0 : contentSize);
        contentMetadata.setEncodingStr(optionalString(rs, "encoding_str"));
        contentMetadata.setMimetypeStr(optionalString(rs, "mimetype_str"));

        return contentMetadata;
    }

    private AccessControlEntry mapToAccessControlEntry(ResultSet rs) throws SQLException {
        AccessControlEntry accessControlEntry = new AccessControlEntry();
        AccessControlEntryKey key = new AccessControlEntryKey();
        key.setNodeId(requiredLong(rs, "node_id"));
        // Authority may be NULL and stays null.
        key.setAuthority(optionalString(rs, "authority"));
        accessControlEntry.setAccessControlEntryKey(key);
        accessControlEntry.setAllowed(requiredBoolean(rs, "allowed"));

        return accessControlEntry;
    }

    /**
     * Walks rows in order and starts a new set whenever the node id changes. Example: ids 5, 5, 7
     * give {5: two items, 7: one item}. Ids 7, 5 or 5, 7, 5 throw, since a later id must be
     * strictly greater than the previous group's.
     */
    private <T> Map<Long, Set<T>> mapToNodeRelatedItems(ResultSet resultSet, RowMapper<T> rowMapper,
                                                        NodeIdExtractor<T> nodeIdExtractor) throws SQLException {
        Map<Long, Set<T>> items = new HashMap<>();

        // The sentinel below any real id, together with the null check on setToFill, makes the
        // first row always open a group, even if its id is Long.MIN_VALUE.
        long previousNodeId = Long.MIN_VALUE;
        Set<T> setToFill = null;
        while (resultSet.next()) {
            T item = rowMapper.mapSingleRow(resultSet);
            long currentNodeId = nodeIdExtractor.extractNodeId(item, resultSet);

            if (previousNodeId != currentNodeId || setToFill == null) {
                // The check uses <=, so both a descending id and an id returning after another
                // group are rejected.
                if (currentNodeId <= previousNodeId) {
                    throw new IllegalStateException("Node id ascending order not preserved " +
                            "(...," + previousNodeId + "," + currentNodeId + ",...)");
                }
                // The finished group is stored only when the next id begins.
                if (setToFill != null) {
                    items.put(previousNodeId, setToFill);
                }
                previousNodeId = currentNodeId;
                setToFill = new HashSet<>();
            }
            setToFill.add(item);
        }

        // Stores the last group; an empty result set leaves the map empty.
        if (setToFill != null) {
            items.put(previousNodeId, setToFill);
        }

        return items;
    }

    /**
     * Any exception from the converter is logged and null is returned; the log call reads the id
     * column, so rows passed here must carry a non-null id.
     */
    private ZonedDateTime optionalDateTime(ResultSet rs, String columnLabel) throws SQLException {
        try {
            return dateTimeConverter.convertToEntityAttribute(optionalString(rs, columnLabel));
        } catch (Exception e) {
            LOGGER.error("impossible to get epoch value from {} for node {}", columnLabel, requiredLong(rs, "id"));
            return null;
        }
    }

    private boolean requiredBoolean(ResultSet rs, String columnLabel) throws SQLException {
        // wasNull reports on the last column read, so every required getter reads first and checks
        // immediately after.
        boolean b = rs.getBoolean(columnLabel);
        requireNonNull(rs, columnLabel);
        return b;
    }

    private String requiredString(ResultSet rs, String columnLabel) throws SQLException {
        String s = optionalString(rs, columnLabel);
        requireNonNull(rs, columnLabel);
        return s;
    }

    private String optionalString(ResultSet rs, String columnLabel) throws SQLException {
        return rs.getString(columnLabel);
    }

    private int requiredInt(ResultSet rs, String columnLabel) throws SQLException {
        int i = rs.getInt(columnLabel);
        requireNonNull(rs, columnLabel);
        return i;
    }

    private long requiredLong(ResultSet rs, String columnLabel) throws SQLException {
        long l = rs.getLong(columnLabel);
        requireNonNull(rs, columnLabel);
        return l;
    }

    private Long optionalLong(ResultSet rs, String columnLabel) throws SQLException {
        // getLong returns 0 for SQL NULL, and wasNull is what tells NULL apart from a real 0.
        long l = rs.getLong(columnLabel);
        return rs.wasNull() ? null : l;
    }

    /**
     * Valid only right after a getter on the same column; otherwise it checks the wrong column.
     */
    private void requireNonNull(ResultSet rs, String columnLabel) throws SQLException {
        if (rs.wasNull()) {
            throw new IllegalStateException("Unexpected null has been detected for the `" + columnLabel + "` column");
        }
    }

    /**
     * Local row mapper that may throw SQLException, so the mapper method references above fit it
     * directly.
     */
    @FunctionalInterface
    private interface RowMapper<T> {
        T mapSingleRow(ResultSet rs) throws SQLException;
    }

    @FunctionalInterface
    private interface NodeIdExtractor<T> {
        static <T> NodeIdExtractor<T> fromItem(Function<T, Long> nodeIdFromItem) {
            return (item, rs) -> nodeIdFromItem.apply(item);
        }

        static <T> NodeIdExtractor<T> fromResultSet(RowMapper<Long> nodeIdFromResultSet) {
            return (item, rs) -> nodeIdFromResultSet.mapSingleRow(rs);
        }

        long extractNodeId(T item, ResultSet rs) throws SQLException;
    }

    /**
     * Reads every row; a repeated tag id keeps the later row, and Map.copyOf returns an immutable
     * map.
     */
    public Map<String, TagData> mapToTags(ResultSet rs) throws SQLException {
        HashMap<String, TagData> tags = new HashMap<>(1024);
        while (rs.next()) {
            TagData tag = new TagData(requiredString(rs, "tagid"), requiredString(rs, "tagname"));
            tags.put(tag.getTagUUID(), tag);
        }
        return Map.copyOf(tags);
    }
}
