package org.alfresco.elasticsearch.batchindexing.cascade;

import java.io.IOException;
import java.util.LinkedHashMap;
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
 * Cascade writer for {@code RENAME}: every descendant doc in the target index (matched via
 * {@code STANDARD_ANCESTOR} / {@code CATEGORY_ANCESTOR}) is patched in place by an update-by-query
 * script that replaces the renamed node's old {@code /segment/} with the new one in each
 * {@code PATH} and {@code UNPREFIXED_PATH} entry that passes through one of the node's old paths.
 * Docs with nothing to change are reported as noops.
 *
 * <p>Failures are logged and reported as zero updated docs.
 */
public class RenameCascadeService {

  private static final Logger LOGGER = LoggerFactory.getLogger(RenameCascadeService.class);

  /**
   * Each segment is wrapped in slashes so only whole segments match, and only the segment that
   * ends one of the node's old paths is replaced. With node path "/x/a", old "a" and new "b",
   * "/x/a/y/a" becomes "/x/b/y/a" while "/x/ab/y" and "/a/x/a/y" are left as is. Docs where no
   * entry matched are marked noop rather than being rewritten unchanged.
   */
  static final String SCRIPT_SOURCE = "String oldP = '/' + params.oldPrefixed + '/';"
      + "String newP = '/' + params.newPrefixed + '/';"
      + "String oldU = '/' + params.oldUnprefixed + '/';"
      + "String newU = '/' + params.newUnprefixed + '/';"
      + "boolean changed = false;"
      + "if (ctx._source.PATH != null) {"
      + "  for (int i = 0; i < ctx._source.PATH.size(); i++) {"
      + "    String v = ctx._source.PATH[i];"
      + "    for (String p : params.oldPaths) {"
      + "      String at = p + '/';"
      + "      if (v != null && at.endsWith(oldP) && v.startsWith(at)) {"
      + "        ctx._source.PATH[i] = at.substring(0, at.length() - oldP.length()) + newP + v.substring(at.length());"
      + "        changed = true;"
      + "        break;"
      + "      }"
      + "    }"
      + "  }"
      + "}"
      + "if (ctx._source.UNPREFIXED_PATH != null) {"
      + "  for (int i = 0; i < ctx._source.UNPREFIXED_PATH.size(); i++) {"
      + "    String v = ctx._source.UNPREFIXED_PATH[i];"
      + "    for (String p : params.oldUnprefixedPaths) {"
      + "      String at = p + '/';"
      + "      if (v != null && at.endsWith(oldU) && v.startsWith(at)) {"
      + "        ctx._source.UNPREFIXED_PATH[i] = at.substring(0, at.length() - oldU.length()) + newU + v.substring(at.length());"
      + "        changed = true;"
      + "        break;"
      + "      }"
      + "    }"
      + "  }"
      + "}"
      + "if (!changed) { ctx.op = 'noop'; }";

  private final OpenSearchClient openSearchClient;
  private final ElasticsearchProperties elasticsearchProperties;
  private final CascadeProperties cascadeProperties;

  public RenameCascadeService(OpenSearchClient openSearchClient,
      ElasticsearchProperties elasticsearchProperties,
      CascadeProperties cascadeProperties) {
    this.openSearchClient = openSearchClient;
    this.elasticsearchProperties = elasticsearchProperties;
    this.cascadeProperties = cascadeProperties;
  }

  public long apply(RenameCascadeSource source) {
    // Every segment plus the UUID is needed to build the script and the query, so a partial
    // descriptor sends no request and counts as zero updated docs.
    if (source == null
        || source.nodeUuid() == null
        || source.oldPrefixedSegment() == null
        || source.newPrefixedSegment() == null
        || source.oldUnprefixedSegment() == null
        || source.newUnprefixedSegment() == null) {
      LOGGER.info("Cascade RENAME skipped (incomplete descriptor): nodeRef={}",
          source == null ? null : source.nodeRef());
      return 0;
    }
    // When identical segments are passed, every matched doc would only come back as a noop, so the
    // request is not sent at all.
    if (source.isNoop()) {
      LOGGER.debug("Cascade RENAME noop (segments unchanged): nodeRef={}", source.nodeRef());
      return 0;
    }

    Map<String, JsonData> params = new LinkedHashMap<>();
    params.put("oldPrefixed", JsonData.of(source.oldPrefixedSegment()));
    params.put("newPrefixed", JsonData.of(source.newPrefixedSegment()));
    params.put("oldUnprefixed", JsonData.of(source.oldUnprefixedSegment()));
    params.put("newUnprefixed", JsonData.of(source.newUnprefixedSegment()));
    params.put("oldPaths", JsonData.of(source.oldPaths()));
    params.put("oldUnprefixedPaths", JsonData.of(source.oldUnprefixedPaths()));

    // Segments travel as params, not spliced into the source. This keeps the script text identical
    // on every call and keeps segment characters from being read as Painless code.
    Script script = new Script.Builder().inline(b -> b
        .lang(l -> l.builtin(BuiltinScriptLanguage.Painless))
        .params(params)
        .source(SCRIPT_SOURCE))
        .build();

    FieldValue uuidFv = FieldValue.of(source.nodeUuid());
    Query byStandardAncestor = QueryBuilders.term().field("STANDARD_ANCESTOR").value(uuidFv).build().toQuery();
    Query byCategoryAncestor = QueryBuilders.term().field("CATEGORY_ANCESTOR").value(uuidFv).build().toQuery();
    // A doc matches if either ancestor field holds the UUID. Term queries compare the exact stored
    // value with no analysis.
    Query descendantsQuery = new Query.Builder().bool(bb -> bb
        .should(byStandardAncestor)
        .should(byCategoryAncestor)
        .minimumShouldMatch("1"))
        .build();

    // With Proceed, version conflicts are counted instead of aborting the whole request, so
    // conflicting docs are simply left unpatched by this call.
    UpdateByQueryRequest request = new UpdateByQueryRequest.Builder()
        .index(elasticsearchProperties.getIndexName())
        .query(descendantsQuery)
        .script(script)
        .conflicts(Conflicts.Proceed)
        .refresh(cascadeProperties.isRefresh() ? Refresh.True : Refresh.False)
        .build();

    try {
      UpdateByQueryResponse response = openSearchClient.updateByQuery(request);
      // A missing count is treated as zero so the return value never unboxes null.
      long updated = response.updated() == null ? 0L : response.updated();
      LOGGER.info("Cascade RENAME applied: nodeRef={} uuid={} '{}'->'{}' updated={} noops={} failures={}",
          source.nodeRef(), source.nodeUuid(),
          source.oldPrefixedSegment(), source.newPrefixedSegment(),
          updated, response.noops(),
          response.failures() == null ? 0 : response.failures().size());
      return updated;
    } catch (IOException | RuntimeException ex) {
      LOGGER.warn("Cascade RENAME failed for nodeRef={} uuid={}: {}",
          source.nodeRef(), source.nodeUuid(), ex.getMessage(), ex);
      return 0L;
    }
  }
}
