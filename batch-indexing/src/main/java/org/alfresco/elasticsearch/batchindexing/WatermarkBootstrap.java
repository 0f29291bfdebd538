package org.alfresco.elasticsearch.batchindexing;

import java.time.Duration;
import java.util.Optional;

import org.alfresco.elasticsearch.db.connector.AlfrescoMetadataRepository;
import org.alfresco.elasticsearch.batchindexing.config.ContinuousReindexingProperties;
import org.alfresco.elasticsearch.batchindexing.model.WatermarkDocument;
import org.alfresco.indexing.shared.ElasticsearchProperties;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.OpenSearchException;
import org.opensearch.client.opensearch._types.aggregations.Aggregate;
import org.opensearch.client.opensearch.core.SearchRequest;
import org.opensearch.client.opensearch.core.SearchResponse;
import org.opensearch.client.opensearch.indices.ExistsRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pre-cycle bootstrap logic for the watermark state index. Covers the four cases that must
 * resolve before the reindexing cycle loop starts:
 *
 * <ol>
 *   <li><b>State-index guard.</b> When {@code autoCreateStateIndex=false} and the state index is
 *       missing, throw {@link WatermarkAccessException} to prevent silent re-bootstrap on a
 *       host where the operator expected the state index to exist.
 *   <li><b>Smart-seed from earliest node.</b> When no watermark doc exists AND {@code seedFromEarliest}
 *       is {@code true}, query the Alfresco database for the earliest node commit time and back off
 *       by {@code overlap}.
 *   <li><b>Cursor bootstrap from Alfresco's index.</b> When no watermark doc exists AND smart-seed
 *       is disabled or had no nodes to seed from, probe the Alfresco searchable index for
 *       {@code MAX(METADATA_INDEXING_LAST_UPDATE)}. If found, seed the watermark at
 *       {@code maxModified − overlap}.
 *   <li><b>Alfresco-index presence guard.</b> If a watermark doc with a real cursor existed before
 *       bootstrap and the Alfresco index is missing, the batch-indexer would silently scan and write
 *       to an empty index. Guarded by {@code requireAlfrescoIndex} with a startup check.
 * </ol>
 *
 * Kept in a small focused class so each guard is independently testable.
 */
public class WatermarkBootstrap {

  private static final Logger LOGGER = LoggerFactory.getLogger(WatermarkBootstrap.class);

  // Status marker on the doc seeded from the Alfresco searchable index.
  static final String BOOTSTRAP_STATUS = "BOOTSTRAPPED_FROM_ALFRESCO_INDEX";

  // Status marker on the doc that smart-seed writes from the earliest-node query. Distinguishes
  // "seeded from earliest node because no watermark existed" from "carried forward from a prior
  // successful cycle" and from "bootstrapped from the Alfresco searchable index".
  static final String SEED_FROM_EARLIEST_STATUS = "SEEDED_FROM_EARLIEST_NODE";

  // Timestamp field on the Alfresco index whose MAX seeds the cursor.
  static final String METADATA_TIMESTAMP_FIELD = "METADATA_INDEXING_LAST_UPDATE";
  /**
   * The same name is used to request the aggregation and to look it up in the response, so the two
   * must match.
   */
  static final String MAX_AGG_NAME = "max_cursor";

  /**
   * Lowest cursor the smart-seed writes. A cursor of {@code 0} or {@code 1} would be read as a
   * first run, so flooring the seeded cursor at {@code 2} keeps it clear of that sentinel.
   */
  static final long MIN_SEED_CURSOR_MS = 2L;

  private final ElasticsearchWatermarkStore store;
  private final OpenSearchClient openSearchClient;
  private final ContinuousReindexingProperties properties;
  private final ElasticsearchProperties elasticsearchProperties;
  private final AlfrescoMetadataRepository metadataRepository;

  public WatermarkBootstrap(
      ElasticsearchWatermarkStore store,
      OpenSearchClient openSearchClient,
      ContinuousReindexingProperties properties,
      ElasticsearchProperties elasticsearchProperties,
      AlfrescoMetadataRepository metadataRepository) {
    this.store = store;
    this.openSearchClient = openSearchClient;
    this.properties = properties;
    this.elasticsearchProperties = elasticsearchProperties;
    this.metadataRepository = metadataRepository;
  }

  /**
   * Run the full pre-cycle bootstrap. Seeding only happens when no watermark doc exists yet.
   *
   * @throws WatermarkAccessException if either guard fails or the store is unreachable
   */
  public void bootstrap() throws WatermarkAccessException {
    // Runs before ensureIndexExists so the check sees whether the state index existed at startup.
    enforceStateIndexGuard();
    // Make sure the state index exists before reading the state doc from it.
    store.ensureIndexExists();
    // This pre-seed snapshot is what the presence guard receives, so a doc seeded just below never
    // triggers the Alfresco-index check.
    Optional<WatermarkDocument> existing = store.read();
    if (existing.isEmpty()) {
      // Smart-seed wins when enabled: it avoids the Alfresco-index MAX aggregation entirely.
      boolean seeded = properties.isSeedFromEarliest() && seedFromEarliestNode();
      // Falls back only when smart-seed is off or found no nodes. If neither option writes a doc,
      // none exists and the cycle starts from a first run.
      if (!seeded && properties.isBootstrapFromAlfrescoIndex()) {
        seedFromAlfrescoIndex();
      }
    }
    enforceAlfrescoIndexPresenceGuard(existing);
  }

  private void enforceStateIndexGuard() throws WatermarkAccessException {
    if (properties.isAutoCreateStateIndex()) {
      // A missing state index is created by ensureIndexExists in bootstrap(). No guard needed.
      return;
    }
    if (!store.indexExists()) {
      throw new WatermarkAccessException(
          "Refusing to start: watermark state index '"
              + properties.getWatermarkIndexName()
              + "' does not exist and alfresco.reindex.continuous.autoCreateStateIndex=false. "
              + "Restore the index from backup or seed a watermark doc manually before starting "
              + "the batch-indexer, or set autoCreateStateIndex=true to bootstrap fresh.");
    }
    LOGGER.info(
        "State-index guard passed: '{}' exists (autoCreateStateIndex=false).",
        properties.getWatermarkIndexName());
  }

  /**
   * Probe the Alfresco searchable index for {@code MAX(METADATA_INDEXING_LAST_UPDATE)} and seed
   * the watermark at {@code max − overlap} when a value exists. When the index is missing or has
   * no value the method logs and returns; other query failures are thrown.
   */
  private void seedFromAlfrescoIndex() throws WatermarkAccessException {
    Long maxCursor = queryAlfrescoMaxCursor();
    if (maxCursor == null) {
      LOGGER.info(
          "Cursor bootstrap from Alfresco index skipped: '{}' has no {} value (empty or missing). "
              + "Falling through to first-run bootstrap.",
          elasticsearchProperties.getIndexName(),
          METADATA_TIMESTAMP_FIELD);
      return;
    }
    long overlapMs = safeOverlapMs();
    // Example: max=1,000,000 and overlap=60,000 give cursor 940,000. Unlike smart-seed, this value
    // is not floored.
    long bootstrappedCursor = maxCursor - overlapMs;
    WatermarkDocument seed = new WatermarkDocument();
    seed.setLastSuccessfulToTimeEpochMs(bootstrappedCursor);
    seed.setLastRunStatus(BOOTSTRAP_STATUS);
    try {
      store.write(seed);
    } catch (WatermarkConflictException conflict) {
      // Another writer already seeded the state doc before us. Loss of the race is benign, so log
      // and return instead of failing startup.
      LOGGER.warn(
          "Cursor bootstrap from Alfresco index lost a race to another writer — "
              + "someone else wrote the state doc between our probe and our seed. "
              + "Not fatal; falling through to normal cycle behaviour. {}",
          conflict.getMessage());
      // The other writer's doc stands unchanged, and the success log is skipped.
      return;
    }
    LOGGER.info(
        "Cursor bootstrapped from Alfresco index: seeded watermark from MAX({}) on '{}' — "
            + "max={}, overlapMs={}, cursor={}. Next cycle will scan [{}, now].",
        METADATA_TIMESTAMP_FIELD,
        elasticsearchProperties.getIndexName(),
        maxCursor,
        overlapMs,
        bootstrappedCursor,
        bootstrappedCursor);
  }

  /**
   * Seed the watermark from the Alfresco database's earliest node commit time, backed off by
   * {@code overlap}. Returns {@code true} if a seed was written (or another writer won the race),
   * {@code false} when the DB has no nodes and the caller should continue to the next bootstrap
   * option.
   *
   * <p>If the query fails, this method throws {@link WatermarkAccessException} so the failure is
   * loud, not silent.
   */
  private boolean seedFromEarliestNode() throws WatermarkAccessException {
    Long minCommitTimeMs;
    try {
      minCommitTimeMs = metadataRepository.getMinCommitTimeMs();
    } catch (Exception e) {
      throw new WatermarkAccessException(
          "Failed to query the earliest node commit time for smart-seed: " + e.getMessage(), e);
    }
    if (minCommitTimeMs == null) {
      LOGGER.info(
          "smart-seed skipped: the Alfresco database has no nodes. Falling through to the next "
              + "bootstrap option.");
      return false;
    }
    long overlapMs = safeOverlapMs();
    // Subtract the overlap, flooring at MIN_SEED_CURSOR_MS so the seeded cursor can never collapse
    // to the first-run values 0/1.
    long seedCursor = Math.max(minCommitTimeMs - overlapMs, MIN_SEED_CURSOR_MS);
    WatermarkDocument seed = new WatermarkDocument();
    seed.setLastSuccessfulToTimeEpochMs(seedCursor);
    seed.setLastRunStatus(SEED_FROM_EARLIEST_STATUS);
    try {
      store.write(seed);
    } catch (WatermarkConflictException conflict) {
      LOGGER.warn(
          "smart-seed lost a race to another writer — someone else wrote the state doc between "
              + "our probe and our seed. Not fatal; falling through to normal cycle behaviour. {}",
          conflict.getMessage());
      // Returns true because a doc now exists, which stops bootstrap() from also seeding from the
      // Alfresco index.
      return true;
    }
    LOGGER.info(
        "Cursor smart-seeded from earliest node commit time: min={}, overlapMs={}, cursor={}. "
            + "Next cycle will scan [{}, now].",
        minCommitTimeMs,
        overlapMs,
        seedCursor,
        seedCursor);
    return true;
  }

  /**
   * Execute a size-0 aggregation search against the Alfresco index and return
   * {@code MAX(METADATA_INDEXING_LAST_UPDATE)}. Returns {@code null} when the index is missing or
   * the aggregation produced no positive finite value. Other OpenSearch errors are wrapped in
   * {@link WatermarkAccessException}.
   */
  private Long queryAlfrescoMaxCursor() throws WatermarkAccessException {
    try {
      SearchRequest request =
          new SearchRequest.Builder()
              .index(elasticsearchProperties.getIndexName())
              .size(0)
              .aggregations(
                  MAX_AGG_NAME,
                  a ->
                      a.max(
                          m ->
                              m.field(METADATA_TIMESTAMP_FIELD)))
              .build();
      SearchResponse<Void> response = openSearchClient.search(request, Void.class);
      Aggregate aggregate = response.aggregations().get(MAX_AGG_NAME);
      // A missing or non-max aggregate is treated the same as "no value".
      if (aggregate == null || !aggregate.isMax()) {
        return null;
      }
      Double maxValue = aggregate.max().value();
      // An empty or missing field can surface as null, NaN or infinity; treat those and
      // non-positive values as "no value".
      if (maxValue == null || Double.isNaN(maxValue) || Double.isInfinite(maxValue) || maxValue <= 0) {
        return null;
      }
      // Truncates any fractional part of the double toward zero.
      return maxValue.longValue();
    } catch (OpenSearchException e) {
      // Index absent → no Alfresco docs yet; caller falls through to first-run bootstrap.
      if (e.status() == 404) {
        LOGGER.info(
            "Cursor bootstrap from Alfresco index skipped: '{}' is missing — falling through to first-run bootstrap.",
            elasticsearchProperties.getIndexName());
        return null;
      }
      throw new WatermarkAccessException(
          "Failed to query Alfresco index '"
              + elasticsearchProperties.getIndexName()
              + "' for cursor bootstrap. Not silently defaulting to first-run bootstrap — restart will retry.",
          e);
    } catch (Exception e) {
      throw new WatermarkAccessException(
          "Failed to query Alfresco index '"
              + elasticsearchProperties.getIndexName()
              + "' for cursor bootstrap: "
              + e.getMessage(),
          e);
    }
  }

  private long safeOverlapMs() {
    Duration overlap = properties.getOverlap();
    // A null overlap means 0, and a negative overlap such as -5s is clamped to 0, so the overlap
    // can never move the cursor forward.
    return overlap == null ? 0L : Math.max(0L, overlap.toMillis());
  }

  private void enforceAlfrescoIndexPresenceGuard(Optional<WatermarkDocument> existingBeforeBootstrap)
      throws WatermarkAccessException {
    if (!properties.isRequireAlfrescoIndex()) {
      return;
    }
    WatermarkDocument existing =
        existingBeforeBootstrap.orElse(null);
    // A cursor of 0 or 1 is the first-run sentinel, matching MIN_SEED_CURSOR_MS, so it does not
    // count as a real cursor.
    if (existing == null || existing.getLastSuccessfulToTimeEpochMs() <= 1L) {
      // No prior cursor, so there's nothing to be out of sync with. The guard catches a watermark
      // that was kept while the Alfresco index was lost.
      return;
    }
    boolean alfrescoExists;
    try {
      alfrescoExists =
          openSearchClient
              .indices()
              .exists(
                  new ExistsRequest.Builder().index(elasticsearchProperties.getIndexName()).build())
              .value();
    } catch (Exception e) {
      throw new WatermarkAccessException(
          "Alfresco-index presence check failed: could not probe Alfresco index '"
              + elasticsearchProperties.getIndexName()
              + "' for existence: "
              + e.getMessage(),
          e);
    }
    if (!alfrescoExists) {
      throw new WatermarkAccessException(
          "Refusing to start: watermark records lastSuccessfulToTimeEpochMs="
              + existing.getLastSuccessfulToTimeEpochMs()
              + " but Alfresco index '"
              + elasticsearchProperties.getIndexName()
              + "' does not exist. This is silent-data-loss "
              + "territory: the batch-indexer would scan [T − overlap, now] and write to an "
              + "empty index, leaving all older data unindexed. Restore the Alfresco index "
              + "from backup, run the reindexing CLI to rebuild it, or delete the state "
              + "doc to re-bootstrap. Set alfresco.reindex.continuous.requireAlfrescoIndex=false to opt "
              + "out of this check.");
    }
    LOGGER.info(
        "Alfresco-index presence check passed: '{}' exists (requireAlfrescoIndex=true).",
        elasticsearchProperties.getIndexName());
  }
}
