package org.alfresco.elasticsearch.batchindexing.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * POJO representing the watermark document of the continuous reindexing scheduler.
 *
 * <p>{@link JsonIgnoreProperties#ignoreUnknown()} is set so documents with unknown fields can still
 * be read; missing fields deserialise to {@code 0}/null.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class WatermarkDocument {

  public static final int CURRENT_SCHEMA_VERSION = 1;

  /**
   * A stored document without schemaVersion reads as 1, because the field default survives
   * deserialisation.
   */
  @JsonProperty("schemaVersion")
  private int schemaVersion = CURRENT_SCHEMA_VERSION;

  /**
   * These are primitive longs, so a missing field reads as 0. Zero is the only marker for an
   * absent window or count.
   */
  @JsonProperty("lastSuccessfulFromTimeEpochMs")
  private long lastSuccessfulFromTimeEpochMs;

  @JsonProperty("lastSuccessfulToTimeEpochMs")
  private long lastSuccessfulToTimeEpochMs;

  @JsonProperty("lastRunFromTimeEpochMs")
  private long lastRunFromTimeEpochMs;

  @JsonProperty("lastRunToTimeEpochMs")
  private long lastRunToTimeEpochMs;

  /**
   * Only lastRunStatus and updatedAt read as null when absent; every numeric field falls back to
   * 0.
   */
  @JsonProperty("lastRunStatus")
  private String lastRunStatus;

  @JsonProperty("lastRunReadCount")
  private long lastRunReadCount;

  @JsonProperty("lastRunWriteCount")
  private long lastRunWriteCount;

  @JsonProperty("lastRunSkipCount")
  private long lastRunSkipCount;

  @JsonProperty("lastRunFilterCount")
  private long lastRunFilterCount;

  @JsonProperty("updatedAt")
  private String updatedAt;
}
