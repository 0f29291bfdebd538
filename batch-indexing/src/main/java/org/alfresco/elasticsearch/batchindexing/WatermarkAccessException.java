package org.alfresco.elasticsearch.batchindexing;

/**
 * Checked exception thrown when the watermark state cannot be read, written or bootstrapped —
 * for example when OpenSearch or the Alfresco database cannot be queried.
 */
public class WatermarkAccessException extends Exception {

  /**
   * The message-only form is used for guard refusals, where there is no underlying cause.
   */
  public WatermarkAccessException(String message) {
    super(message);
  }

  public WatermarkAccessException(String message, Throwable cause) {
    super(message, cause);
  }
}
