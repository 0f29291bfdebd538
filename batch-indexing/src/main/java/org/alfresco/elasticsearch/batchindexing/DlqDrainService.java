package org.alfresco.elasticsearch.batchindexing;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.alfresco.elasticsearch.batchindexing.config.DlqRecoveryProperties;
import org.alfresco.elasticsearch.batchindexing.model.DeadLetterDocument;

/**
 * Orchestrates the DLQ-drain operation.
 *
 * <p>The workflow is split across separate calls so the caller can run the reindex job
 * <em>after</em> scanning but <em>before</em> cleanup:</p>
 *
 * <ol>
 *   <li>{@link #scan()} — snapshots the DLQ and caches both the {@code dbId} target set and a
 *       per-entry {@code failureCountBefore} map so {@link #cleanup()} can decide afterward.</li>
 *   <li>The caller uses {@link #getTargetDbIds()} to drive the reindex job.</li>
 *   <li>{@link #cleanup()} — re-reads each scanned entry; deletes only entries whose
 *       {@code failureCount} has <em>not</em> incremented. When
 *       {@link DlqRecoveryProperties#isDeleteOnSuccess()} is {@code false}, cleanup is a no-op
 *       and every entry is left in place.</li>
 * </ol>
 */
@Slf4j
public class DlqDrainService
{
    private final DlqReader dlqReader;
    private final DlqWriter dlqWriter;
    private final DlqRecoveryProperties properties;

    // Set in scan(); read in getTargetDbIds() and cleanup(). Both parts are held in one
    // reference so they are always replaced together.
    private volatile ScanState scanState;

    public DlqDrainService(DlqReader dlqReader, DlqWriter dlqWriter, DlqRecoveryProperties properties)
    {
        this.dlqReader = dlqReader;
        this.dlqWriter = dlqWriter;
        this.properties = properties;
        this.scanState = ScanState.EMPTY;
    }

    /**
     * Reads the current DLQ entries (up to {@code maxItems}) and caches the target {@code dbId}
     * set plus each entry's {@code failureCount} before re-indexing.
     *
     * <p>Window-level DLQ records carry no {@code dbId} and cannot be drained by id; they are
     * counted, logged and left in the DLQ.</p>
     */
    public void scan()
    {
        List<DlqReader.DlqEntry> entries = dlqReader.scanEntries(properties.getMaxItems());
        // scanEntries must yield only node-level entries, because a null dbId makes
        // toUnmodifiableSet throw NullPointerException. Entries that share a dbId collapse into
        // one.
        Set<Long> dbIds = entries.stream()
            .map(e -> e.document().getDbId())
            .collect(Collectors.toUnmodifiableSet());
        // toUnmodifiableMap throws IllegalStateException on a repeated documentId and
        // NullPointerException on a null value, so each scanned entry needs a distinct id.
        Map<String, Integer> failureCountBefore = entries.stream()
            .collect(Collectors.toUnmodifiableMap(DlqReader.DlqEntry::documentId, e -> e.document().getFailureCount()));
        // One volatile write publishes both parts, so readers never see ids from one scan
        // alongside counts from another.
        this.scanState = new ScanState(dbIds, failureCountBefore);

        // Window-level DLQ records (a failed reindexByDate window) carry no dbId, so they cannot be
        // drained by id. They are left in the DLQ; an operator reruns reindexByDate over the window.
        long windowLevelCount = dlqReader.countWindowLevelEntries();
        if (windowLevelCount > 0)
        {
            log.warn("reindexDlq: {} window-level DLQ record(s) with no dbId are not drainable by id \u2014 run "
                + "reindexByDate over the affected window(s) instead.", windowLevelCount);
        }
        // The node-level count is the number of distinct dbIds, which can be lower than the number
        // of entries.
        log.info("reindexDlq: found {} node-level DLQ entries to drain ({} window-level not drainable)",
            dbIds.size(), windowLevelCount);
    }

    /**
     * Returns the {@code dbId} set from the most recent {@link #scan()}. Returns an empty set if
     * {@link #scan()} has not been called yet or the DLQ was empty.
     */
    public Set<Long> getTargetDbIds()
    {
        return scanState.targetDbIds();
    }

    /**
     * Deletes each scanned DLQ entry whose {@code failureCount} has not increased since the scan —
     * i.e., the drain job did not record a new failure for the node.
     *
     * <p>When {@link DlqRecoveryProperties#isDeleteOnSuccess()} is {@code false}, no entries are
     * cleared and the method returns {@code 0}; the DLQ is left fully intact.</p>
     *
     * @return count of cleared (deleted) entries.
     */
    public int cleanup()
    {
        // Read the reference once so that a concurrent scan() cannot change the snapshot mid-loop.
        var before = scanState.failureCountBeforeByDocumentId();
        // Before any scan, or after an empty one, nothing is read or deleted.
        if (before.isEmpty())
        {
            return 0;
        }
        if (!properties.isDeleteOnSuccess())
        {
            log.info("reindexDlq: deleteOnSuccess=false \u2014 leaving all {} drained DLQ entries in place.", before.size());
            return 0;
        }
        // One batch read covers every scanned id; ids absent from the result come back as null
        // below.
        Map<String, DeadLetterDocument> after = dlqReader.readByIds(before.keySet());
        int cleared = 0;
        for (var beforeEntry : before.entrySet())
        {
            String documentId = beforeEntry.getKey();
            int countBefore = beforeEntry.getValue();
            DeadLetterDocument current = after.get(documentId);
            // If the current entry's failureCount exceeds the countBefore snapshot, a new failure
            // was recorded for this node during the drain; leave it.
            // If the entry is gone (null), it is also treated as cleared and deleted.
            boolean stillFailing = current != null && current.getFailureCount() > countBefore;
            // Example: a failureCount of 2 at scan and 3 now keeps the entry, while 2 now deletes
            // it. A missing entry is deleted again and counted as cleared.
            if (!stillFailing)
            {
                dlqWriter.delete(documentId);
                cleared++;
            }
        }
        log.info("reindexDlq: cleared {}/{} drained DLQ entries; {} still failing and left in place.",
            cleared, before.size(), before.size() - cleared);
        return cleared;
    }

    /** Atomically-replaced scan snapshot; see {@link #scan()} and {@link #cleanup()}. */
    private record ScanState(Set<Long> targetDbIds, Map<String, Integer> failureCountBeforeByDocumentId)
    {
        /**
         * A shared empty snapshot is used until the first scan, so getTargetDbIds never returns
         * null.
         */
        private static final ScanState EMPTY = new ScanState(Set.of(), Map.of());
    }
}
