package org.alfresco.elasticsearch.batchindexing;

import java.time.Instant;
import java.util.Optional;

import org.alfresco.elasticsearch.batchindexing.model.WatermarkDocument;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.OpenSearchException;
import org.opensearch.client.opensearch.core.GetRequest;
import org.opensearch.client.opensearch.core.GetResponse;
import org.opensearch.client.opensearch.core.IndexRequest;
import org.opensearch.client.opensearch.core.IndexResponse;
import org.opensearch.client.opensearch.indices.CreateIndexRequest;
import org.opensearch.client.opensearch.indices.ExistsRequest;
import org.opensearch.client.transport.httpclient5.ResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persists and retrieves the reindexing watermark from an Elasticsearch index.
 * <p>
 * Writes use retry with exponential backoff and optimistic concurrency control (OCC) via
 * {@code if_seq_no} and {@code if_primary_term} to prevent concurrent-instance corruption.
 * <p>
 * <strong>Threading model:</strong> This class is NOT thread-safe. The {@link #read()} and
 * {@link #write(WatermarkDocument)} methods share mutable OCC state (lastSeqNo, lastPrimaryTerm)
 * with no synchronisation. Callers must execute read→write sequentially from a single thread.
 * Do not call from multiple threads concurrently.
 */
public class ElasticsearchWatermarkStore {

    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticsearchWatermarkStore.class);

    static final String WATERMARK_DOC_ID = "reindexByDate-watermark";
    /**
     * Assigned seq_no and primary_term are non-negative, so -1 in either field means no OCC guard
     * is sent.
     */
    private static final long VERSION_UNSET = -1L;
    /**
     * Caps the exponential backoff in sleepWithBackoff.
     */
    private static final long MAX_BACKOFF_MS = 60_000L;

    private final OpenSearchClient openSearchClient;
    private final String indexName;
    private final int maxRetries;
    private final long retryDelayMs;

    // Version metadata from the last read/write, used for optimistic concurrency control
    private long lastSeqNo = VERSION_UNSET;
    private long lastPrimaryTerm = VERSION_UNSET;

    public ElasticsearchWatermarkStore(OpenSearchClient openSearchClient, String indexName,
                                       int maxRetries, long retryDelayMs) {
        this.openSearchClient = openSearchClient;
        this.indexName = indexName;
        this.maxRetries = maxRetries;
        this.retryDelayMs = retryDelayMs;
    }

    /**
     * Single existence probe for the watermark index — no create-on-missing, no retry backoff.
     * <p>
     * Unlike {@link #ensureIndexExists()}, this does not create the index: calling it on a missing
     * index leaves the index missing.
     *
     * @return {@code true} if the watermark index exists; {@code false} if absent
     * @throws WatermarkAccessException if the existence check fails
     */
    public boolean indexExists() throws WatermarkAccessException {
        try {
            // Any failure is wrapped in WatermarkAccessException. An absent index is reported as
            // false, not thrown.
            return openSearchClient.indices().exists(
                    new ExistsRequest.Builder()
                            .index(indexName)
                            .build()
            ).value();
        } catch (Exception e) {
            throw new WatermarkAccessException(
                    "Failed to probe watermark index '" + indexName + "' for existence: " + e.getMessage(), e);
        }
    }

    /**
     * Ensures the watermark index exists, creating it if necessary.
     * <p>
     * Retries on Elasticsearch or IO failures — unlike {@link DlqWriter#ensureIndexExists()},
     * this method throws on failure because without the watermark index, checkpoint
     * persistence is impossible.
     */
    public void ensureIndexExists() throws WatermarkAccessException {
        Exception lastException = null;
        // With maxRetries of 0 or less, no attempt is made and the exception is thrown with a null
        // cause.
        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            try {
                boolean exists = openSearchClient.indices().exists(
                        new ExistsRequest.Builder()
                                .index(indexName)
                                .build()
                ).value();

                // Another instance may create the index between this probe and the create call.
                // The create then fails and is caught below, and the next attempt's probe returns
                // here.
                if (exists) {
                    LOGGER.debug("Watermark index '{}' already exists", indexName);
                    return;
                }

                // Hidden so _cat/indices and _cat/aliases hide it by default — it's operator tooling, not a model index.
                openSearchClient.indices().create(new CreateIndexRequest.Builder()
                        .index(indexName)
                        .settings(s -> s.hidden(true))
                        .build());

                LOGGER.info("Created watermark index '{}'", indexName);
                return;

            } catch (OpenSearchException e) {
                lastException = e;
                LOGGER.warn("Failed to create watermark index '{}' (attempt {}/{}): {}",
                        indexName, attempt, maxRetries, e.getMessage());
            } catch (Exception e) {
                lastException = e;
                LOGGER.warn("Failed to reach Elasticsearch for watermark index creation (attempt {}/{}): {}",
                        attempt, maxRetries, e.getMessage());
            }

            // No sleep follows the last attempt, so the failure is thrown straight away.
            if (attempt < maxRetries) {
                sleepWithBackoff(attempt);
            }
        }

        throw new WatermarkAccessException(
                "Cannot create or verify watermark index '" + indexName
                        + "' after " + maxRetries + " attempts. Is Elasticsearch running?",
                lastException);
    }

    /**
     * Reads the persisted watermark from the {@code reindexByDate-watermark} document.
     * Also stores the document's version metadata (seq_no, primary_term) for use in subsequent writes.
     *
     * @return the watermark document, or empty if not found
     * @throws WatermarkAccessException if reading from Elasticsearch fails
     */
    public Optional<WatermarkDocument> read() throws WatermarkAccessException {
        try {
            GetResponse<WatermarkDocument> response = openSearchClient.get(
                    new GetRequest.Builder()
                            .index(indexName)
                            .id(WATERMARK_DOC_ID)
                            .build(),
                    WatermarkDocument.class);

            // With no document, the guard is cleared so the next write goes through
            // unconditionally.
            if (!response.found() || response.source() == null) {
                LOGGER.debug("No watermark document found in index '{}'", indexName);
                lastSeqNo = VERSION_UNSET;
                lastPrimaryTerm = VERSION_UNSET;
                return Optional.empty();
            }

            // A missing seqNo or primaryTerm leaves that field at -1, which also disables the
            // guard for the next write.
            lastSeqNo = (response.seqNo() != null) ? response.seqNo() : VERSION_UNSET;
            lastPrimaryTerm = (response.primaryTerm() != null) ? response.primaryTerm() : VERSION_UNSET;

            WatermarkDocument doc = response.source();
            LOGGER.debug("Read watermark from Elasticsearch (seqNo={}, primaryTerm={}): {}",
                    lastSeqNo, lastPrimaryTerm, doc);
            return Optional.of(doc);

        } catch (OpenSearchException e) {
            // A 404 here means the index is missing, which has the same outcome as no document.
            if (e.status() == 404) {
                LOGGER.debug("Watermark index '{}' or document not found (404)", indexName);
                lastSeqNo = VERSION_UNSET;
                lastPrimaryTerm = VERSION_UNSET;
                return Optional.empty();
            }
            throw new WatermarkAccessException("Failed to read watermark from Elasticsearch", e);
        } catch (Exception e) {
            throw new WatermarkAccessException("Failed to read watermark from Elasticsearch", e);
        }
    }

    /**
     * Writes (overwrites) the watermark document with optimistic concurrency control.
     * <p>
     * Uses {@code if_seq_no} and {@code if_primary_term} from the last read to detect
     * concurrent modifications by another instance. On a real version conflict (HTTP 409),
     * a {@link WatermarkConflictException} is thrown immediately — retrying with the same
     * stale version would also conflict.
     * <p>
     * <b>404 handling.</b> When the previous read handed us an OCC guard, a 404 on the write means
     * the index or doc has been deleted since the last read. This is recovered via
     * {@link #recoverFromMissingStateIndex()} (re-create + retry unconditionally) only when
     * {@link #occGuardActive()} is true.
     * <p>
     * On other failures the method logs errors but does <em>not</em> throw. If the watermark can't be
     * persisted, the next run simply starts from the same position.
     *
     * @param document the watermark document to write
     * @throws WatermarkConflictException if another instance has updated the watermark since our last read
     */
    public void write(WatermarkDocument document) throws WatermarkConflictException {
        // Stamped once, so every retry writes the same updatedAt.
        document.setUpdatedAt(Instant.now().toString());

        // With maxRetries of 0 or less, nothing is written and only the final error is logged.
        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            try {
                IndexRequest.Builder<WatermarkDocument> builder = new IndexRequest.Builder<WatermarkDocument>()
                        .index(indexName)
                        .id(WATERMARK_DOC_ID)
                        .document(document);

                // OCC: only write if the document hasn't been modified by another instance
                if (lastSeqNo >= 0 && lastPrimaryTerm >= 0) {
                    // Both values must come from the same read or write. The index call then fails
                    // with 409 if the document has changed since.
                    builder.ifSeqNo(lastSeqNo).ifPrimaryTerm(lastPrimaryTerm);
                    LOGGER.debug("Writing watermark with OCC guard: ifSeqNo={}, ifPrimaryTerm={}",
                            lastSeqNo, lastPrimaryTerm);
                }

                IndexResponse response = openSearchClient.index(builder.build());

                // Update version metadata for the next write
                lastSeqNo = response.seqNo();
                // These come from our own successful write, so a following write without a new
                // read() is still guarded.
                lastPrimaryTerm = response.primaryTerm();

                LOGGER.debug("Watermark written to Elasticsearch (seqNo={}, primaryTerm={}): {}",
                        lastSeqNo, lastPrimaryTerm, document);
                return;

            } catch (OpenSearchException | ResponseException e) {
                // A true result still uses up an attempt. If it came on the last attempt, the loop
                // ends and the error below is logged without the retry.
                if (!handleWriteFailure(e, attempt)) {
                    // Transient failure worth retrying — sleep and loop.
                    if (attempt < maxRetries) {
                        sleepWithBackoff(attempt);
                    }
                }
                // If handleWriteFailure returned true, the OCC guard was cleared — retry immediately
                // without sleeping. `handleWriteFailure` throws WatermarkConflictException for real 409s.
            } catch (Exception e) {
                // Non-OpenSearch failures (transport, IO) are retried with backoff and never
                // thrown.
                LOGGER.warn("Failed to write watermark (attempt {}/{}): {}",
                        attempt, maxRetries, e.getMessage());
                if (attempt < maxRetries) {
                    sleepWithBackoff(attempt);
                }
            }
        }

        // Reached only when every attempt failed without a conflict. The caller cannot tell from
        // the return value.
        LOGGER.error("Failed to persist watermark after {} retries. "
                + "Next cycle will re-scan the same window (safe due to idempotent writes). Document: {}",
                maxRetries, document);
    }

    private boolean occGuardActive() {
        // -1 in either field, set after a missing document or a recovery, means the next write is
        // unguarded.
        return lastSeqNo >= 0 && lastPrimaryTerm >= 0;
    }

    /**
     * Classifies a write failure. For 409, inspects whether the state doc disappeared (in which
     * case the OCC guard is cleared and the caller retries) or whether a real concurrent writer
     * won (in which case a {@link WatermarkConflictException} is thrown).
     *
     * <p>For 404 when the OCC guard is active, the state index / doc has been removed between our
     * read and our write. The index is recreated and the caller retries without throwing.
     *
     * @return {@code true} if the OCC guard was cleared and the write should be retried immediately;
     *         {@code false} for a failure that was logged and should be retried after backoff
     * @throws WatermarkConflictException for a real 409 (another writer updated the doc)
     */
    private boolean handleWriteFailure(Exception e, int attempt) throws WatermarkConflictException {
        // The transport throws a 409 as ResponseException and the other error statuses as OpenSearchException.
        final int status = e instanceof ResponseException response
                ? response.status() : ((OpenSearchException) e).status();
        if (status == 409) {
            // The extra probe runs only for guarded writes. If the doc still exists, or the probe
            // fails, the conflict is treated as real.
            if (occGuardActive() && stateDocMissing()) {
                // The state doc is gone — the 409 was a response to a precondition that's no longer
                // meaningful (stale seq_no/primary_term). Drop the guard and signal the caller to
                // retry without throwing.
                recoverFromMissingStateDoc();
                return true;
            }
            // The message reports the guard values that were sent, not the current ones on the
            // server.
            throw new WatermarkConflictException(
                    "Watermark version conflict (HTTP 409): another reindexing instance has updated "
                            + "the watermark since our last read (ifSeqNo=" + lastSeqNo
                            + ", ifPrimaryTerm=" + lastPrimaryTerm + "). "
                            + "This instance must terminate to avoid data corruption.", e);
        }

        // A 404 on an unguarded write skips recovery and goes to the warn-and-backoff path.
        if (status == 404 && occGuardActive()) {
            // The state index or doc is gone between our read (which succeeded) and our write.
            // Re-create the index, clear the OCC guard, and signal the caller to retry
            // unconditionally. The watermark values live in the caller's document object and
            // will be written as-is on the retry.
            try {
                // ensureIndexExists runs its own retry loop with backoff, all within this single
                // write attempt.
                recoverFromMissingStateIndex();
                return true;
            } catch (WatermarkAccessException recreate) {
                // Re-create itself failed. Fall through to the normal warning-and-retry path.
                LOGGER.warn("Failed to recreate state index after 404 on watermark write (attempt {}/{}): {}",
                        attempt, maxRetries, recreate.getMessage());
            }
        }

        LOGGER.warn("Failed to write watermark (attempt {}/{}): {}",
                attempt, maxRetries, e.getMessage());
        return false;
    }

    /**
     * Probes whether the watermark doc exists right now. A 404 counts as missing; any other failure
     * is treated as "not definitely missing" so the 409 is still raised (the safer default for a
     * genuine OCC conflict).
     */
    private boolean stateDocMissing() {
        try {
            GetResponse<WatermarkDocument> response = openSearchClient.get(
                    new GetRequest.Builder()
                            .index(indexName)
                            .id(WATERMARK_DOC_ID)
                            .build(),
                    WatermarkDocument.class);
            // found false with the index present means the doc was deleted.
            return !response.found();
        } catch (OpenSearchException e) {
            // Index missing → doc missing. Any other 4xx/5xx is unexpected here; treat as not-missing
            // so we don't silently swallow a real conflict.
            return e.status() == 404;
        } catch (Exception e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Could not probe watermark doc after 409 (treating as real conflict): {}", e.getMessage());
            }
            // Probe failures other than an error response mean the missing doc cannot be
            // confirmed, so the 409 is kept.
            return false;
        }
    }

    /**
     * The watermark doc was deleted between read and write. Clear the OCC guard so the retry
     * writes unconditionally.
     */
    private void recoverFromMissingStateDoc() {
        LOGGER.info("Watermark state doc missing during OCC-guarded write — the state index or "
                + "doc was deleted since our last read. Clearing OCC guard and retrying unconditionally; "
                + "the in-memory cursor will be preserved.");
        // The document to write is held by the caller, so only the version state is reset here.
        lastSeqNo = VERSION_UNSET;
        lastPrimaryTerm = VERSION_UNSET;
    }

    /**
     * The watermark index itself was deleted. Recreate it via {@link #ensureIndexExists()}, clear the
     * OCC guard, and let the retry write to the fresh index. Throws {@link WatermarkAccessException}
     * if the recreate itself fails.
     */
    private void recoverFromMissingStateIndex() throws WatermarkAccessException {
        LOGGER.info("Watermark state index missing during OCC-guarded write — "
                + "recreating it and retrying unconditionally; the in-memory cursor will be preserved.");
        // The guard is cleared only after the index is confirmed. If ensureIndexExists throws, the
        // guard stays set.
        ensureIndexExists();
        lastSeqNo = VERSION_UNSET;
        lastPrimaryTerm = VERSION_UNSET;
    }

    private void sleepWithBackoff(int attempt) {
        long delay;
        // The delay doubles per attempt from retryDelayMs, with the shift capped at 30. Example
        // with 500 ms: attempt 1 waits 500, 2 waits 1000 and 3 waits 2000. Attempt 8 would be
        // 64000 and is capped to 60000.
        try {
            // Math.multiplyExact throws ArithmeticException on long overflow.
            delay = Math.min(Math.multiplyExact(retryDelayMs, 1L << Math.min(attempt - 1, 30)), MAX_BACKOFF_MS);
        } catch (ArithmeticException overflow) {
            // Only reached when retryDelayMs times the multiplier overflows a long.
            delay = MAX_BACKOFF_MS;
        }
        try {
            Thread.sleep(delay);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag. Every later Thread.sleep then throws at once, so the
            // remaining retries run without delay.
            Thread.currentThread().interrupt();
        }
    }
}
