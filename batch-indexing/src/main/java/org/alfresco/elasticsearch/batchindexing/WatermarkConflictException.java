package org.alfresco.elasticsearch.batchindexing;

/**
 * Thrown when a watermark write loses an optimistic concurrency race — i.e. the state doc was
 * modified by another writer between our read and our write.
 */
public class WatermarkConflictException extends RuntimeException {

  /**
   * Unchecked, so store.write need not declare it. The bootstrap code catches it explicitly to
   * treat a lost seeding race as non-fatal.
   */
  public WatermarkConflictException(String message, Throwable cause) {
    super(message, cause);
  }
}
