package org.alfresco.elasticsearch.batchindexing.cascade;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.elasticsearch.batchindexing.config.CascadeProperties;
import org.alfresco.indexing.shared.ElasticsearchProperties;
import org.opensearch.client.json.JsonData;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.BuiltinScriptLanguage;
import org.opensearch.client.opensearch._types.Conflicts;
import org.opensearch.client.opensearch._types.FieldValue;
import org.opensearch.client.opensearch._types.Refresh;
import org.opensearch.client.opensearch._types.Script;
import org.opensearch.client.opensearch._types.query_dsl.Query;
import org.opensearch.client.opensearch._types.query_dsl.QueryBuilders;
import org.opensearch.client.opensearch.core.UpdateByQueryRequest;
import org.opensearch.client.opensearch.core.UpdateByQueryResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * End-of-cycle cascade driver for deleted {@code cm:category} entries.
 *
 * <p>Runs an update_by_query over every doc that references the deleted category's UUID via
 * {@code CATEGORY_ANCESTOR}, {@code PARENT} or {@code cm%3Acategories}. The Painless script
 * removes that UUID from those fields and also removes PATH / UNPREFIXED_PATH entries that
 * contain one of the deleted category's pre-delete paths.
 */
public class CategoryDeleteCascadeService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(CategoryDeleteCascadeService.class);

    /**
     * The colon is stored encoded as %3A in this field name. The script must use bracket access
     * for it, and both script and queries must match the indexed name exactly.
     */
    static final String CATEGORIES_FIELD = "cm%3Acategories";

    /**
     * Painless script removing the deleted category's UUID from
     * {@code CATEGORY_ANCESTOR}, {@code PARENT} and {@code cm%3Acategories}, and removing every
     * {@code PATH} / {@code UNPREFIXED_PATH} entry that contains one of the given category paths.
     * Docs that end up unchanged are marked as no-ops.
     *
     * <p>A doc path matches when it is the category's pre-delete path or passes through it as a
     * whole segment ({@code cp + '/'}), so a sibling whose name merely starts with the category's
     * name keeps its paths.
     */
    static final String SCRIPT_SOURCE = ""
            + "String catId = params.catId;"
            + "boolean changed = false;"
            + "if (ctx._source.CATEGORY_ANCESTOR != null && ctx._source.CATEGORY_ANCESTOR.contains(catId)) {"
            + "  ctx._source.CATEGORY_ANCESTOR.removeIf(v -> catId.equals(v));"
            + "  changed = true;"
            + "}"
            + "if (ctx._source.PARENT != null && ctx._source.PARENT.contains(catId)) {"
            + "  ctx._source.PARENT.removeIf(v -> catId.equals(v));"
            + "  changed = true;"
            + "}"
            + "if (ctx._source['" + CATEGORIES_FIELD + "'] != null"
            + " && ctx._source['" + CATEGORIES_FIELD + "'].contains(catId)) {"
            + "  ctx._source['" + CATEGORIES_FIELD + "'].removeIf(v -> catId.equals(v));"
            + "  changed = true;"
            + "}"
            + "if (ctx._source.PATH != null && params.catPaths != null && !params.catPaths.isEmpty()) {"
            + "  int before = ctx._source.PATH.size();"
            + "  ctx._source.PATH.removeIf(p -> {"
            + "    if (p == null) return false;"
            + "    for (int i = 0; i < params.catPaths.size(); i++) {"
            + "      String cp = params.catPaths.get(i);"
            + "      if (cp != null && (p.equals(cp) || p.contains(cp + '/'))) return true;"
            + "    }"
            + "    return false;"
            + "  });"
            + "  if (ctx._source.PATH.size() != before) changed = true;"
            + "}"
            + "if (ctx._source.UNPREFIXED_PATH != null"
            + " && params.catUnprefixedPaths != null && !params.catUnprefixedPaths.isEmpty()) {"
            + "  int before = ctx._source.UNPREFIXED_PATH.size();"
            + "  ctx._source.UNPREFIXED_PATH.removeIf(p -> {"
            + "    if (p == null) return false;"
            + "    for (int i = 0; i < params.catUnprefixedPaths.size(); i++) {"
            + "      String cp = params.catUnprefixedPaths.get(i);"
            + "      if (cp != null && (p.equals(cp) || p.contains(cp + '/'))) return true;"
            + "    }"
            + "    return false;"
            + "  });"
            + "  if (ctx._source.UNPREFIXED_PATH.size() != before) changed = true;"
            + "}"
            + "if (!changed) { ctx.op = 'noop'; }";

    private final OpenSearchClient openSearchClient;
    private final ElasticsearchProperties elasticsearchProperties;
    private final CascadeProperties cascadeProperties;

    public CategoryDeleteCascadeService(OpenSearchClient openSearchClient,
            ElasticsearchProperties elasticsearchProperties,
            CascadeProperties cascadeProperties)
    {
        this.openSearchClient = openSearchClient;
        this.elasticsearchProperties = elasticsearchProperties;
        this.cascadeProperties = cascadeProperties;
    }

    /**
     * Apply a category-delete cascade for one source. Returns the number of docs updated
     * (0 on no matches or failure).
     */
    public long apply(CategoryDeleteCascadeSource source)
    {
        // A null source is logged with a null nodeRef. Without a UUID there is nothing to match,
        // so 0 is returned.
        if (source == null || source.nodeUuid() == null)
        {
            LOGGER.info("Cascade CATEGORY_DELETE skipped (missing uuid): nodeRef={}",
                    source == null ? null : source.nodeRef());
            return 0;
        }

        // These parameter names must match params.catId, params.catPaths and
        // params.catUnprefixedPaths in SCRIPT_SOURCE.
        Map<String, JsonData> params = new LinkedHashMap<>();
        params.put("catId", JsonData.of(source.nodeUuid()));
        // Missing path lists are sent as empty lists; the script's PATH/UNPREFIXED_PATH branches
        // skip empty lists, leaving only the UUID scrub.
        List<String> catPaths = source.deletedCategoryPaths() == null
                ? List.of() : source.deletedCategoryPaths();
        List<String> catUnprefixedPaths = source.deletedCategoryUnprefixedPaths() == null
                ? List.of() : source.deletedCategoryUnprefixedPaths();
        params.put("catPaths", JsonData.of(catPaths));
        params.put("catUnprefixedPaths", JsonData.of(catUnprefixedPaths));

        // The script removes IDs only after a contains check and flags PATH changes by comparing
        // sizes. A doc with nothing to remove ends as a noop, which OpenSearch reports as a noop
        // rather than an update.
        Script script = new Script.Builder()
                .inline(b -> b
                        .lang(l -> l.builtin(BuiltinScriptLanguage.Painless))
                        .params(params)
                        .source(SCRIPT_SOURCE))
                .build();

        // Referrer query: doc references the deleted category via any of CATEGORY_ANCESTOR /
        // PARENT / cm%3Acategories. A term query against each is sufficient because the deleted
        // UUID is a discrete value in those fields.
        FieldValue uuidFv = FieldValue.of(source.nodeUuid());
        // Term queries are not analysed. The stored value must equal the UUID exactly, with no
        // nodeRef prefix.
        Query byCategoryAncestor = QueryBuilders.term()
                .field("CATEGORY_ANCESTOR")
                .value(uuidFv)
                .build()
                .toQuery();
        Query byCategoriesField = QueryBuilders.term()
                .field(CATEGORIES_FIELD)
                .value(uuidFv)
                .build()
                .toQuery();
        Query byParent = QueryBuilders.term()
                .field("PARENT")
                .value(uuidFv)
                .build()
                .toQuery();
        // A doc matches if any one field holds the UUID; for example, a doc with it only in PARENT
        // is selected. The PATH scrub runs only on docs selected here. A doc whose paths contain
        // the category path but which holds the UUID in none of these fields is left untouched.
        Query referrersQuery = new Query.Builder()
                .bool(bb -> bb
                        .should(byCategoryAncestor)
                        .should(byCategoriesField)
                        .should(byParent)
                        .minimumShouldMatch("1"))
                .build();

        // Conflicts.Proceed means a doc changed concurrently is counted as a version conflict and
        // skipped instead of aborting the whole request.
        UpdateByQueryRequest request = new UpdateByQueryRequest.Builder()
                .index(elasticsearchProperties.getIndexName())
                .query(referrersQuery)
                .script(script)
                .conflicts(Conflicts.Proceed)
                .refresh(cascadeProperties.isRefresh() ? Refresh.True : Refresh.False)
                .build();

        try
        {
            UpdateByQueryResponse response = openSearchClient.updateByQuery(request);
            // updated excludes noops. A null count is treated as 0. Per-document failures in the
            // response are only logged, never thrown.
            long updated = response.updated() == null ? 0 : response.updated();
            LOGGER.info("Cascade CATEGORY_DELETE applied: nodeRef={} uuid={} updated={} noops={} failures={}",
                    source.nodeRef(), source.nodeUuid(), updated, response.noops(),
                    response.failures() == null ? 0 : response.failures().size());
            return updated;
        }
        catch (IOException | RuntimeException ex)
        {
            LOGGER.warn("Cascade CATEGORY_DELETE failed for nodeRef={} uuid={}: {}",
                    source.nodeRef(), source.nodeUuid(), ex.getMessage(), ex);
            return 0;
        }
    }
}
