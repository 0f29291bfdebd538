package org.alfresco.reindexing.writers;

/**
 * Told of every item that the metadata writer's bulk request failed to write.
 */
public interface BulkItemFailureListener
{
    void onBulkItemFailure(Long dbId, String nodeRef, Long sourceCommitTimeMs, String errorType, String errorReason);
}
