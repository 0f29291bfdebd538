/*
 * Loads node metadata from a relational database through named-parameter JDBC queries whose SQL
 * and parameters come from the abstract query builders that each subclass supplies. Every query
 * runs on the shared template, and its rows are turned into model objects by one ResultSetMappers
 * instance. getAlfrescoNodes first reads the node rows. It then enriches those same objects: the
 * node ids are split by the configured where-in clause limit, and for each subset six more queries
 * fill properties, primary and secondary parent associations, aspects, content data and access
 * control entries. The template can be swapped after construction through setJdbcTemplate.
 */
package org.alfresco.elasticsearch.db.connector;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.alfresco.elasticsearch.db.connector.config.DatabaseProperties;
import org.alfresco.elasticsearch.db.connector.model.AlfrescoNode;
import org.alfresco.elasticsearch.db.connector.model.ChildAssocMetaData;
import org.alfresco.elasticsearch.db.connector.model.TagData;
import org.alfresco.elasticsearch.db.connector.util.MetadataRepositoryUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public abstract class JdbcMetadataRepository implements AlfrescoMetadataRepository {
    /**
     * Shared by every query method; it holds only a date converter, so one instance serves all
     * calls.
     */
    private final ResultSetMappers resultSetMappers = new ResultSetMappers();

    /**
     * Not final because setJdbcTemplate replaces it after construction.
     */
    private NamedParameterJdbcTemplate jdbcTemplate;
    private final DatabaseProperties databaseProperties;

    /**
     * A null template or null properties throws NullPointerException here, before any query can
     * run.
     */
    public JdbcMetadataRepository(JdbcTemplate jdbcTemplate, DatabaseProperties databaseProperties) {
        // To work with named parameters, but still be able to use properties of the input JdbcTemplate
        this.jdbcTemplate = new NamedParameterJdbcTemplate(Objects.requireNonNull(jdbcTemplate));

        this.databaseProperties = Objects.requireNonNull(databaseProperties);
    }

    @Override
    public List<AlfrescoNode> getAlfrescoNodes(NodeParams params) {
        // The subclass decides the SQL and its named parameters from the node parameters.
        QueryWithParams queryWithParams = getNodesQuery(params);

        // Each row becomes one AlfrescoNode; related data is still empty at this point.
        List<AlfrescoNode> nodes = jdbcTemplate.query(queryWithParams.query(), queryWithParams.params(),
                (rs, i) -> resultSetMappers.mapToAlfrescoNode(rs)
        );

        // The related-data pass mutates these same node objects, and the same list is returned.
        return fetchRelatedData(nodes);
    }

    @Override
    public Set<ChildAssocMetaData> getChildAssocMetaData(ChildAssocParams childAssocParams) {
        // The single id is wrapped in a set so the batched parent-association query also serves
        // one node; the requested ordinalities pick primary, secondary or both.
        QueryWithParams queryWithParams = getParentAssociationsQuery(Set.of(childAssocParams.id()),
                childAssocParams.ordinalities());
        List<ChildAssocMetaData> result = jdbcTemplate.query(queryWithParams.query(), queryWithParams.params(),
                (rs, i) -> resultSetMappers.mapToChildAssociationMetaData(rs));

        // Rows that are equal under ChildAssocMetaData's equals collapse into one entry.
        return new HashSet<>(result);
    }

    @Override
    public Map<String, TagData> getAllTags() {
        QueryWithParams queryWithParams = getAllTagsQuery();
        // The extractor consumes every row and returns an unmodifiable map keyed by tag UUID.
        return jdbcTemplate.query(queryWithParams.query(), queryWithParams.params(), resultSetMappers::mapToTags);
    }

    @Override
    public Long getDBIdFromNodeRef(String nodeRef) {
        QueryWithParams queryWithParams = getDBIdFromNodeRefQuery(nodeRef);
        // mapToId moves to the first row only, so any further rows are ignored.
        return jdbcTemplate.query(queryWithParams.query(), queryWithParams.params(), resultSetMappers::mapToId);
    }

    @Override
    public Long getMinCommitTimeMs() {
        QueryWithParams queryWithParams = getMinCommitTimeMsQuery();
        // queryForObject expects exactly one row; Spring throws
        // IncorrectResultSizeDataAccessException otherwise, and a NULL value yields null.
        return jdbcTemplate.queryForObject(queryWithParams.query(), queryWithParams.params(), Long.class);
    }

    private List<AlfrescoNode> fetchRelatedData(List<AlfrescoNode> nodes)
    {
        // An empty list skips all related queries, which would otherwise receive empty IN lists.
        if (nodes.isEmpty()) {
            return nodes;
        }

        // toUnmodifiableMap throws IllegalStateException on a duplicate key, so the node query
        // must return each id at most once.
        Map<Long, AlfrescoNode> nodesMap = nodes.stream()
                .collect(Collectors.toUnmodifiableMap(AlfrescoNode::getId, Function.identity()));
        Set<Long> nodeIds = nodesMap.keySet();

        // Splitting keeps each IN clause within the database limit; every subset triggers six
        // queries.
        MetadataRepositoryUtils.split(nodeIds, databaseProperties.getWhereInClauseLimit())
                .forEach(subset -> fetchRelatedDataForSubset(nodesMap, subset));

        return nodes;
    }

    private void fetchRelatedDataForSubset(Map<Long, AlfrescoNode> nodesMap, Set<Long> subset)
    {
        // Each of the six queries is independent; a node with no rows for one of them gets no
        // setter call and keeps whatever that field already held.
        setRelatedData(nodesMap, AlfrescoNode::setNodeProperties,
                getNodePropertiesQuery(subset), resultSetMappers::mapToNodeProperties);
        setRelatedData(nodesMap, AlfrescoNode::extractPrimaryParentAssociation,
                getParentAssociationsQuery(subset, Set.of(ParentChildAssociationOrdinality.PRIMARY)),
                resultSetMappers::mapToChildAssocMetaDatas);
        setRelatedData(nodesMap, AlfrescoNode::setSecondaryParentAssociations,
                getParentAssociationsQuery(subset, Set.of(ParentChildAssociationOrdinality.SECONDARY)),
                resultSetMappers::mapToChildAssocMetaDatas);
        setRelatedData(nodesMap, AlfrescoNode::setAspects,
                getAspectsQuery(subset), resultSetMappers::mapToQNames);
        setRelatedData(nodesMap, AlfrescoNode::setContentData,
                getContentDataQuery(subset), resultSetMappers::mapToContentData);
        setRelatedData(nodesMap, AlfrescoNode::setAccessControlList,
                getAccessControlEntryQuery(subset), resultSetMappers::mapToAccessControlEntries);
    }

    /**
     * Runs one batched query whose extractor groups rows by node id, then hands each group to the
     * given setter on the matching node.
     */
    private <T> void setRelatedData(Map<Long, AlfrescoNode> idToNodeMapping, BiConsumer<AlfrescoNode, Set<T>> setter,
                                    QueryWithParams query, ResultSetExtractor<Map<Long, Set<T>>> mapper) {
        Map<Long, Set<T>> childEntities = jdbcTemplate.query(query.query(), query.params(), mapper);
        // A null map from the extractor throws NullPointerException instead of silently skipping
        // the enrichment.
        Objects.requireNonNull(childEntities)
                .forEach((id, children) -> setter.accept(idToNodeMapping.get(id), children));
    }

    /**
     * Implementations supply SQL plus named parameters; the related-data queries must order rows
     * by ascending node id, because mapToNodeRelatedItems throws on any other order.
     */
    protected abstract QueryWithParams getNodesQuery(NodeParams params);

    protected abstract QueryWithParams getNodePropertiesQuery(Set<Long> nodeIds);

    /**
     * The ordinalities restrict which parent associations are selected, primary, secondary or
     * both.
     */
    protected abstract QueryWithParams getParentAssociationsQuery(Set<Long> nodeIds, Set<ParentChildAssociationOrdinality> ordinalities);

    protected abstract QueryWithParams getAccessControlEntryQuery(Set<Long> nodeIds);

    protected abstract QueryWithParams getContentDataQuery(Set<Long> nodeIds);

    protected abstract QueryWithParams getAspectsQuery(Set<Long> nodeIds);

    protected abstract QueryWithParams getAllTagsQuery();

    protected abstract QueryWithParams getDBIdFromNodeRefQuery(String nodeRef);

    protected abstract QueryWithParams getMinCommitTimeMsQuery();

    /**
     * Replaces the template used by all later queries; the argument is not checked for null.
     */
    public void setJdbcTemplate(NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
