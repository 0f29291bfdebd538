package org.alfresco.elasticsearch.batchindexing.listeners;

import org.alfresco.elasticsearch.db.connector.NodeParams;
import org.alfresco.elasticsearch.batchindexing.DlqWriter;
import org.alfresco.reindexing.readers.PageReadFailureListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records a page read failure into the DLQ as one row keyed by the failed query's time window.
 *
 * <p>If the params carry no timestamp range, a warning is logged instead of recording.
 */
public class DlqPageReadFailureListener implements PageReadFailureListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(DlqPageReadFailureListener.class);

  private final DlqWriter dlqWriter;

  public DlqPageReadFailureListener(DlqWriter dlqWriter) {
    this.dlqWriter = dlqWriter;
  }

  /**
   * A failed page has no single node, so the DLQ row is keyed by the query's begin and end times.
   * The cause is passed on as given and may be null.
   */
  @Override
  public void onPageReadFailure(String readerName, NodeParams params, Throwable cause) {
    params
        .getTimestampRange()
        .ifPresentOrElse(
            range -> dlqWriter.recordWindowFailure(range.getBegin(), range.getEnd(), cause),
            () ->
                LOGGER.warn(
                    "[{}] Page read failure without a timestamp range; skipping DLQ record. cause={}",
                    readerName,
                    cause == null ? "<null>" : cause.getMessage()));
  }
}
