/*
 * Wraps another metadata repository and caches two kinds of results while passing every other call
 * straight through. The full tag map is held in a volatile field until invalidateTagsCache clears
 * it. Child association lookups are kept per ChildAssocParams in a bounded LRU cache, each entry
 * stamped with the time it was fetched. On lookup an entry is reused only if it was fetched after
 * a validity time, taken from the parameters or computed as now minus the configured timeout. An
 * older entry is evicted and fetched again.
 */
package org.alfresco.elasticsearch.db.connector;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.alfresco.elasticsearch.db.connector.config.DatabaseProperties;
import org.alfresco.elasticsearch.db.connector.model.AlfrescoNode;
import org.alfresco.elasticsearch.db.connector.model.ChildAssocMetaData;
import org.alfresco.elasticsearch.db.connector.model.TagData;
import org.springframework.util.ConcurrentLruCache;

public class MetadataRepositoryCachingDecorator implements AlfrescoMetadataRepository {
    private final AlfrescoMetadataRepository targetRepository;
    private final DatabaseProperties databaseProperties;
    /**
     * Volatile so a map stored by one thread is seen by readers on other threads; null means not
     * loaded yet.
     */
    private volatile Map<String, TagData> cachedTags;
    /**
     * Bounded by the configured cache size; a miss calls fetchChildAssoc, and hits depend on
     * ChildAssocParams equality.
     */
    private final ConcurrentLruCache<ChildAssocParams, ChildAssociationsWithTimestamp> childAssocCache;

    public MetadataRepositoryCachingDecorator(AlfrescoMetadataRepository targetRepository, DatabaseProperties databaseProperties) {
        this.targetRepository = Objects.requireNonNull(targetRepository);
        this.databaseProperties = databaseProperties;
        childAssocCache = new ConcurrentLruCache<>(databaseProperties.getCacheSize(), this::fetchChildAssoc);
    }

    @Override
    public List<AlfrescoNode> getAlfrescoNodes(NodeParams params) {
        return targetRepository.getAlfrescoNodes(params);
    }

    @Override
    public Set<ChildAssocMetaData> getChildAssocMetaData(ChildAssocParams childAssocParams) {
        // Computed before the cache read, so the comparison uses the time at which the call
        // started.
        ZonedDateTime validityDateTime = getValidityDateTime(childAssocParams);

        ChildAssociationsWithTimestamp childAssociationsWithTimestamp = childAssocCache.get(childAssocParams);
        // use the cached result only if it was fetched after the validity date
        boolean cacheRecordIsValid = childAssociationsWithTimestamp.zonedDateTime.isAfter(validityDateTime);

        // Example: timeout 60 s, no explicit validity, entry fetched 90 s ago; the validity time
        // is now minus 60 s, the fetch time is earlier, so the entry is stale.
        if (cacheRecordIsValid) {
            return childAssociationsWithTimestamp.childAssocMetaData;
        }

        // Removing first forces the following get to miss and reload with a fresh timestamp.
        childAssocCache.remove(childAssocParams);
        return childAssocCache.get(childAssocParams).childAssocMetaData;
    }

    @Override
    public Map<String, TagData> getAllTags() {
        // Read the volatile field once, so the null check and the return see the same map even if
        // another thread invalidates in between.
        Map<String, TagData> fromCache = cachedTags;
        if (fromCache != null) {
            return fromCache;
        }

        // No lock is held, so concurrent first calls may each load the tags; the last assignment
        // stays cached.
        Map<String, TagData> tags = targetRepository.getAllTags();

        // A null result leaves the cache empty, so the next call queries again.
        cachedTags = tags;
        return tags;
    }

    @Override
    public Long getDBIdFromNodeRef(String nodeRef) {
        return targetRepository.getDBIdFromNodeRef(nodeRef);
    }

    @Override
    public Long getMinCommitTimeMs() {
        return targetRepository.getMinCommitTimeMs();
    }

    /**
     * The next getAllTags call loads the tags again.
     */
    public void invalidateTagsCache() {
        cachedTags = null;
    }

    /**
     * Every child association is fetched again on its next lookup.
     */
    public void invalidateChildAssocCache() {
        childAssocCache.clear();
    }

    /**
     * Cache loader; the timestamp is taken after the query returns, so an entry's age counts from
     * the end of the fetch.
     */
    private ChildAssociationsWithTimestamp fetchChildAssoc(ChildAssocParams childAssocParams) {
        Set<ChildAssocMetaData> possibleAssocMetaData = targetRepository.getChildAssocMetaData(childAssocParams);

        ChildAssociationsWithTimestamp childAssociationsWithTimestamp = new ChildAssociationsWithTimestamp();
        childAssociationsWithTimestamp.childAssocMetaData = possibleAssocMetaData;
        childAssociationsWithTimestamp.zonedDateTime = ZonedDateTime.now();

        return childAssociationsWithTimestamp;
    }

    private ZonedDateTime getValidityDateTime(ChildAssocParams childAssocParams) {
        // An explicit validity time from the caller overrides the configured timeout.
        ZonedDateTime validityDateTime = childAssocParams.validityDateTime();
        if (validityDateTime == null) {
            validityDateTime = ZonedDateTime.now().minusSeconds(databaseProperties.getCacheTimeoutSeconds());
        }

        return validityDateTime;
    }

    /**
     * Mutable holder pairing the fetched associations with their fetch time, the age that
     * getChildAssocMetaData compares.
     */
    private static class ChildAssociationsWithTimestamp {
        public Set<ChildAssocMetaData> childAssocMetaData;
        public ZonedDateTime zonedDateTime;
    }
}
