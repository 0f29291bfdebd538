package org.alfresco.elasticsearch.batchindexing.listeners;

import org.alfresco.elasticsearch.db.connector.model.AlfrescoNode;
import org.alfresco.elasticsearch.batchindexing.DlqWriter;
import org.alfresco.elasticsearch.batchindexing.model.DeadLetterDocument;
import org.alfresco.reindexing.model.ReindexingEvent;
import org.alfresco.reindexing.processors.UnresolvedNamespaceException;
import org.alfresco.repo.event.v1.model.EventData;
import org.alfresco.repo.event.v1.model.NodeResource;
import org.alfresco.repo.event.v1.model.RepoEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.listener.SkipListener;

/**
 * {@link SkipListener} that records skipped items into the DLQ.
 *
 * <p>Stage mapping:
 *
 * <ul>
 *   <li>Processor-side skips → {@link DeadLetterDocument.FailureStage#PROCESSOR}, except
 *       {@link UnresolvedNamespaceException}, which is not recorded here.</li>
 *   <li>Writer-side skips → {@link DeadLetterDocument.FailureStage#METADATA_WRITER}.</li>
 *   <li>Reader-side skips are logged but not recorded, as they carry no item.</li>
 * </ul>
 */
public class DlqSkipListener implements SkipListener<AlfrescoNode, ReindexingEvent> {

  private static final Logger LOGGER = LoggerFactory.getLogger(DlqSkipListener.class);

  private final DlqWriter dlqWriter;

  public DlqSkipListener(DlqWriter dlqWriter) {
    this.dlqWriter = dlqWriter;
  }

  /**
   * Reader skips carry no item, so there is no dbId or nodeRef to key a DLQ row; only this log
   * line keeps them.
   */
  @Override
  public void onSkipInRead(Throwable throwable) {
    LOGGER.error(
        "Skip on reader (no item context): {}",
        throwable == null ? "<null>" : throwable.getMessage(),
        throwable);
  }

  @Override
  public void onSkipInProcess(AlfrescoNode item, Throwable throwable) {
    // Without an item there is no id to key a DLQ row, so the skip is only logged.
    if (item == null) {
      LOGGER.warn("Process-side skip with null item; not recording");
      return;
    }
    // Returning here keeps a node from being recorded twice, once as a generic skip and once with
    // its namespace detail.
    if (throwable instanceof UnresolvedNamespaceException) {
      // Unresolved namespaces are recorded through DlqUnresolvedNamespaceListener.
      return;
    }
    dlqWriter.recordSkip(
        item.getId(),
        item.getNodeRef(),
        item.getTimestamp(),
        DeadLetterDocument.FailureStage.PROCESSOR,
        throwable);
  }

  @Override
  public void onSkipInWrite(ReindexingEvent item, Throwable throwable) {
    if (item == null) {
      LOGGER.warn("Write-side skip with null item; not recording");
      return;
    }
    // Writer-side items are events, so nodeRef and commit time are pulled out of the event, and
    // either may be null.
    dlqWriter.recordSkip(
        item.getNodeDbId(),
        extractNodeRef(item),
        extractCommitTimeMs(item),
        DeadLetterDocument.FailureStage.METADATA_WRITER,
        throwable);
  }

  /**
   * Returns null when the repo event, its data or its resource is missing, so a partial event is
   * still recorded.
   */
  private static String extractNodeRef(ReindexingEvent event) {
    RepoEvent<EventData<NodeResource>> repoEvent = event.getRepoEvent();
    if (repoEvent == null || repoEvent.getData() == null) {
      return null;
    }
    NodeResource resource = repoEvent.getData().getResource();
    return resource == null ? null : resource.getId();
  }

  /**
   * Converts the event time to epoch milliseconds. For example, an instant 1.5 s after the epoch
   * gives 1500.
   */
  private static Long extractCommitTimeMs(ReindexingEvent event) {
    return event.getTime() == null ? null : event.getTime().toInstant().toEpochMilli();
  }
}
