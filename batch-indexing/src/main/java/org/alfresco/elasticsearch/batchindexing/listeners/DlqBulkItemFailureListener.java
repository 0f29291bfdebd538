/*
 * Turns per-item failures reported by the bulk metadata writer into dead-letter records. Each
 * callback is handed straight to the shared DlqWriter with the METADATA_WRITER stage, and nothing
 * is filtered, batched or kept here.
 */
package org.alfresco.elasticsearch.batchindexing.listeners;

import org.alfresco.elasticsearch.batchindexing.DlqWriter;
import org.alfresco.elasticsearch.batchindexing.model.DeadLetterDocument;
import org.alfresco.reindexing.writers.BulkItemFailureListener;

/**
 * Records per-item bulk failures into the DLQ under the {@code METADATA_WRITER} stage.
 */
public class DlqBulkItemFailureListener implements BulkItemFailureListener {

  private final DlqWriter dlqWriter;

  public DlqBulkItemFailureListener(DlqWriter dlqWriter) {
    this.dlqWriter = dlqWriter;
  }

  @Override
  public void onBulkItemFailure(
      Long dbId, String nodeRef, Long sourceCommitTimeMs, String errorType, String errorReason) {
    // The error type and reason go through as given, so the dead-letter record shows exactly what
    // the bulk response reported for that item.
    dlqWriter.recordSkip(
        dbId,
        nodeRef,
        sourceCommitTimeMs,
        DeadLetterDocument.FailureStage.METADATA_WRITER,
        errorType,
        errorReason);
  }
}
