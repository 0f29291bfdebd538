/*
 * Supplies the SQL text and named parameters for each overridden query hook of
 * JdbcMetadataRepository: nodes, aspects, properties, parent associations, access control entries,
 * content data, tags, node id lookup and the earliest commit time. getNodesQuery copies whichever
 * optional filters NodeParams holds into a NodeQueryBuilder, which stores them in fields and only
 * turns them into SQL when build is called. Subclasses can change the paging syntax by overriding
 * getNodeQueryBuilder. The per-node queries take one collection parameter, nodeIds, and sort their
 * rows by node id. makePrimaryAssociationClause is shared by the association and tag queries to
 * add an is_primary filter.
 */
package org.alfresco.elasticsearch.db.connector;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.alfresco.elasticsearch.db.connector.config.DatabaseProperties;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Base implementation for SQL/PLSQL-oriented implementation of {@link AlfrescoMetadataRepository} interface.
 * The implementation assumes that paging is implemented using the LIMIT/OFFSET clause.
 */
public class SqlMetadataRepository extends JdbcMetadataRepository
{
    public SqlMetadataRepository(final JdbcTemplate jdbcTemplate, final DatabaseProperties databaseProperties)
    {
        super(jdbcTemplate, databaseProperties);
    }

    @Override
    protected QueryWithParams getNodesQuery(final NodeParams params)
    {
        final NodeQueryBuilder builder = getNodeQueryBuilder();
        // A schema request returns the fixed descriptor query at once, so any paging, range or id
        // filters in params are ignored.
        if (params.isSchemaNeeded())
        {
            return builder.buildSchemaQuery();
        }

        // Each filter is applied only if present, and their order does not matter because build
        // decides where each clause goes; paging becomes limit pageSize and offset page *
        // pageSize.
        params.getPaging().ifPresent(paging -> builder.withPaging(paging.getPage(), paging.getPageSize()));
        params.getIdRange().ifPresent(idRange -> builder.withIdRange(idRange.getBegin(), idRange.getEnd()));
        params.getTimestampRange().ifPresent(
                tsRange -> builder.withTimestampRange(tsRange.getBegin(), tsRange.getEnd()));
        params.getIds().ifPresent(builder::withIds);

        return builder.build();
    }

    /**
     * Returns a new builder on every call, which matters because the builder keeps filter state in
     * its fields and must not be shared between queries.
     */
    protected NodeQueryBuilder getNodeQueryBuilder()
    {
        return SqlNodeQueryBuilder.withLimitBasedPaging();
    }

    @Override
    protected QueryWithParams getAspectsQuery(final Set<Long> nodeIds)
    {
        // The inner joins drop any aspect row whose qname or namespace has no matching row.
        return new QueryWithParams("""
                 select
                  asp.node_id as node_id,
                  qname.id as id,
                  qname.local_name as local_name,
                  ns.uri as uri
                 from
                  alf_qname qname join
                  alf_node_aspects asp on asp.qname_id = qname.id join
                  alf_namespace ns on ns.id = qname.ns_id
                 where
                  asp.node_id in (:nodeIds)
                 order by asp.node_id
                """, Map.of("nodeIds", nodeIds));
    }

    @Override
    protected QueryWithParams getNodePropertiesQuery(final Set<Long> nodeIds)
    {
        // The comma joins act as inner joins, so a property whose locale_id has no alf_locale row,
        // or whose qname has no namespace, is left out of the result.
        return new QueryWithParams("""
                 select
                  props.node_id as node_id,
                  props.list_index as list_index,
                  qname.local_name as local_name,
                  props.locale_id as locale_id,
                  loc.locale_str as locale_str,
                  ns.uri as uri,
                  props.actual_type_n as actual_type_n,
                  props.boolean_value as boolean_value,
                  props.double_value as double_value,
                  props.float_value as float_value,
                  props.long_value as long_value,
                  props.persisted_type_n as persisted_type_n,
                  props.serializable_value as serializable_value,
                  props.string_value as string_value
                 from
                  alf_node_properties props,
                  alf_qname qname,
                  alf_namespace ns,
                  alf_locale loc
                 where
                  qname.ns_id = ns.id
                  and props.qname_id = qname.id
                  and loc.id = props.locale_id
                  and node_id in (:nodeIds)
                 order by props.node_id
                """, Map.of("nodeIds", nodeIds));
    }

    @Override
    protected QueryWithParams getParentAssociationsQuery(final Set<Long> nodeIds,
            final Set<ParentChildAssociationOrdinality> ordinalities)
    {
        // Each row links a child node to one parent; the join to alf_node adds the parent's uuid.
        // The text ends inside the where clause so the clauses appended next can begin with "and".
        final StringBuilder queryBuilder = new StringBuilder("""
                 select
                  ca.child_node_id as child_id,
                  ns.uri as uri,
                  ca.qname_localname as name,
                  ca.parent_node_id as parent_id,
                  nd.uuid as parent_uuid
                 from
                  alf_child_assoc ca,
                  alf_namespace ns,
                  alf_node nd
                 where
                  ns.id = ca.qname_ns_id
                  and ca.parent_node_id = nd.id
                """);

        // Include the PRIMARY conditions, if specified.
        queryBuilder.append(makePrimaryAssociationClause("ca", ordinalities));

        // Appended after the optional is_primary filter so that it and these conditions both
        // extend the same where clause; only rows with version 1 are returned.
        queryBuilder.append("""
                          and ca.version = 1
                          and ca.child_node_id in (:nodeIds)
                         order by ca.child_node_id
                """);
        return new QueryWithParams(queryBuilder.toString(), Map.of("nodeIds", nodeIds));
    }

    protected String makePrimaryAssociationClause(final String alias,
            final Set<ParentChildAssociationOrdinality> ordinalities)
    {
        // Matches only a set with exactly one element. For example {PRIMARY} gives "and
        // ca.is_primary = 1" with alias "ca", while {PRIMARY, SECONDARY} or an empty set gives "",
        // which means no filter.
        if (ordinalities.equals(Set.of(ParentChildAssociationOrdinality.PRIMARY)))
        {
            return "and %s.is_primary = 1".formatted(alias);
        }
        else if (ordinalities.equals(Set.of(ParentChildAssociationOrdinality.SECONDARY)))
        {
            return "and %s.is_primary = 0".formatted(alias);
        }
        // Return an empty string (i.e. do not filter by PRIMARY, if it's not specified).
        return "";
    }

    @Override
    protected QueryWithParams getAccessControlEntryQuery(final Set<Long> nodeIds)
    {
        // A node is returned once for each entry of its ACL; a node whose acl_id matches no ACL,
        // or an ACL with no members, yields no rows.
        return new QueryWithParams("""
                 select
                  n.id as node_id,
                  e.allowed as allowed,
                  auth.authority as authority
                 from
                  alf_acl_member m,
                  alf_access_control_list acl,
                  alf_node n,
                  alf_access_control_entry e,
                  alf_authority auth
                 where
                  n.acl_id = acl.id
                  and m.acl_id = acl.id
                  and m.ace_id = e.id
                  and auth.id = e.authority_id
                  and n.id in (:nodeIds)
                 order by n.id
                """, Map.of("nodeIds", nodeIds));
    }

    @Override
    protected QueryWithParams getContentDataQuery(final Set<Long> nodeIds)
    {
        // The left joins keep each content data row even when its URL, encoding or mimetype row is
        // missing, and the missing columns come back as null.
        return new QueryWithParams("""
                 select
                  anp.node_id as node_id,
                  data.id as id,
                  url.content_size as content_size,
                  enc.encoding_str as encoding_str,
                  mim.mimetype_str as mimetype_str
                 from
                  alf_node_properties anp inner join
                  alf_content_data data on anp.long_value = data.id left join
                  alf_content_url url on url.id = data.content_url_id left join
                  alf_encoding enc on data.content_encoding_id = enc.id left join
                  alf_mimetype mim on data.content_mimetype_id = mim.id
                 where
                  anp.actual_type_n = 21
                  and anp.node_id in (:nodeIds)
                 order by anp.node_id
                """, Map.of("nodeIds", nodeIds));
    }

    @Override
    protected QueryWithParams getAllTagsQuery()
    {
        // The text stops inside the ON clause of the left join, so the primary filter appended
        // next limits which associations are joined rather than filtering the tag root.
        final StringBuilder queryBuilder = new StringBuilder("""
                 select
                  tag.uuid as tagid,
                  assoc.child_node_name as tagname
                 from
                  alf_node tagroot left join
                  alf_child_assoc assoc on (tagroot.id=assoc.parent_node_id
                """);

        // Include the PRIMARY condition on the alf_child_assoc table.
        queryBuilder.append(makePrimaryAssociationClause("assoc",
                Set.of(ParentChildAssociationOrdinality.PRIMARY)));

        // Closes the ON parenthesis opened above. The where condition on tagqname.local_name
        // removes rows whose left joins found no match, so only nodes of type 'category' under the
        // tag root are returned.
        queryBuilder.append("""
                          ) left join
                          alf_node tag on (assoc.child_node_id=tag.id) left join
                          alf_qname tagqname on (tag.type_qname_id=tagqname.id)
                         where
                          tagroot.uuid = 'tag:tag-root'
                          and tagqname.local_name = 'category'
                        """);
        // Built without named parameters, because the root uuid and type name are written into the
        // SQL.
        return new QueryWithParams(queryBuilder.toString());
    }

    @Override
    protected QueryWithParams getDBIdFromNodeRefQuery(final String nodeRef)
    {
        // The argument is compared as given with the uuid column, and the query selects only the
        // id.
        return new QueryWithParams("select id from alf_node where uuid = :nodeRef",
                Map.of("nodeRef", nodeRef));
    }

    @Override
    protected QueryWithParams getMinCommitTimeMsQuery()
    {
        // Covers the same store as the node query; min() gives NULL when there are no nodes.
        return new QueryWithParams("""
                 select
                  min(at.commit_time_ms)
                 from
                  alf_node an inner join
                  alf_transaction at on an.transaction_id = at.id inner join
                  alf_store store on (an.store_id = store.id
                                      and store.protocol = :protocol
                                      and store.identifier = :identifier)
                """, Map.of("protocol", "workspace", "identifier", "SpacesStore"));
    }

    /**
     * Filter setters return the builder so calls can be chained; build turns whatever filters were
     * set into one query, and buildSchemaQuery ignores them.
     */
    protected interface NodeQueryBuilder
    {
        NodeQueryBuilder withPaging(int page, int pageSize);

        NodeQueryBuilder withIdRange(long begin, long end);

        NodeQueryBuilder withTimestampRange(long begin, long end);

        NodeQueryBuilder withIds(Set<Long> ids);

        QueryWithParams build();

        QueryWithParams buildSchemaQuery();
    }

    /**
     * Holds at most one value per filter; calling the same setter twice replaces the earlier
     * value.
     */
    protected static class SqlNodeQueryBuilder implements NodeQueryBuilder
    {
        /**
         * These names must match the :limit and :offset placeholders in both clauses of
         * getPagingClause.
         */
        protected static final String PAGING_LIMIT_PARAM = "limit";

        protected static final String PAGING_OFFSET_PARAM = "offset";

        /**
         * Returns the same columns as the node query, with timestamp fixed to 0. It selects the
         * node reached through the child association named 'descriptor-current' whose type is
         * 'descriptor' in the system model namespace.
         */
        private static final QueryWithParams SCHEMA_QUERY = new QueryWithParams("""
                select
                 an.*,
                 tq.local_name as type_name,
                 tns.uri as type_uri,
                 0 as timestamp
                from
                 alf_node an inner join
                 alf_qname tq on an.type_qname_id=tq.id inner join
                 alf_namespace tns on tq.ns_id=tns.id
                where
                 an.id = (select child_node_id
                          from alf_child_assoc, alf_node, alf_qname, alf_namespace
                          where alf_child_assoc.qname_localname = 'descriptor-current'
                           and alf_child_assoc.child_node_id = alf_node.id
                           and alf_node.type_qname_id = alf_qname.id
                           and alf_qname.ns_id = alf_namespace.id
                           and alf_qname.local_name = 'descriptor'
                           and alf_namespace.uri = 'http://www.alfresco.org/model/system/1.0')
                order by an.id
                """);

        // Parameters are initialized to null to detect if they have been set prior to building the query.
        private Map<String, Integer> pageParams = null;

        private Map<String, Long> idParams = null;

        private Map<String, Long> timestampParams = null;

        private Set<Long> ids = null;

        /**
         * Chosen once by the factory methods; it decides which paging syntax getPagingClause
         * emits.
         */
        private final boolean fetchBasedPaging;

        /**
         * Private, so instances come only from the two factory methods.
         */
        private SqlNodeQueryBuilder(final boolean fetchBasedPaging)
        {
            this.fetchBasedPaging = fetchBasedPaging;
        }

        /**
         * Creates an instance of {@code SqlNodeQueryBuilder} which generated queries with LIMIT based paging.
         * 
         * @return an instance of {@code SqlNodeQueryBuilder}
         */
        public static SqlNodeQueryBuilder withLimitBasedPaging()
        {
            return new SqlNodeQueryBuilder(false);
        }

        /**
         * Creates an instance of {@code SqlNodeQueryBuilder} which generated queries with the "FETCH .. ROW ONLY"
         * paging.
         * 
         * @return an instance of {@code SqlNodeQueryBuilder}
         */
        public static SqlNodeQueryBuilder withFetchBasedPaging()
        {
            return new SqlNodeQueryBuilder(true);
        }

        @Override
        public NodeQueryBuilder withPaging(final int page, final int pageSize)
        {
            // The offset is a row count, not a page number: page 3 with pageSize 50 gives limit 50
            // and offset 150.
            pageParams = Map.of(
                    PAGING_LIMIT_PARAM, pageSize,
                    PAGING_OFFSET_PARAM, page * pageSize);
            return this;
        }

        @Override
        public NodeQueryBuilder withIdRange(final long begin, final long end)
        {
            // Used as a half-open range, so begin is included and end is not; begin 100 and end
            // 200 covers ids 100 to 199.
            idParams = Map.of(
                    "idFrom", begin,
                    "idTo", end);
            return this;
        }

        @Override
        public NodeQueryBuilder withTimestampRange(final long begin, final long end)
        {
            timestampParams = Map.of(
                    "tsFrom", begin,
                    "tsTo", end);
            return this;
        }

        @Override
        public NodeQueryBuilder withIds(final Set<Long> ids)
        {
            this.ids = ids;
            return this;
        }

        @Override
        public QueryWithParams build()
        {
            // A new map and buffer on each call, so build adds only the filters currently set and
            // can be called again.
            final Map<String, Object> params = new HashMap<>();
            final StringBuilder query = new StringBuilder(1024);

            // "where 1=1" lets each optional filter below start with "and", whichever filters are
            // set.
            query.append("""
                     select
                      an.*,
                      tq.local_name as type_name,
                      tns.uri as type_uri,
                      at.commit_time_ms as timestamp
                     from
                      alf_node an inner join
                      alf_qname tq on an.type_qname_id=tq.id inner join
                      alf_namespace tns on tq.ns_id=tns.id inner join
                      alf_transaction at on an.transaction_id = at.id inner join
                      alf_store store on (an.store_id = store.id
                                          and store.protocol = 'workspace'
                                          and store.identifier = 'SpacesStore')
                     where 1=1
                    """);

            if (idParams != null)
            {
                query.append("and an.id >= :idFrom and an.id < :idTo ");
                params.putAll(idParams);
            }

            if (timestampParams != null)
            {
                query.append("and at.commit_time_ms >= :tsFrom and at.commit_time_ms < :tsTo ");
                params.putAll(timestampParams);
            }

            if (ids != null)
            {
                query.append("and an.id in (:ids) ");
                params.put("ids", ids);
            }

            // Rows are ordered by id only when paging is set, because the paging clause relies on
            // that order to give stable pages; without paging the SQL has no order by.
            if (pageParams != null)
            {
                query.append("order by an.id ").append(getPagingClause()).append(" ");
                params.putAll(pageParams);
            }

            return new QueryWithParams(query.toString(), params);
        }

        @Override
        public QueryWithParams buildSchemaQuery()
        {
            // Returns the shared static instance, which takes no parameters.
            return SCHEMA_QUERY;
        }

        /**
         * Both forms use the same two named parameters, so withPaging stays the same for either
         * syntax.
         */
        protected String getPagingClause()
        {
            if (fetchBasedPaging)
            {
                return "OFFSET :offset ROWS FETCH NEXT :limit ROWS ONLY";
            }
            else
            {
                return "limit :limit offset :offset";
            }
        }
    }
}
