package org.alfresco.elasticsearch.batchindexing.cascade;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.indexing.shared.ElasticsearchProperties;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch.core.MgetRequest;
import org.opensearch.client.opensearch.core.MgetResponse;
import org.opensearch.client.opensearch.core.get.GetResult;
import org.opensearch.client.opensearch.core.mget.MultiGetResponseItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Batched pre-write read of source OpenSearch docs. Fetches the {@code PATH} /
 * {@code UNPREFIXED_PATH} / {@code TYPE} fields from the target index for every node referenced by a
 * batch in a single multi-get call.
 *
 * <p>Fail-open: if the mget fails, the map is empty and affected cascades are skipped.
 */
public class SourceDocLookup {

  private static final Logger LOGGER = LoggerFactory.getLogger(SourceDocLookup.class);

  private static final String PATH_DELIMITER = "/";

  private final OpenSearchClient openSearchClient;
  private final ElasticsearchProperties elasticsearchProperties;

  public SourceDocLookup(OpenSearchClient openSearchClient,
      ElasticsearchProperties elasticsearchProperties) {
    this.openSearchClient = openSearchClient;
    this.elasticsearchProperties = elasticsearchProperties;
  }

  /**
   * Read-time snapshot of just the fields we care about from a source doc. Centralized so both
   * rename enrichment and category-delete detection read from the same shape.
   */
  public record SourceDocSnapshot(
      /** Terminal segment of the first {@code PATH} entry that has one. Null if none. */
      String prefixedSegment,
      /** Same as {@link #prefixedSegment}, sourced from {@code UNPREFIXED_PATH}. */
      String unprefixedSegment,
      /** First non-blank {@code TYPE} value (e.g. {@code "cm:content"}, {@code "cm:folder"}) — null if absent */
      String type,
      /** Non-blank {@code PATH} entries as the doc currently stores them. Empty when missing. */
      List<String> paths,
      /** Non-blank {@code UNPREFIXED_PATH} entries. Empty when missing. */
      List<String> unprefixedPaths) {}

  /**
   * Fetch a snapshot per {@code _id}. Missing docs, fetch failures, and unparseable sources all
   * produce no entry in the result map.
   */
  public Map<String, SourceDocSnapshot> lookup(Collection<String> nodeRefs) {
    if (nodeRefs == null || nodeRefs.isEmpty()) {
      return Collections.emptyMap();
    }

    // Duplicate node refs are fetched once. The ids are used as _id values, so results come back
    // keyed by _id.
    List<String> ids = nodeRefs.stream().distinct().toList();
    // Only the three fields read by extractSnapshot are returned, which keeps the response small.
    MgetRequest request = new MgetRequest.Builder()
        .index(elasticsearchProperties.getIndexName())
        .ids(ids)
        .sourceIncludes("PATH", "UNPREFIXED_PATH", "TYPE")
        .build();

    MgetResponse<Map> response;
    try {
      response = openSearchClient.mget(request, Map.class);
    } catch (IOException | RuntimeException ex) {
      LOGGER.warn("Cascade source-doc mget failed for {} id(s): {}. "
          + "Affected cascades (rename enrichment and category-delete detection) "
          + "will be skipped for this batch.", ids.size(), ex.getMessage());
      return Collections.emptyMap();
    }

    Map<String, SourceDocSnapshot> result = new HashMap<>();
    for (MultiGetResponseItem<Map> item : response.docs()) {
      // Items that carry a per-doc failure instead of a result are dropped without logging.
      if (item == null || !item.isResult()) {
        continue;
      }
      GetResult<Map> getResult = item.result();
      if (getResult == null || !getResult.found() || getResult.source() == null) {
        continue;
      }
      // Docs with none of the three fields holding a usable value get no entry, the same as a
      // missing doc.
      SourceDocSnapshot snapshot = extractSnapshot(getResult.source());
      if (snapshot != null) {
        result.put(getResult.id(), snapshot);
      }
    }
    return result;
  }

  private SourceDocSnapshot extractSnapshot(Map<?, ?> source) {
    String prefixed = firstTerminalSegment(source.get("PATH"));
    String unprefixed = firstTerminalSegment(source.get("UNPREFIXED_PATH"));
    String type = firstString(source.get("TYPE"));
    List<String> paths = asStringList(source.get("PATH"));
    List<String> unprefixedPaths = asStringList(source.get("UNPREFIXED_PATH"));
    // A null return here tells lookup to omit the doc from the result map.
    if (prefixed == null && unprefixed == null && type == null
        && paths.isEmpty() && unprefixedPaths.isEmpty()) {
      return null;
    }
    return new SourceDocSnapshot(prefixed, unprefixed, type, paths, unprefixedPaths);
  }

  private static List<String> asStringList(Object raw) {
    if (raw == null) {
      return List.of();
    }
    // A single-valued field is treated as a one-element list. A blank value becomes an empty list.
    if (raw instanceof String s) {
      return s.isBlank() ? List.of() : List.of(s);
    }
    if (raw instanceof List<?> list) {
      List<String> out = new ArrayList<>(list.size());
      for (Object o : list) {
        // Non-string and blank elements are dropped, so the list may be shorter than the stored
        // field.
        if (o instanceof String s && !s.isBlank()) {
          out.add(s);
        }
      }
      return out;
    }
    return List.of();
  }

  private static String firstString(Object raw) {
    if (raw == null) {
      return null;
    }
    if (raw instanceof String s) {
      return s.isBlank() ? null : s;
    }
    if (raw instanceof List<?> list) {
      for (Object o : list) {
        if (o instanceof String s && !s.isBlank()) {
          return s;
        }
      }
    }
    return null;
  }

  /**
   * Extract the terminal segment of the first PATH entry that has one. Accepts a {@code List}
   * of entries or a single {@code String}. Returns null when the field is missing or no entry
   * yields a non-blank terminal segment.
   */
  private String firstTerminalSegment(Object rawField) {
    if (rawField == null) {
      return null;
    }
    // Only the first entry that yields a segment counts. Later PATH entries are ignored even if
    // their terminal segment differs.
    if (rawField instanceof List<?> list) {
      for (Object o : list) {
        String segment = terminalSegmentOf(o);
        if (segment != null) {
          return segment;
        }
      }
      return null;
    }
    return terminalSegmentOf(rawField);
  }

  private String terminalSegmentOf(Object entry) {
    if (!(entry instanceof String path) || path.isBlank()) {
      return null;
    }
    // For example, "/a/b/c" gives "c", and a path with no "/" is returned whole. A trailing "/"
    // leaves a blank tail, which gives null so the next list entry is tried.
    int idx = path.lastIndexOf(PATH_DELIMITER);
    if (idx < 0) {
      return path;
    }
    String tail = path.substring(idx + 1);
    return tail.isBlank() ? null : tail;
  }

}
