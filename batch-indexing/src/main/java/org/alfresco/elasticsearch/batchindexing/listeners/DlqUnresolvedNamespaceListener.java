/*
 * Records a dead-letter entry under the PROCESSOR stage when a node's type namespace has no prefix
 * mapping. It uses a fixed failure type and builds a readable reason from the namespace URI and
 * local name.
 */
package org.alfresco.elasticsearch.batchindexing.listeners;

import org.alfresco.elasticsearch.batchindexing.DlqWriter;
import org.alfresco.elasticsearch.batchindexing.model.DeadLetterDocument;
import org.alfresco.reindexing.processors.UnresolvedNamespaceListener;

/** Records unresolved-namespace events into the DLQ under the {@code PROCESSOR} stage. */
public class DlqUnresolvedNamespaceListener implements UnresolvedNamespaceListener {

  // Failure type recorded for unresolved namespaces.
  static final String FAILURE_TYPE = "unresolved_namespace";

  private final DlqWriter dlqWriter;

  public DlqUnresolvedNamespaceListener(DlqWriter dlqWriter) {
    this.dlqWriter = dlqWriter;
  }

  @Override
  public void onUnresolvedNamespace(
      Long dbId, String nodeRef, Long sourceCommitTimeMs, String namespaceUri, String localName) {
    // For example, namespace "ns" and local name "doc" give the reason "no prefix mapping for
    // namespace ns; type doc cannot be indexed". A null argument shows up as the text "null".
    dlqWriter.recordSkip(
        dbId,
        nodeRef,
        sourceCommitTimeMs,
        DeadLetterDocument.FailureStage.PROCESSOR,
        FAILURE_TYPE,
        "no prefix mapping for namespace "
            + namespaceUri
            + "; type "
            + localName
            + " cannot be indexed");
  }
}
