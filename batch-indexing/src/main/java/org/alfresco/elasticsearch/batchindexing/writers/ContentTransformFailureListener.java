package org.alfresco.elasticsearch.batchindexing.writers;

/**
 * Per-item callback for {@link ContentTransformDirectWriter} transform failures.
 *
 * <p>Runtime exceptions thrown by implementations are logged and ignored by the writer.
 */
@FunctionalInterface
public interface ContentTransformFailureListener {

    /**
     * Called once per item whose transform reported a failure.
     *
     * @param dbId          the Alfresco node DB ID.
     * @param nodeRef       the {@code storeRef}-prefixed node reference.
     * @param commitTimeMs  if present, the source event time in epoch millis; {@code null} otherwise.
     * @param failureType   identifier for the failure category.
     * @param failureReason human-readable reason.
     */
    void onContentTransformFailure(Long dbId, String nodeRef, Long commitTimeMs,
            String failureType, String failureReason);
}
