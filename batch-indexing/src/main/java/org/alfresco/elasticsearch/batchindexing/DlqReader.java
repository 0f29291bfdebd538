package org.alfresco.elasticsearch.batchindexing;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.alfresco.elasticsearch.batchindexing.model.DeadLetterDocument;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.OpenSearchException;
import org.opensearch.client.opensearch._types.SortOrder;
import org.opensearch.client.opensearch._types.mapping.FieldType;
import org.opensearch.client.opensearch.core.MgetRequest;
import org.opensearch.client.opensearch.core.MgetResponse;
import org.opensearch.client.opensearch.core.SearchRequest;
import org.opensearch.client.opensearch.core.SearchResponse;
import org.opensearch.client.opensearch.core.get.GetResult;
import org.opensearch.client.opensearch.core.mget.MultiGetResponseItem;
import org.opensearch.client.opensearch.core.search.HitsMetadata;
import org.opensearch.client.opensearch.core.search.TotalHits;
import org.opensearch.client.opensearch.core.search.TotalHitsRelation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads document-level DLQ entries: a server-side scan for actionable entries ({@code scanEntries}) and a
 * bulk lookup by document id ({@code readByIds}).
 *
 * <p>{@code scanEntries} and {@code readByIds} throw {@link DlqScanException} on read failures other than
 * a missing index (404), which is treated as an empty DLQ. {@code countWindowLevelEntries} returns 0 on
 * any failure.
 */
public class DlqReader {
    private static final Logger LOGGER = LoggerFactory.getLogger(DlqReader.class);

    private static final String FIELD_DB_ID = "dbId";
    private static final String FIELD_FAILURE_COUNT = "failureCount";
    private static final String FIELD_SOURCE_COMMIT_TIME_MS = "sourceCommitTimeMs";

    private final OpenSearchClient openSearchClient;
    private final String indexName;

    public DlqReader(OpenSearchClient openSearchClient, String indexName) {
        this.openSearchClient = openSearchClient;
        this.indexName = indexName;
    }

    /** A DLQ entry as seen by the retry flow — the ES doc id plus the parsed source payload. */
    public record DlqEntry(String documentId, DeadLetterDocument document) {}

    /**
     * Server-side scan of the DLQ for actionable entries: those with a non-null {@code dbId} (so we have
     * something to re-index). Sorted by {@code failureCount} then {@code sourceCommitTimeMs} ascending so
     * the less-failed-and-older entries are attempted first. Returns an empty list when the index is
     * missing.
     *
     * @param maxItems maximum number of entries to return in a single scan. {@link #scanMayHaveMoreEntries}
     *                 detects that the scan was capped so a WARN is logged instead of silently draining
     *                 only part of the DLQ.
     */
    List<DlqEntry> scanEntries(int maxItems) {
        try {
            // Only entries with a dbId are returned. Window-level entries are stored without one,
            // so they are excluded here and counted by countWindowLevelEntries instead.
            // unmappedType(Long) lets the sort run when a sort field has no mapping yet, rather
            // than failing the search.
            SearchRequest request = new SearchRequest.Builder()
                    .index(indexName)
                    .size(maxItems)
                    .query(q -> q.exists(ex -> ex.field(FIELD_DB_ID)))
                    .sort(so -> so.field(f -> f.field(FIELD_FAILURE_COUNT).order(SortOrder.Asc).unmappedType(FieldType.Long)))
                    .sort(so -> so.field(f -> f.field(FIELD_SOURCE_COMMIT_TIME_MS).order(SortOrder.Asc).unmappedType(FieldType.Long)))
                    .build();

            SearchResponse<DeadLetterDocument> response = openSearchClient.search(request, DeadLetterDocument.class);

            // The cap check uses the raw page, before hits without a source are dropped. A full
            // page is therefore reported even when fewer entries are returned.
            if (scanMayHaveMoreEntries(response.hits(), maxItems)) {
                LOGGER.warn("DLQ scan for index '{}' hit the maxItems cap ({}) — more entries may remain undrained this run.",
                        indexName, maxItems);
            }

            // Hits whose source is null are dropped, so the list can be shorter than both the page
            // and maxItems.
            return response.hits().hits().stream()
                    .filter(hit -> hit.source() != null)
                    .map(hit -> new DlqEntry(hit.id(), hit.source()))
                    .toList();
        } catch (OpenSearchException e) {
            // A missing index (404) means nothing has been dead-lettered yet. Only this status is
            // treated as an empty DLQ.
            if (e.status() == 404) {
                LOGGER.debug("DLQ index '{}' not found — nothing to scan.", indexName);
                return List.of();
            }
            throw new DlqScanException("Failed to scan DLQ index '" + indexName + "'", e);
        } catch (Exception e) {
            // Transport, IO and deserialisation failures are wrapped the same way, so callers
            // handle one exception type.
            throw new DlqScanException("Failed to scan DLQ index '" + indexName + "'", e);
        }
    }

    /**
     * Count window-level DLQ entries (reader faults without a dbId). These cannot be recovered by the
     * single-record retry and need human investigation. Returns 0 on any read failure, including a
     * missing index; the failure is logged at DEBUG.
     */
    long countWindowLevelEntries() {
        try {
            // Matches documents with no dbId field, which is how DlqWriter.recordWindowFailure
            // stores window failures.
            return openSearchClient.count(c -> c
                            .index(indexName)
                            .query(q -> q.bool(b -> b.mustNot(mn -> mn.exists(ex -> ex.field(FIELD_DB_ID))))))
                    .count();
        } catch (Exception e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Could not count window-level DLQ entries in '{}': {}", indexName, e.getMessage());
            }
            return 0L;
        }
    }

    /**
     * Read a batch of DLQ entries by document id via a single {@code _mget} request. Returns a map of
     * {@code documentId -> DeadLetterDocument}; entries missing from the DLQ are simply absent. Duplicates
     * in the input are de-duplicated.
     */
    Map<String, DeadLetterDocument> readByIds(Collection<String> documentIds) {
        // Null or empty input returns an immutable empty map without sending a request.
        if (documentIds == null || documentIds.isEmpty()) {
            return Map.of();
        }
        // distinct keeps first-seen order and avoids asking _mget for the same id twice.
        List<String> ids = documentIds.stream().distinct().toList();
        // A 404 (missing index) yields an immutable empty map. Otherwise the result is a mutable
        // HashMap.
        return mget(ids)
                .map(DlqReader::foundDocumentsById)
                .orElseGet(Map::of);
    }

    private Optional<MgetResponse<DeadLetterDocument>> mget(List<String> ids) {
        try {
            MgetRequest request = new MgetRequest.Builder()
                    .index(indexName)
                    .ids(ids)
                    .build();
            return Optional.of(openSearchClient.mget(request, DeadLetterDocument.class));
        } catch (OpenSearchException e) {
            if (e.status() == 404) {
                return Optional.empty();
            }
            throw new DlqScanException("Failed to read DLQ entries by id from '" + indexName + "'", e);
        } catch (Exception e) {
            throw new DlqScanException("Failed to read DLQ entries by id from '" + indexName + "'", e);
        }
    }

    private static Map<String, DeadLetterDocument> foundDocumentsById(MgetResponse<DeadLetterDocument> response) {
        Map<String, DeadLetterDocument> result = new HashMap<>();
        for (MultiGetResponseItem<DeadLetterDocument> item : response.docs()) {
            // A per-item failure is thrown, so an id whose lookup failed is not taken for one that
            // is not in the DLQ. A missing index comes back per item and counts as an empty DLQ.
            if (item != null && item.isFailure() && !"index_not_found_exception".equals(item.failure().error().type())) {
                throw new DlqScanException("Failed to read DLQ entry '" + item.failure().id() + "' from '"
                        + item.failure().index() + "': " + item.failure().error().reason(), null);
            }
            if (item == null || !item.isResult()) {
                continue;
            }
            GetResult<DeadLetterDocument> got = item.result();
            if (got != null && got.found() && got.source() != null) {
                result.put(got.id(), got.source());
            }
        }
        return result;
    }

    /**
     * True when a capped size-limited scan <em>may</em> have left entries undrained: the page filled its
     * cap AND the hits total is unknown, lower-bounded ({@code Gte}), or exceeds the cap. A missing total
     * is treated as "may have more".
     */
    static boolean scanMayHaveMoreEntries(HitsMetadata<?> hits, int maxItems) {
        // A short page means the query was exhausted. Example with maxItems 100: 100 hits with
        // total 100 (Eq) returns false. A total of 250, or any Gte relation, returns true.
        if (hits.hits().size() < maxItems) {
            return false;
        }
        TotalHits total = hits.total();
        // total is null when the search did not track total hits.
        return total == null || total.relation() == TotalHitsRelation.Gte || total.value() > maxItems;
    }

    /** Thrown when a DLQ read fails. */
    public static class DlqScanException extends RuntimeException {
        public DlqScanException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
