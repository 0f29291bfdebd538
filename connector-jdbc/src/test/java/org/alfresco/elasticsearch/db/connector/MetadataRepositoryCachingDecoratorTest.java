/*
 * Checks the caching behaviour of the repository that DatabaseConfig.metadataRepository returns,
 * against a real PostgreSQL database whose rows are changed between reads. One test shows
 * child-association results staying stale until the configured timeout passes. The other shows
 * that each invalidate method refreshes only its own cache. Both tests share one fixture database
 * but edit different alf_child_assoc rows (3 and 6), so the order in which they run does not
 * change either result.
 */
package org.alfresco.elasticsearch.db.connector;

import static org.alfresco.elasticsearch.db.connector.ParentChildAssociationOrdinality.PRIMARY;
import static org.alfresco.elasticsearch.db.connector.ParentChildAssociationOrdinality.SECONDARY;
import static org.assertj.core.api.Assertions.assertThat;

import java.util.Set;
import java.util.stream.Collectors;

import org.alfresco.elasticsearch.db.connector.config.DatabaseConfig;
import org.alfresco.elasticsearch.db.connector.config.DatabaseProperties;
import org.alfresco.elasticsearch.db.connector.model.ChildAssocMetaData;
import org.alfresco.elasticsearch.db.connector.model.TagData;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/** The decorated repository of DatabaseConfig.metadataRepository, while the database changes under it. */
class MetadataRepositoryCachingDecoratorTest {
    /**
     * Created once for the whole class and dropped in dropDatabase. The edits the tests make
     * persist between them.
     */
    private static TestDatabase db;

    @BeforeAll
    static void createDatabase() {
        db = TestDatabase.create(TestDatabase.POSTGRESQL, true);
    }

    @AfterAll
    static void dropDatabase() {
        if (db != null) {
            db.drop();
        }
    }

    @Test
    void childAssocsAreRefetchedOnceTheTimeoutHasPassed() throws InterruptedException {
        MetadataRepositoryCachingDecorator repository = cachingRepository(1);
        ChildAssocParams params = new ChildAssocParams(Set.of(SECONDARY), 3, null);
        assertThat(names(repository.getChildAssocMetaData(params))).containsExactly("doc-link");

        db.jdbc.update("update alf_child_assoc set qname_localname = 'renamed' where id = 3");
        // The second read still shows the old name, which proves it came from the cache rather
        // than the database.
        assertThat(names(repository.getChildAssocMetaData(params))).containsExactly("doc-link");
        // Sleeps 1.1 s so that the 1-second timeout passed to cachingRepository has surely
        // expired.
        Thread.sleep(1100);
        assertThat(names(repository.getChildAssocMetaData(params))).containsExactly("renamed");
    }

    @Test
    void eachInvalidationRefetchesOnlyItsOwnCache() {
        // A one-hour timeout keeps expiry out of this test, so only the explicit invalidate calls
        // can cause a refetch.
        MetadataRepositoryCachingDecorator repository = cachingRepository(3600);
        // Row 6 is the primary association from the tag root to tag node 6. It also supplies the
        // tag name "urgent" that getAllTags returns, so one row change reaches both caches.
        ChildAssocParams params = new ChildAssocParams(Set.of(PRIMARY), 6, null);
        assertThat(names(repository.getChildAssocMetaData(params))).containsExactly("urgent");
        assertThat(repository.getAllTags().values()).extracting(TagData::getTagName).containsExactly("urgent");

        db.jdbc.update("update alf_child_assoc set qname_localname = 'renamed', child_node_name = 'renamed' where id = 6");
        repository.invalidateChildAssocCache();
        assertThat(names(repository.getChildAssocMetaData(params))).containsExactly("renamed");
        // The tags cache was not invalidated, so it still returns the old name although the row
        // changed.
        assertThat(repository.getAllTags().values()).extracting(TagData::getTagName).containsExactly("urgent");
        repository.invalidateTagsCache();
        assertThat(repository.getAllTags().values()).extracting(TagData::getTagName).containsExactly("renamed");
    }

    /**
     * Builds the repository through the same configuration method the program uses. The cast fails
     * if that method stops returning the caching decorator.
     */
    private static MetadataRepositoryCachingDecorator cachingRepository(int cacheTimeoutSeconds) {
        DatabaseProperties properties = db.properties();
        properties.setCacheTimeoutSeconds(cacheTimeoutSeconds);
        TransactionTemplate transactionTemplate = new TransactionTemplate(new DataSourceTransactionManager(db.dataSource));
        return (MetadataRepositoryCachingDecorator) new DatabaseConfig()
                .metadataRepository(db.jdbc, transactionTemplate, properties);
    }

    /**
     * Collects into a Set, so duplicate names would collapse. containsExactly on this set only
     * holds because each expected result has one element.
     */
    private static Set<String> names(Set<ChildAssocMetaData> associations) {
        return associations.stream().map(ChildAssocMetaData::getName).collect(Collectors.toSet());
    }
}
