package org.alfresco.elasticsearch.batchindexing.writers;

import jakarta.annotation.PreDestroy;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import org.alfresco.elasticsearch.batchindexing.domain.transform.ContentTransformClient;
import org.alfresco.elasticsearch.batchindexing.domain.transform.ContentTransformFailure;
import org.alfresco.elasticsearch.batchindexing.domain.transform.ContentTransformResult;
import org.alfresco.indexing.shared.opensearch.ElasticsearchContentModifyPort;
import org.alfresco.indexing.shared.opensearch.command.ContentIndexCmd;
import org.alfresco.indexing.shared.utils.EventUtils;
import org.alfresco.reindexing.domain.transform.ContentTransformSupportService;
import org.alfresco.reindexing.model.ReindexingEvent;
import org.alfresco.reindexing.writers.ChunkWriteMetricsAccumulator;
import org.alfresco.repo.event.v1.model.ContentInfo;
import org.alfresco.repo.event.v1.model.DataAttributes;
import org.alfresco.repo.event.v1.model.NodeResource;
import org.springframework.batch.infrastructure.item.Chunk;
import org.springframework.batch.infrastructure.item.ItemWriter;

/**
 * Spring Batch item writer that transforms content directly via the transform client and writes
 * the extracted text to the Elasticsearch index.
 *
 * <p>By default processes an entire chunk sequentially.
 *
 * <p>Attach a {@link ContentTransformFailureListener} to receive per-failure callbacks. When {@code null},
 * no extra dispatch happens and the only signal is the {@code log.warn} at {@code write()} summary and the
 * count carried by {@link ChunkWriteMetricsAccumulator}.
 */
@Slf4j
public class ContentTransformDirectWriter implements ItemWriter<ReindexingEvent> {

    private final ContentTransformSupportService contentTransformSupportService;
    private final ContentTransformClient contentTransformClient;
    private final ElasticsearchContentModifyPort contentModifyPort;
    // Optional: receives transform success/failure counts. May be null.
    private final ChunkWriteMetricsAccumulator writeMetricsAccumulator;
    private final String storeRef;
    private final int maxConcurrency;
    // Non-null when maxConcurrency > 1; dedicated FJP so parallelStream() tasks
    // stay off the common FJP and submit().get() blocks only this writer thread.
    private final ForkJoinPool transformPool;
    // Optional callback fired for every per-item transform failure. May be null.
    private final ContentTransformFailureListener failureListener;

    public ContentTransformDirectWriter(
            ContentTransformSupportService contentTransformSupportService,
            ContentTransformClient contentTransformClient,
            ElasticsearchContentModifyPort contentModifyPort,
            String storeRef) {
        this(contentTransformSupportService, contentTransformClient, contentModifyPort,
                storeRef, 1, null, null);
    }

    public ContentTransformDirectWriter(
            ContentTransformSupportService contentTransformSupportService,
            ContentTransformClient contentTransformClient,
            ElasticsearchContentModifyPort contentModifyPort,
            String storeRef,
            int maxConcurrency,
            ContentTransformFailureListener failureListener) {
        this(contentTransformSupportService, contentTransformClient, contentModifyPort,
                storeRef, maxConcurrency, null, failureListener);
    }

    public ContentTransformDirectWriter(
            ContentTransformSupportService contentTransformSupportService,
            ContentTransformClient contentTransformClient,
            ElasticsearchContentModifyPort contentModifyPort,
            String storeRef,
            int maxConcurrency,
            ChunkWriteMetricsAccumulator writeMetricsAccumulator,
            ContentTransformFailureListener failureListener) {
        if (storeRef == null || storeRef.isBlank()) {
            throw new IllegalArgumentException("storeRef must not be null or blank");
        }
        this.contentTransformSupportService = contentTransformSupportService;
        this.contentTransformClient = contentTransformClient;
        this.contentModifyPort = contentModifyPort;
        this.writeMetricsAccumulator = writeMetricsAccumulator;
        // Normalize: ensure trailing slash so getResourceId() can use simple concatenation
        this.storeRef = storeRef.endsWith("/") ? storeRef : storeRef + "/";
        this.maxConcurrency = Math.max(1, maxConcurrency);
        // A maxConcurrency of zero or less is clamped to 1, which means sequential mode and no
        // pool.
        this.transformPool = this.maxConcurrency > 1 ? new ForkJoinPool(this.maxConcurrency) : null;
        this.failureListener = failureListener;
        if (this.maxConcurrency > 1) {
            log.info("ContentTransformDirectWriter parallel mode enabled: {} threads",
                    this.maxConcurrency);
        }
    }

    @PreDestroy
    public void shutdown() {
        if (transformPool != null) {
            // This only stops new submissions. Sequential writers have no pool to close.
            transformPool.shutdown();
        }
    }

    @Override
    public void write(Chunk<? extends ReindexingEvent> chunk) throws Exception {
        // Unsupported items are dropped here and counted as neither success nor failure; every
        // later size refers only to transformable items.
        List<? extends ReindexingEvent> events = chunk.getItems().stream()
                .filter(contentTransformSupportService::isContentTransformSupported)
                .toList();

        if (events.isEmpty()) {
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Processing {} events for direct content transformation", events.size());
        }

        // Atomic because pool workers increment it concurrently in parallel mode.
        AtomicInteger failureCount = new AtomicInteger();
        if (transformPool == null) {
            for (ReindexingEvent event : events) {
                if (!transformAndIndexContent(event)) {
                    failureCount.incrementAndGet();
                }
            }
        } else {
            try {
                // get() blocks until every item in the chunk is done, so write() never returns
                // with transforms still running. An InterruptedException propagates out of
                // write().
                transformPool.submit(() ->
                    events.parallelStream().forEach(event -> {
                        if (!transformAndIndexContent(event)) {
                            failureCount.incrementAndGet();
                        }
                    })
                ).get();
            } catch (ExecutionException e) {
                log.error("Parallel content transform task failed; counting whole chunk as failed",
                         e.getCause());
                failureCount.set(events.size());
            }
        }

        int failures = failureCount.get();
        if (writeMetricsAccumulator != null) {
            // For example, 10 transformable items with 3 failures record 7 successes and 3
            // failures.
            writeMetricsAccumulator.recordCount("content",
                events.size() - failures, failures);
        }
        if (failures > 0) {
            log.warn(
                "Content transform: {} out of {} transformable items failed in this chunk. "
                + "Content for these nodes will not be searchable until next re-scan.",
                failures, events.size());
        }
    }

    private boolean transformAndIndexContent(ReindexingEvent event) {
        try {
            Long dbId = event.getNodeDbId();
            // This runs before the null checks. A null data or resource throws, which the catch
            // counts as a failure rather than a skip.
            String resourceId = getResourceId(event);

            if (dbId == null) {
                log.warn("Skipping transformation for {}: node DB ID is not available", resourceId);
                return true;  // state skip, not delivery failure — do not increment failureCount
            }

            String mimeType = getMimeType(event).orElse(null);
            if (mimeType == null) {
                log.warn("Skipping transformation for {}: MIME type is not available", resourceId);
                return true;  // state skip, not delivery failure — do not increment failureCount
            }

            // Transform content via the transform client; the result carries either text, a failure, or neither.
            ContentTransformResult result = contentTransformClient.transformContent(dbId);

            // Text takes precedence, so a result carrying both text and a failure is indexed and
            // not reported as failed.
            if (result.text().isPresent()) {
                // Convert event resource ID (storeRef/UUID) to just the UUID for content indexing
                String uuid = extractUuid(resourceId);
                // Use the event timestamp as the content version.
                long modifiedAt = EventUtils.getEventTimestamp(event);
                // The event timestamp is the content version for this upsert.
                ContentIndexCmd contentIndexCmd = ContentIndexCmd.withTextScript(uuid, modifiedAt, result.text().get());
                contentModifyPort.upsertContent(contentIndexCmd);
                log.debug("Successfully transformed and indexed content for {}", resourceId);
                return true;
            }

            if (result.failure().isPresent()) {
                dispatchFailure(event, dbId, resourceId, result.failure().get());
                return false; // counted as a failure in write()
            }

            log.debug("Empty transform result for {}: no content indexed for this cycle", resourceId);
            return true;  // non-failure empty result — do not increment failureCount
        } catch (Exception e) {
            log.error("Failed to transform and index content for event: {}", event, e);
            return false;  // delivery failure — do not swallow
        }
    }

    private void dispatchFailure(ReindexingEvent event, Long dbId, String resourceId,
            ContentTransformFailure failure) {
        log.warn("Transformation failed for {}: {} ({})",
                resourceId, failure.failureType(), failure.failureReason());
        // Without a listener, the warn above is the only per-item signal.
        if (failureListener == null) {
            return;
        }
        try {
            failureListener.onContentTransformFailure(
                    dbId,
                    resourceId,
                    extractCommitTimeMs(event),
                    failure.failureType(),
                    failure.failureReason());
        } catch (RuntimeException ex) {
            // Listener failures must never break the reindex path.
            log.warn("ContentTransformFailureListener threw for nodeRef={}: {}",
                    resourceId, ex.getMessage(), ex);
        }
    }

    private String getResourceId(ReindexingEvent event) {
        // storeRef always ends with "/", so this is a plain join with no separator check.
        return storeRef + event.getData().getResource().getId();
    }

    private Optional<String> getMimeType(ReindexingEvent event) {
        return Optional.ofNullable(event.getData()).map(DataAttributes::getResource)
                .map(NodeResource::getContent).map(ContentInfo::getMimeType);
    }

    private String extractUuid(String nodeRef) {
        // nodeRef format: "protocol://store/uuid" - extract just the UUID part
        int lastSlash = nodeRef.lastIndexOf('/');
        if (lastSlash == -1) {
            return nodeRef; // fallback: use full string as-is
        }
        return nodeRef.substring(lastSlash + 1);
    }

    /**
     * Surfaces the source {@link ReindexingEvent} time as epoch millis. Returns null when the event
     * or its {@code time} is absent.
     */
    private static Long extractCommitTimeMs(ReindexingEvent event) {
        if (event == null || event.getTime() == null) {
            return null;
        }
        // Converted to epoch millis through its instant, so the offset of the source time does not
        // affect the value.
        return event.getTime().toInstant().toEpochMilli();
    }
}
