package org.alfresco.elasticsearch.batchindexing.listeners;

import org.alfresco.elasticsearch.db.connector.AlfrescoMetadataRepository;
import org.alfresco.elasticsearch.db.connector.MetadataRepositoryCachingDecorator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.job.JobExecution;
import org.springframework.batch.core.listener.JobExecutionListener;

/**
 * Clears the tags and child-association caches of a caching metadata repository before each job.
 */
public class CacheInvalidationListener implements JobExecutionListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(CacheInvalidationListener.class);

  private final AlfrescoMetadataRepository metadataRepository;

  public CacheInvalidationListener(AlfrescoMetadataRepository metadataRepository) {
    this.metadataRepository = metadataRepository;
  }

  @Override
  public void beforeJob(JobExecution jobExecution) {
    // Only the caching decorator holds caches; any other repository is left untouched and nothing
    // is logged.
    if (metadataRepository instanceof MetadataRepositoryCachingDecorator cachingDecorator) {
      LOGGER.info(
          "Invalidating metadata repository caches before job {}", jobExecution.getId());
      // Both caches are cleared at every job start, so a run never reuses tags or child
      // associations loaded by an earlier job.
      cachingDecorator.invalidateTagsCache();
      cachingDecorator.invalidateChildAssocCache();
    }
  }
}
