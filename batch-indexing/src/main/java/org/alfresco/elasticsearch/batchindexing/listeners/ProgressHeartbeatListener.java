package org.alfresco.elasticsearch.batchindexing.listeners;

import org.alfresco.elasticsearch.batchindexing.observability.ContinuousReindexingMonitor;
import org.springframework.batch.core.listener.ChunkListener;
import org.springframework.batch.infrastructure.item.Chunk;

/** Records activity on the monitor after each chunk. */
public class ProgressHeartbeatListener implements ChunkListener<Object, Object> {

  private final ContinuousReindexingMonitor monitor;

  public ProgressHeartbeatListener(ContinuousReindexingMonitor monitor) {
    this.monitor = monitor;
  }

  /**
   * Runs after every chunk, so the activity timestamp advances during a long cycle that has not
   * finished yet.
   */
  @Override
  public void afterChunk(Chunk<Object> chunk) {
    monitor.recordActivity();
  }
}
