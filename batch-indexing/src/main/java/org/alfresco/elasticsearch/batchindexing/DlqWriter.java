package org.alfresco.elasticsearch.batchindexing;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.alfresco.elasticsearch.batchindexing.model.DeadLetterDocument;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch.core.DeleteRequest;
import org.opensearch.client.opensearch.core.GetRequest;
import org.opensearch.client.opensearch.core.GetResponse;
import org.opensearch.client.opensearch.core.IndexRequest;
import org.opensearch.client.opensearch.indices.CreateIndexRequest;
import org.opensearch.client.opensearch.indices.ExistsRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes records to the Dead Letter Queue (DLQ) index when transactions fail during reindexing.
 *
 * The DLQ is a separate Elasticsearch index that stores information about failed transactions,
 * allowing for later investigation and retry logic.
 *
 * Repeated failures <em>merge</em> into the existing DLQ document <em>in place</em>, keyed by a stable
 * id: {@code String.valueOf(dbId)} for document-level failures, {@code "window:<fromMs>-<toMs>"} for
 * reader-level window failures. {@code failureCount} is incremented, {@code lastFailedAt} updated, and
 * the failure-cause fields overwritten with the latest. {@code firstFailedAt} is preserved across merges.
 *
 * Writes are best-effort: failures to persist a DLQ record are logged at ERROR (rate-limited per
 * exception type) and the job continues.
 */
public class DlqWriter {
    private static final Logger LOGGER = LoggerFactory.getLogger(DlqWriter.class);

    /** Upper bound on stored failure_reason length to prevent DLQ document bloat. */
    static final int MAX_REASON_LENGTH = 1024;

    /**
     * Minimum interval between ERROR logs for the same write-failure type. Prevents log spam when ES
     * is unreachable or persistent infrastructure problems hit during burst DLQ activity. Repeats within
     * this window are not logged.
     */
    private static final Duration LOG_INTERVAL = Duration.ofMinutes(1);

    private final OpenSearchClient openSearchClient;
    private final String indexName;

    /** Per-failure-type state used to throttle ERROR logs for repeat write failures. */
    private final ConcurrentMap<String, Instant> lastLoggedByFailureType = new ConcurrentHashMap<>();

    public DlqWriter(OpenSearchClient openSearchClient, String indexName) {
        this.openSearchClient = openSearchClient;
        this.indexName = indexName;
    }

    /**
     * Ensures the DLQ index exists, creating it as a hidden index if it does not. Infrastructure or
     * connectivity failures are logged at ERROR but do not propagate: subsequent dead-letter writes will
     * also fail and log rate-limited ERROR entries.
     */
    public void ensureIndexExists() {
        try {
            // Check if index exists
            boolean exists = openSearchClient.indices().exists(
                    new ExistsRequest.Builder()
                            .index(indexName)
                            .build()
            ).value();

            if (exists) {
                LOGGER.debug("DLQ index '{}' already exists", indexName);
                return;
            }

            // Hidden so _cat/indices and _cat/aliases hide it by default — it's operator tooling, not a model index.
            openSearchClient.indices().create(new CreateIndexRequest.Builder()
                    .index(indexName)
                    .settings(s -> s.hidden(true))
                    .build());

            LOGGER.info("Created DLQ index '{}'", indexName);

        } catch (Exception e) {
            LOGGER.error("Failed to create or verify DLQ index '{}'. Dead-letter writes will keep retrying and log rate-limited errors. {}",
                    indexName, e.getMessage(), e);
        }
    }

    /**
     * Records a failed document-level transaction to the Dead Letter Queue.
     *
     * MUST be called outside the transaction scope, after a rollback has occurred.
     * Failures to persist the DLQ record are logged at ERROR and do not propagate — see class javadoc.
     */
    public void recordSkip(Long dbId,
                          String nodeRef,
                          Long sourceCommitTimeMs,
                          DeadLetterDocument.FailureStage stage,
                          Throwable throwable) {
        // A null throwable is recorded with type "unknown" and no reason.
        String failureType = throwable == null ? "unknown" : throwable.getClass().getSimpleName();
        String failureReason = throwable == null ? null : throwable.getMessage();
        recordSkip(dbId, nodeRef, sourceCommitTimeMs, stage, failureType, failureReason);
    }

    /**
     * Variant that takes the failure type and reason strings directly, for callers that do not hold the
     * originating throwable. Records without a {@code dbId} are not persisted; a WARN is logged instead.
     */
    public void recordSkip(Long dbId,
                          String nodeRef,
                          Long sourceCommitTimeMs,
                          DeadLetterDocument.FailureStage stage,
                          String failureType,
                          String failureReason) {
        // The document id is derived from dbId, so without one there is no stable key to merge
        // repeats into. Window failures go through recordWindowFailure instead.
        if (dbId == null) {
            LOGGER.warn("DLQ skip without a dbId (stage={}, type={}). Not persisting a record; reason: {}",
                    stage, failureType, failureReason);
            return;
        }
        // dbId 42 is stored under id "42", so every failure of the same record merges into one
        // document.
        writeDocument(String.valueOf(dbId), dbId, nodeRef, sourceCommitTimeMs, stage, failureType, failureReason);
    }

    /**
     * Records a reader-level window failure (transport / mapping / connectivity) to the DLQ.
     *
     * MUST be called outside the transaction scope, after the window transaction has rolled back.
     * Failures to persist the DLQ record are logged at ERROR and do not propagate — see class javadoc.
     *
     * Repeated failures of the same window merge into a single document (stable id: {@code "window:<fromMs>-<toMs>"}).
     */
    public void recordWindowFailure(long tsFromMs, long tsToMs, Throwable cause) {
        String failureType = cause == null ? "unknown" : cause.getClass().getSimpleName();
        String message = cause == null ? null : cause.getMessage();
        // Example: tsFromMs 1000, tsToMs 2000 and message "timeout" give reason "window
        // [1000..2000]: timeout" and id "window:1000-2000". A null message drops the ": ..."
        // suffix.
        String failureReason = "window [" + tsFromMs + ".." + tsToMs + "]" + (message == null ? "" : ": " + message);
        String documentKey = "window:" + tsFromMs + "-" + tsToMs;
        // dbId stays null, so DlqReader.scanEntries skips this entry and countWindowLevelEntries
        // counts it. sourceCommitTimeMs takes the window start.
        writeDocument(documentKey, null, null, tsFromMs, DeadLetterDocument.FailureStage.READER, failureType, failureReason);
    }

    private void writeDocument(String documentKey,
                                Long dbId,
                                String nodeRef,
                                Long sourceCommitTimeMs,
                                DeadLetterDocument.FailureStage stage,
                                String failureType,
                                String failureReason) {
        try {
            // Any exception here, from the merge read or from the index call, ends in
            // logRateLimited. Nothing reaches the caller.
            DeadLetterDocument document = mergeOrCreate(documentKey, dbId, nodeRef, sourceCommitTimeMs, stage, failureType, failureReason);
            // The index call replaces the whole document at documentKey with the merged copy.
            openSearchClient.index(new IndexRequest.Builder<DeadLetterDocument>()
                    .index(indexName)
                    .id(documentKey)
                    .document(document)
                    .build());
        } catch (Exception e) {
            logRateLimited(e);
        }
    }

    /**
     * Reads any existing document and merges failure statistics. {@code dbId}, {@code nodeRef} and
     * {@code sourceCommitTimeMs} are overwritten when the new values are non-null. {@code failureCount}
     * is incremented, {@code lastFailedAt} and the failure-cause fields are overwritten with the latest
     * values, {@code firstFailedAt} is set only if not already present.
     */
    private DeadLetterDocument mergeOrCreate(String documentKey,
                                              Long dbId,
                                              String nodeRef,
                                              Long sourceCommitTimeMs,
                                              DeadLetterDocument.FailureStage stage,
                                              String failureType,
                                              String failureReason) {
        // One timestamp serves both fields, so on a first failure firstFailedAt equals
        // lastFailedAt.
        String now = Instant.now().toString();
        String resolvedType = failureType == null ? "unknown" : failureType;
        // A null reason stays null. Longer reasons are cut to their first 1024 chars.
        String resolvedReason = truncate(failureReason, MAX_REASON_LENGTH);

        // A failed or empty read yields a new document. The write then replaces any stored one,
        // and its count and firstFailedAt start again.
        DeadLetterDocument document = readExisting(documentKey).orElseGet(DeadLetterDocument::new);

        // Null inputs keep the stored values, so a window write never clears fields on the
        // document it merges into.
        if (dbId != null) {
            document.setDbId(dbId);
        }
        if (nodeRef != null) {
            document.setNodeRef(nodeRef);
        }
        if (sourceCommitTimeMs != null) {
            document.setSourceCommitTimeMs(sourceCommitTimeMs);
        }
        if (document.getFirstFailedAt() == null) {
            document.setFirstFailedAt(now);
        }
        document.setLastFailedAt(now);
        document.setFailureCount(document.getFailureCount() + 1);
        // Stage, type and reason always reflect the latest failure only.
        document.setFailureStage(stage);
        document.setFailureType(resolvedType);
        document.setFailureReason(resolvedReason);

        return document;
    }

    /**
     * Looks up the existing DLQ document for {@code documentKey}. Returns empty when the document does
     * not exist or has no source; that's the first-failure path and the caller mints a fresh document.
     *
     * <p><b>Best-effort by design.</b> Any exception degrades to "no existing document" and is
     * DEBUG-logged.
     */
    private Optional<DeadLetterDocument> readExisting(String documentKey) {
        try {
            GetResponse<DeadLetterDocument> response = openSearchClient.get(
                    new GetRequest.Builder()
                            .index(indexName)
                            .id(documentKey)
                            .build(),
                    DeadLetterDocument.class);

            if (!response.found() || response.source() == null) {
                return Optional.empty();
            }
            return Optional.of(response.source());
        } catch (Exception e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("DLQ read for id={} failed, treating as first-time failure: {}", documentKey, e.getMessage());
            }
            return Optional.empty();
        }
    }

    /**
     * Deletes the DLQ document for {@code documentId} unconditionally. Best-effort: exceptions are
     * swallowed and logged at ERROR (rate-limited) rather than thrown.
     */
    void delete(String documentId) {
        try {
            openSearchClient.delete(new DeleteRequest.Builder()
                    .index(indexName)
                    .id(documentId)
                    .build());
        } catch (Exception e) {
            logRateLimited(e);
        }
    }

    /** Rate-limiter for write-failure ERROR logs, keyed by exception type. */
    private void logRateLimited(Exception e) {
        // Keyed by simple class name, so distinct exception classes that share a simple name also
        // share one throttle slot.
        String key = e.getClass().getSimpleName();
        Instant now = Instant.now();
        Instant previous = lastLoggedByFailureType.get(key);
        // Example with the one-minute interval: a failure logged at 10:00:00 suppresses a repeat
        // at 10:00:30, and one at 10:01:00 is logged again. The get/put pair is not atomic, so two
        // threads can both log in the same interval.
        if (previous == null || Duration.between(previous, now).compareTo(LOG_INTERVAL) >= 0) {
            lastLoggedByFailureType.put(key, now);
            LOGGER.error("Failed to write DLQ entry ({}). Suppressing repeats of this failure type for {}. {}",
                    key, LOG_INTERVAL, e.getMessage(), e);
        }
    }

    private static String truncate(String s, int max) {
        // Null passes through. The length limit counts UTF-16 chars, not bytes.
        if (s == null || s.length() <= max) {
            return s;
        }
        return s.substring(0, max);
    }
}
