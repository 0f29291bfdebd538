/*
 * Checks reindexByDate and reindexByIds end to end. The fixture builds the tree root →
 * company-home (app:company_home), with doc.txt, Other and late.txt under company-home. doc.txt is
 * also a secondary child of Other, giving it two paths and two parents. doc carries two titles, a
 * noderef category and text content. The transactions commit at 1000, 2000 and 3000, so the date
 * window decides which nodes are read. Other tests cover the repository descriptor, deletion and
 * writers switched off.
 */
package org.alfresco.elasticsearch.batchindexing;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.micrometer.core.instrument.MeterRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * reindexByDate and reindexByIds write metadata, paths and content into the index.
 */
@SuppressWarnings("unchecked")
class ReindexJobsTest extends IndexingTestSupport
{
    @BeforeEach
    void fixture() throws Exception
    {
        createDatabase();
        transaction(1, 1000);
        transaction(2, 2000);
        transaction(3, 3000);
        // Root is inserted with no cm:name and then switched to type folder (2).
        node(100, "root", 14, 1, null);
        db.update("update alf_node set type_qname_id = 2 where id = 100");
        node(101, "company-home", FOLDER, 1, "Company Home");
        node(102, "doc", CONTENT, 2, "doc.txt");
        node(103, "other-folder", FOLDER, 2, "Other");
        node(104, "late", CONTENT, 3, "late.txt");
        // The category node has no child association, so it has no path.
        node(105, "tag", CATEGORY, 1, "urgent");
        childAssoc(1, 100, 101, NS_APP, "company_home", true);
        childAssoc(2, 101, 102, NS_CM, "doc.txt", true);
        childAssoc(3, 101, 103, NS_CM, "Other", true);
        // false makes this a secondary association.
        childAssoc(4, 103, 102, NS_CM, "doc.txt", false);
        childAssoc(5, 101, 104, NS_CM, "late.txt", true);
        aspect(102, TITLED);
        stringProperty(102, TITLE, 0, 6, "first");
        stringProperty(102, TITLE, 1, 6, "second");
        // A d:noderef value, which is indexed as the bare uuid "other-folder".
        stringProperty(102, CATEGORIES, 0, 12, "workspace://SpacesStore/other-folder");
        // Writes "hello world" to TEXT_DIR/102.txt for the content writer.
        content(102, 1, 11, "hello world");
    }

    @AfterEach
    void tearDown() throws Exception
    {
        cleanUp();
    }

    @Test
    void reindexByDateIndexesTheWindowWithMetadataPathsAndContent() throws Exception
    {
        // late is in transaction 3, which commits at exactly 3000. The null check on it below
        // shows toTime is exclusive.
        ConfigurableApplicationContext context = start("--alfresco.reindex.fromTime=1000", "--alfresco.reindex.toTime=3000");

        assertThat(launch(context, "reindexByDate")).isZero();

        Map<String, Object> doc = document(context, indexName, "doc");
        assertThat(doc).containsEntry("TYPE", "cm:content")
                .containsEntry("ASPECT", List.of("cm:titled"))
                .containsEntry("cm%3Atitle", List.of("first", "second"))
                .containsEntry("cm%3Acategories", List.of("other-folder"))
                .containsEntry("METADATA_INDEXING_LAST_UPDATE", 2000)
                .containsEntry("PARENT", List.of("company-home", "other-folder"))
                .containsEntry("cm%3Acontent", "hello world");
        // Each association gives one path, so there are two.
        assertThat((List<Object>) doc.get("PATH")).containsExactlyInAnyOrder(
                "/app:company_home/cm:doc.txt", "/app:company_home/cm:Other/cm:doc.txt");
        assertThat((List<Object>) doc.get("CATEGORY_ANCESTOR")).contains("other-folder", "company-home");
        assertThat(document(context, indexName, "company-home")).containsEntry("PATH", List.of("/app:company_home"));
        assertThat(document(context, indexName, "late")).isNull();
    }

    @Test
    void reindexByIdsIndexesExactlyTheListedNodesAfterTheRepositoryDescriptor() throws Exception
    {
        // Adds a sys:descriptor qname (id 15) and a node of that type under root in the sys
        // namespace.
        db.update("insert into alf_qname values (15, 1, 'descriptor')");
        node(106, "descriptor", 15, 1, null);
        childAssoc(6, 100, 106, NS_SYS, "descriptor-current", true);
        // Ids are listed out of order and exclude the descriptor.
        ConfigurableApplicationContext context = start("--alfresco.reindex.ids=104,103");

        assertThat(launch(context, "reindexByIds")).isZero();

        assertThat(document(context, indexName, "late")).containsEntry("PATH", List.of("/app:company_home/cm:late.txt"));
        assertThat(document(context, indexName, "other-folder")).containsEntry("TYPE", "cm:folder");
        // The descriptor is indexed though not listed, so reads count only the two listed ids
        // while three metadata documents are written.
        assertThat(document(context, indexName, "descriptor")).containsEntry("TYPE", "sys:descriptor");
        assertThat(document(context, indexName, "doc")).isNull();
        MeterRegistry registry = context.getBean(MeterRegistry.class);
        assertThat(registry.counter("alfresco.reindex.nodes.read", "step", "reindexByIdsStep").count()).isEqualTo(2);
        assertThat(registry.counter("alfresco.reindex.nodes.written", "writer", "metadata").count()).isEqualTo(3);
    }

    @Test
    void deletedNodeLosesItsDocumentAndAnUnknownJobIsRejected() throws Exception
    {
        // One context carries settings for both jobs, so the same index is written twice.
        ConfigurableApplicationContext context = start("--alfresco.reindex.fromTime=0", "--alfresco.reindex.toTime=4000",
                "--alfresco.reindex.ids=102");
        assertThat(launch(context, "reindexByDate")).isZero();
        assertThat(document(context, indexName, "doc")).isNotNull();

        // Turning doc into sys:deleted (qname 1) makes the ids job remove its document rather than
        // update it.
        db.update("update alf_node set type_qname_id = ? where id = 102", DELETED);
        assertThat(launch(context, "reindexByIds")).isZero();

        assertThat(document(context, indexName, "doc")).isNull();
        // Unlisted documents from the first run are left alone.
        assertThat(document(context, indexName, "late")).isNotNull();
        // Unknown names are rejected, and the message lists all three registered jobs.
        assertThatThrownBy(() -> launch(context, "reindexAll")).isInstanceOf(IllegalStateException.class)
                .hasMessageContaining("reindexByDate, reindexByIds, reindexDlq");
    }

    @Test
    void disabledWritersLeaveTheirPartOut() throws Exception
    {
        ConfigurableApplicationContext pathOnly = start("--alfresco.reindex.ids=102",
                "--alfresco.reindex.metadataIndexingEnabled=false", "--alfresco.reindex.contentIndexingEnabled=false");
        assertThat(launch(pathOnly, "reindexByIds")).isZero();
        // With only the path writer on, PATH is written without TYPE or content.
        assertThat(document(pathOnly, indexName, "doc")).containsKey("PATH").doesNotContainKeys("TYPE", "cm%3Acontent");

        // A second context in the same test writes to the same index, because the names come from
        // the instance's suffix.
        ConfigurableApplicationContext noPath = start("--alfresco.reindex.ids=104",
                "--alfresco.reindex.pathIndexingEnabled=false");
        assertThat(launch(noPath, "reindexByIds")).isZero();
        assertThat(document(noPath, indexName, "late")).containsKey("TYPE").doesNotContainKey("PATH");
    }
}
