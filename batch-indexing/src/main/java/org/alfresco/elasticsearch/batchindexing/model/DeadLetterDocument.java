/*
 * Maps one entry of the dead-letter index to a Jackson-serialised bean. The JSON property names
 * set the stored field names, and Lombok provides the accessors and the no-argument constructor.
 */
package org.alfresco.elasticsearch.batchindexing.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * POJO representing one document in the dead-letter Elasticsearch index.
 *
 * <p>{@link JsonIgnoreProperties#ignoreUnknown()} is set so documents with unknown fields can still
 * be read.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeadLetterDocument {

  /**
   * New instances start with this value, so documents written by this code carry version 1.
   */
  public static final int CURRENT_SCHEMA_VERSION = 1;

  @JsonProperty("schemaVersion")
  private int schemaVersion = CURRENT_SCHEMA_VERSION;

  @JsonProperty("dbId")
  private Long dbId;

  @JsonProperty("nodeRef")
  private String nodeRef;

  @JsonProperty("sourceCommitTimeMs")
  private Long sourceCommitTimeMs;

  /**
   * The timestamps are stored as plain strings, so this class neither parses them nor checks their
   * format.
   */
  @JsonProperty("firstFailedAt")
  private String firstFailedAt;

  @JsonProperty("lastFailedAt")
  private String lastFailedAt;

  /**
   * Starts at zero in a new instance and when the field is missing from a stored document.
   */
  @JsonProperty("failureCount")
  private int failureCount;

  @JsonProperty("failureStage")
  private FailureStage failureStage;

  @JsonProperty("failureType")
  private String failureType;

  @JsonProperty("failureReason")
  private String failureReason;

  /**
   * Jackson writes these constants by name, so renaming or removing one would stop stored
   * documents that use the old name from being read.
   */
  public enum FailureStage {
    READER,
    PROCESSOR,
    METADATA_WRITER,
    PATH_WRITER,
    CONTENT_WRITER
  }
}
