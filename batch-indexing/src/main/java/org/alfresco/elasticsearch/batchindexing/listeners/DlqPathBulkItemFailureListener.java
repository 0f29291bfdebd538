/*
 * Turns bulk-item failures from the path writer into dead-letter records. It forwards each
 * callback unchanged to the shared DlqWriter, tagged with the PATH_WRITER stage.
 */
package org.alfresco.elasticsearch.batchindexing.listeners;

import org.alfresco.elasticsearch.batchindexing.DlqWriter;
import org.alfresco.elasticsearch.batchindexing.model.DeadLetterDocument;
import org.alfresco.reindexing.writers.PathBulkItemFailureListener;

/**
 * Records path-writer bulk item failures into the DLQ with the {@code PATH_WRITER} stage.
 */
public class DlqPathBulkItemFailureListener implements PathBulkItemFailureListener {

  private final DlqWriter dlqWriter;

  public DlqPathBulkItemFailureListener(DlqWriter dlqWriter) {
    this.dlqWriter = dlqWriter;
  }

  @Override
  public void onPathBulkItemFailure(
      Long dbId, String nodeRef, Long sourceCommitTimeMs, String errorType, String errorReason) {
    // Only the stage differs from the metadata-writer listener's call, so the stage is what lets
    // path failures be told apart when the dead-letter index is queried.
    dlqWriter.recordSkip(
        dbId,
        nodeRef,
        sourceCommitTimeMs,
        DeadLetterDocument.FailureStage.PATH_WRITER,
        errorType,
        errorReason);
  }
}
