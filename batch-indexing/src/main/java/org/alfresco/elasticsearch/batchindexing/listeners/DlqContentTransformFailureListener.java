/*
 * Turns content-transform failures for single nodes into dead-letter records. It calls the shared
 * DlqWriter once per failure, tagged CONTENT_WRITER, and holds no state of its own.
 */
package org.alfresco.elasticsearch.batchindexing.listeners;

import org.alfresco.elasticsearch.batchindexing.DlqWriter;
import org.alfresco.elasticsearch.batchindexing.model.DeadLetterDocument;
import org.alfresco.elasticsearch.batchindexing.writers.ContentTransformFailureListener;

/**
 * Records per-node content-transform failures into the DLQ under the {@code CONTENT_WRITER} stage.
 */
public class DlqContentTransformFailureListener implements ContentTransformFailureListener {

  private final DlqWriter dlqWriter;

  public DlqContentTransformFailureListener(DlqWriter dlqWriter) {
    this.dlqWriter = dlqWriter;
  }

  @Override
  public void onContentTransformFailure(
      Long dbId, String nodeRef, Long sourceCommitTimeMs, String failureType, String failureReason) {
    // The transform's failure type and reason fill the writer's type and reason arguments. The
    // stage constant is the only thing that tells these records apart from those of the other
    // listeners that share the DlqWriter.
    dlqWriter.recordSkip(
        dbId,
        nodeRef,
        sourceCommitTimeMs,
        DeadLetterDocument.FailureStage.CONTENT_WRITER,
        failureType,
        failureReason);
  }
}
