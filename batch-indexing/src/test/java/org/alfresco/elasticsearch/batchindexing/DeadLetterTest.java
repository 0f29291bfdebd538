/*
 * Checks that each kind of indexing failure is written to the dead-letter index, and that
 * reindexDlq drains it. The fixture gives each node its own failure. 902 has a type whose
 * namespace has no prefix mapping. 903 has a non-numeric title. 904 has content with no text file.
 * 905 has a primary path under 901. The first test maps title and PATH as long so the index
 * refuses 903 and 905. Entries are keyed by the node's database id as a string, or by
 * "window:from-to" for a failed page. drain seeds entries through DlqWriter instead of failing a
 * job.
 */
package org.alfresco.elasticsearch.batchindexing;

import static org.alfresco.elasticsearch.batchindexing.model.DeadLetterDocument.FailureStage.CONTENT_WRITER;
import static org.alfresco.elasticsearch.batchindexing.model.DeadLetterDocument.FailureStage.METADATA_WRITER;
import static org.alfresco.elasticsearch.batchindexing.model.DeadLetterDocument.FailureStage.PATH_WRITER;
import static org.alfresco.elasticsearch.batchindexing.model.DeadLetterDocument.FailureStage.PROCESSOR;
import static org.alfresco.elasticsearch.batchindexing.model.DeadLetterDocument.FailureStage.READER;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.time.Instant;

import org.alfresco.elasticsearch.batchindexing.model.DeadLetterDocument;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Failures of the reader, processor and writers land in the dead-letter index; reindexDlq drains it.
 */
class DeadLetterTest extends IndexingTestSupport
{
    /**
     * Maps the prefix ex to namespace 4's URI, so node 902's type resolves to ex:thing. drain puts
     * it first, so later arguments with the same key override it.
     */
    private static final String MAP_UNKNOWN_NAMESPACE = "--alfresco.reindex.namespacePrefixes.ex=http://example.com/unmapped";

    @BeforeEach
    void fixture() throws Exception
    {
        createDatabase();
        transaction(1, 1000);
        transaction(2, 2000);
        // Nodes 901 to 903 are in transaction 1 (commit 1000), and 904 and 905 are in transaction
        // 2 (commit 2000).
        node(901, "root", FOLDER, 1, "root");
        node(902, "unmapped", UNKNOWN_TYPE, 1, "unmapped");
        node(903, "refused", FOLDER, 1, "refused");
        // A d:text value that is only refused once the test maps cm%3Atitle as long.
        stringProperty(903, TITLE, -1, 6, "not a number");
        node(904, "textless", CONTENT, 2, "textless.txt");
        content(904, 1, 5, null); // no text file: the text-content stand-in answers 404
        node(905, "pathless", FOLDER, 2, "pathless");
        // The primary child association gives 905 a path under 901, so the path bulk has something
        // to refuse.
        childAssoc(1, 901, 905, NS_CM, "pathless", true);
    }

    @AfterEach
    void tearDown() throws Exception
    {
        cleanUp();
    }

    @Test
    void reindexByDateRecordsEachFailureByStageMergesRepeatsAndRecordsAFailedPageAsItsWindow() throws Exception
    {
        // The window 1000..5000 covers both transactions, so all five nodes are read.
        ConfigurableApplicationContext context = start("--alfresco.reindex.fromTime=1000", "--alfresco.reindex.toTime=5000");
        OpenSearchClient client = context.getBean(OpenSearchClient.class);
        // The index refuses a string in cm%3Atitle (metadata bulk) and in PATH (path bulk).
        client.indices().create(c -> c.index(indexName).mappings(m -> m
                .properties("cm%3Atitle", p -> p.long_(l -> l)).properties("PATH", p -> p.long_(l -> l))));

        // Exit code 0 even though four nodes fail: per-node failures are recorded, not fatal to
        // the job.
        assertThat(launch(context, "reindexByDate")).isZero();

        DeadLetterDocument unmapped = entry(context, "902");
        assertThat(unmapped.getFailureStage()).isEqualTo(PROCESSOR);
        assertThat(unmapped.getFailureType()).isEqualTo("unresolved_namespace");
        assertThat(unmapped.getFailureCount()).isEqualTo(1);
        assertThat(unmapped.getNodeRef()).isEqualTo("unmapped");
        // 902 sits in transaction 1, so its source commit time is 1000.
        assertThat(unmapped.getSourceCommitTimeMs()).isEqualTo(1000L);
        assertThat(document(context, indexName, "unmapped")).isNull();
        assertEntry(context, "903", METADATA_WRITER, "mapper_parsing_exception", "cm%3Atitle");
        assertEntry(context, "905", PATH_WRITER, "mapper_parsing_exception", "PATH");
        // A null reasonPart becomes contains(""), which always holds, so only the stage, type and
        // count are checked.
        assertEntry(context, "904", CONTENT_WRITER, "TRANSFORM_HTTP_404", null);
        // Exactly four entries, one each for 902 to 905; root 901 indexes cleanly.
        assertThat(client.count(c -> c.index(dlqIndexName)).count()).isEqualTo(4);

        // A rerun over the same data fails the same nodes again.
        assertThat(launch(context, "reindexByDate")).isZero();

        DeadLetterDocument again = entry(context, "902");
        // The repeat merges into the same entry: the count goes from 1 to 2, firstFailedAt is kept
        // and lastFailedAt moves later.
        assertThat(again.getFailureCount()).isEqualTo(2);
        assertThat(again.getFirstFailedAt()).isEqualTo(unmapped.getFirstFailedAt());
        assertThat(Instant.parse(again.getLastFailedAt())).isAfter(Instant.parse(unmapped.getLastFailedAt()));

        // Renaming the aspects table makes the read of the page fail, so the whole window is
        // recorded instead of single nodes.
        db.execute("alter table alf_node_aspects rename to alf_node_aspects_gone");
        launch(context, "reindexByDate");

        DeadLetterDocument window = entry(context, "window:1000-5000");
        assertThat(window.getFailureStage()).isEqualTo(READER);
        assertThat(window.getDbId()).isNull();
        assertThat(window.getFailureReason()).startsWith("window [1000..5000]");
        // A failed read records no per-node entry, so 902 stays at 2.
        assertThat(entry(context, "902").getFailureCount()).isEqualTo(2);
    }

    @Test
    void reindexDlqReindexesNodeEntriesDeletesTheRecoveredKeepsTheFailedAgainAndLeavesWindows() throws Exception
    {
        ConfigurableApplicationContext context = drain();

        // 902 now resolves, so it is indexed and its entry is deleted, which is the default
        // behaviour.
        assertThat(entry(context, "902")).isNull();
        assertThat(document(context, indexName, "unmapped")).containsEntry("TYPE", "ex:thing");
        // The seeded count of 1 becomes 2 because the text still answers 404. The metadata
        // document for 904 is written anyway.
        assertThat(entry(context, "904").getFailureCount()).isEqualTo(2);
        assertThat(document(context, indexName, "textless")).containsEntry("TYPE", "cm:content");
        // Window entries are left for reindexByDate, and reindexDlq indexes only the nodes named
        // by node entries, so root stays absent.
        assertThat(entry(context, "window:1000-5000")).isNotNull();
        assertThat(document(context, indexName, "root")).isNull();
    }

    @Test
    void reindexDlqWithDeleteOnSuccessFalseDeletesNoEntry() throws Exception
    {
        ConfigurableApplicationContext context = drain("--alfresco.reindex.recovery.dlq.deleteOnSuccess=false");

        assertThat(document(context, indexName, "unmapped")).containsEntry("TYPE", "ex:thing");
        // With deletion off, the recovered entry stays at count 1: success neither deletes it nor
        // bumps it.
        assertThat(entry(context, "902").getFailureCount()).isEqualTo(1);
        assertThat(entry(context, "904").getFailureCount()).isEqualTo(2);
    }

    @Test
    void withTheDeadLetterQueueSwitchedOffJobsRunAndRecordNothingAndReindexDlqIsUnknown() throws Exception
    {
        // 902 would fail in the processor, but with the queue off that failure goes nowhere.
        ConfigurableApplicationContext context = start("--alfresco.reindex.dead-letter.enabled=false",
                "--alfresco.reindex.ids=901,902");

        assertThat(launch(context, "reindexByIds")).isZero();

        assertThat(document(context, indexName, "root")).containsEntry("TYPE", "cm:folder");
        // The dead-letter index is never even created.
        assertThat(context.getBean(OpenSearchClient.class).indices().exists(e -> e.index(dlqIndexName)).value()).isFalse();
        // reindexDlq is not registered, so the runner's list of valid jobs names only the other
        // two.
        assertThatThrownBy(() -> launch(context, "reindexDlq")).isInstanceOf(IllegalStateException.class)
                .hasMessageEndingWith("one of: reindexByDate, reindexByIds");
    }

    /**
     * With the unmapped namespace now mapped, dead-letters 902 (recoverable), 904 (fails again) and a
     * window, makes them searchable, then runs reindexDlq, which must exit 0.
     */
    private ConfigurableApplicationContext drain(String... arguments) throws Exception
    {
        // Builds the argument array as MAP_UNKNOWN_NAMESPACE followed by the caller's arguments.
        String[] args = new String[arguments.length + 1];
        args[0] = MAP_UNKNOWN_NAMESPACE;
        System.arraycopy(arguments, 0, args, 1, arguments.length);
        ConfigurableApplicationContext context = start(args);
        DlqWriter dlq = context.getBean(DlqWriter.class);
        // Seeds one entry that will now recover (902) and one that will fail again (904), both
        // with count 1.
        dlq.recordSkip(902L, "unmapped", 1000L, PROCESSOR, "unresolved_namespace", "no prefix");
        dlq.recordSkip(904L, "textless", 2000L, CONTENT_WRITER, "TRANSFORM_HTTP_404", "not found");
        dlq.recordWindowFailure(1000, 5000, new IllegalStateException("database down"));
        // Refreshes so that reindexDlq's reader sees the seeded entries.
        context.getBean(OpenSearchClient.class).indices().refresh(r -> r.index(dlqIndexName));

        assertThat(launch(context, "reindexDlq")).isZero();
        return context;
    }

    private void assertEntry(ConfigurableApplicationContext context, String id, DeadLetterDocument.FailureStage stage,
            String type, String reasonPart) throws Exception
    {
        DeadLetterDocument entry = entry(context, id);
        assertThat(entry.getFailureStage()).isEqualTo(stage);
        assertThat(entry.getFailureType()).isEqualTo(type);
        assertThat(entry.getFailureReason()).contains(reasonPart == null ? "" : reasonPart);
        assertThat(entry.getFailureCount()).isEqualTo(1);
    }

    /** The dead-letter entry with this id, or null. */
    private DeadLetterDocument entry(ConfigurableApplicationContext context, String id) throws Exception
    {
        OpenSearchClient client = context.getBean(OpenSearchClient.class);
        // Refreshes before the get, as document() does.
        client.indices().refresh(r -> r.index(dlqIndexName));
        var response = client.get(g -> g.index(dlqIndexName).id(id), DeadLetterDocument.class);
        // Returns null when the id is absent, which is how tests check that an entry was deleted.
        return response.found() ? response.source() : null;
    }
}
