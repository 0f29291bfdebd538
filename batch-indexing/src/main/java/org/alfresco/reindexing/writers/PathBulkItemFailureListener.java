package org.alfresco.reindexing.writers;

/**
 * Told of every item that the path writer's bulk request failed to write.
 */
public interface PathBulkItemFailureListener
{
    void onPathBulkItemFailure(Long dbId, String nodeRef, Long sourceCommitTimeMs, String errorType, String errorReason);
}
