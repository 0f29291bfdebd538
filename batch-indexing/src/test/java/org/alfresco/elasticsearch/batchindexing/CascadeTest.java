/*
 * Tests how rename and category-delete cascades reach descendants and referrers in the node index.
 * Each test builds a tree in transaction 1 and starts the application in continuous mode, seeded
 * from the earliest commit with no overlap. It runs one cycle that indexes the tree, then commits
 * transaction 2, which touches only the renamed folder's or deleted category's own rows, and runs
 * one more cycle. The assertions read documents by uuid and check PATH, UNPREFIXED_PATH, PARENT,
 * categories and CATEGORY_ANCESTOR. These must be rewritten through the cascade, or left unchanged
 * when the cascade is disabled.
 */
package org.alfresco.elasticsearch.batchindexing;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Rename and category-delete cascades run by the continuous service's own cycles: a first cycle
 * indexes the tree, a second one reads only the transaction that renames a folder or deletes a
 * category, so the descendants and referrers change only through the cascade.
 */
@SuppressWarnings("unchecked")
class CascadeTest extends IndexingTestSupport
{
    /**
     * The secondary path of plan, through its direct association under company home, which a
     * rename of Projects must leave untouched.
     */
    private static final String PLAN_PATH = "/app:company_home/cm:plan.txt";
    /**
     * The primary path of report under company home, which a category delete must keep.
     */
    private static final String REPORT_PATH = "/app:company_home/cm:report.txt";

    /**
     * Builds root, company home, Projects, Alpha and plan, plus a category root with Region and
     * Keep. Report sits primarily under company home and secondarily under both categories, and
     * its categories property points at both.
     */
    @BeforeEach
    void tree() throws Exception
    {
        createDatabase();
        // The commit time lies a minute in the past, so the first cycle, seeded from the earliest
        // commit, has the tree inside its window.
        transaction(1, System.currentTimeMillis() - 60_000);
        node(100, "root", FOLDER, 1, null);
        node(101, "company-home", FOLDER, 1, "Company Home");
        node(120, "projects", FOLDER, 1, "Projects");
        node(121, "alpha", FOLDER, 1, "Alpha");
        node(122, "plan", CONTENT, 1, "plan.txt");
        node(110, "cat-root", FOLDER, 1, "categories");
        node(111, "region", CATEGORY, 1, "Region");
        node(112, "keep", CATEGORY, 1, "Keep");
        node(113, "report", CONTENT, 1, "report.txt");
        childAssoc(1, 100, 101, NS_APP, "company_home", true);
        childAssoc(2, 101, 120, NS_CM, "Projects", true);
        childAssoc(3, 120, 121, NS_CM, "Alpha", true);
        childAssoc(4, 121, 122, NS_CM, "plan.txt", true);
        // A non-primary association, giving plan a second path that contains no Projects segment.
        childAssoc(5, 101, 122, NS_CM, "plan.txt", false);
        childAssoc(6, 100, 110, NS_CM, "categoryRoot", true);
        childAssoc(7, 110, 111, NS_CM, "Region", true);
        // The Keep category's association is named Regional, which starts with Region. The
        // expected Regional path therefore checks that only the whole segment of the deleted
        // category is removed.
        childAssoc(8, 110, 112, NS_CM, "Regional", true);
        childAssoc(9, 101, 113, NS_CM, "report.txt", true);
        childAssoc(10, 111, 113, NS_CM, "report.txt", false);
        childAssoc(11, 112, 113, NS_CM, "report.txt", false);
        // Report's two categories values, at positions 0 and 1, name the region and keep nodes by
        // uuid.
        stringProperty(113, CATEGORIES, 0, 12, "workspace://SpacesStore/region");
        stringProperty(113, CATEGORIES, 1, 12, "workspace://SpacesStore/keep");
    }

    @AfterEach
    void tearDown() throws Exception
    {
        cleanUp();
    }

    @Test
    void renameRewritesTheFolderSegmentInEveryDescendantPath() throws Exception
    {
        ConfigurableApplicationContext context = startAndIndexTree();
        change(this::renameProjects);
        cycle(context);

        Map<String, Object> plan = document(context, indexName, "plan");
        // Only the primary path changes, from cm:Projects to cm:Archive; the secondary path keeps
        // its place second in the list.
        assertThat(plan.get("PATH")).isEqualTo(List.of("/app:company_home/cm:Archive/cm:Alpha/cm:plan.txt", PLAN_PATH));
        assertThat(plan.get("UNPREFIXED_PATH")).isEqualTo(List.of("/company_home/Archive/Alpha/plan.txt", "/company_home/plan.txt"));
        assertThat(document(context, indexName, "alpha"))
                .containsEntry("PATH", List.of("/app:company_home/cm:Archive/cm:Alpha"))
                .containsEntry("UNPREFIXED_PATH", List.of("/company_home/Archive/Alpha"));
    }

    @Test
    void renameLeavesADeeperFolderOfTheOldNameAsIndexed() throws Exception
    {
        // A deeper folder also named Projects, under Alpha, must keep its name when the upper
        // Projects is renamed.
        node(123, "inner", FOLDER, 1, "Projects");
        node(124, "notes", CONTENT, 1, "notes.txt");
        childAssoc(12, 121, 123, NS_CM, "Projects", true);
        childAssoc(13, 123, 124, NS_CM, "notes.txt", true);
        ConfigurableApplicationContext context = startAndIndexTree();
        change(this::renameProjects);
        cycle(context);

        assertThat(document(context, indexName, "notes"))
                .containsEntry("PATH", List.of("/app:company_home/cm:Archive/cm:Alpha/cm:Projects/cm:notes.txt"))
                .containsEntry("UNPREFIXED_PATH", List.of("/company_home/Archive/Alpha/Projects/notes.txt"));
    }

    @Test
    void categoryDeleteScrubsTheCategoryFromEveryReferrer() throws Exception
    {
        ConfigurableApplicationContext context = startAndIndexTree();
        change(this::deleteRegion);
        cycle(context);

        // Every trace of Region goes from report: its categories value, its ancestor, its parent
        // and the path through it, while the Keep entries remain.
        assertThat(document(context, indexName, "report"))
                .containsEntry("cm%3Acategories", List.of("keep"))
                .containsEntry("CATEGORY_ANCESTOR", List.of("cat-root", "root", "keep"))
                .containsEntry("PARENT", List.of("company-home", "keep"))
                .containsEntry("PATH", List.of(REPORT_PATH, "/cm:categoryRoot/cm:Regional/cm:report.txt"))
                .containsEntry("UNPREFIXED_PATH", List.of("/company_home/report.txt", "/categoryRoot/Regional/report.txt"));
    }

    @Test
    void disabledCascadeLeavesDescendantsAndReferrersAsIndexed() throws Exception
    {
        // The cascade is switched off, so only nodes whose own rows sit in transaction 2 are
        // reindexed.
        ConfigurableApplicationContext context = startAndIndexTree("--alfresco.reindex.continuous.cascade.enabled=false");
        change(() -> {
            renameProjects();
            deleteRegion();
        });
        cycle(context);

        // the cycle did index the changed nodes themselves
        assertThat(document(context, indexName, "projects")).containsEntry("PATH", List.of("/app:company_home/cm:Archive"));
        // The deleted category's own document no longer exists in the index.
        assertThat(document(context, indexName, "region")).isNull();
        assertThat(document(context, indexName, "plan").get("PATH"))
                .isEqualTo(List.of("/app:company_home/cm:Projects/cm:Alpha/cm:plan.txt", PLAN_PATH));
        assertThat(document(context, indexName, "report"))
                .containsEntry("cm%3Acategories", List.of("region", "keep"))
                .containsEntry("CATEGORY_ANCESTOR", List.of("region", "cat-root", "root", "keep"))
                .containsKey("PARENT");
        // Without the cascade the stale values stay; their order in the document is not asserted,
        // only their presence.
        assertThat((List<Object>) document(context, indexName, "report").get("PARENT"))
                .containsExactlyInAnyOrder("company-home", "region", "keep");
        assertThat((List<Object>) document(context, indexName, "report").get("PATH")).containsExactlyInAnyOrder(REPORT_PATH,
                "/cm:categoryRoot/cm:Region/cm:report.txt", "/cm:categoryRoot/cm:Regional/cm:report.txt");
    }

    /** Starts continuous mode seeded at the tree's commit time and runs the cycle that indexes it. */
    private ConfigurableApplicationContext startAndIndexTree(String... more) throws Exception
    {
        // Seeding from the earliest commit with zero overlap makes the first cycle start at the
        // tree's commit time.
        List<String> args = new ArrayList<>(List.of("--alfresco.reindex.continuous.seedFromEarliest=true",
                "--alfresco.reindex.continuous.overlap=0s"));
        args.addAll(List.of(more));
        ConfigurableApplicationContext context = start(args.toArray(String[]::new));
        // The first cycle indexes the tree, and the assertion below fixes the baseline path before
        // any change is committed.
        cycle(context);
        assertThat(document(context, indexName, "plan").get("PATH"))
                .isEqualTo(List.of("/app:company_home/cm:Projects/cm:Alpha/cm:plan.txt", PLAN_PATH));
        return context;
    }

    /** One cycle as the scheduler runs it; it throws when the job does not complete. */
    private static void cycle(ConfigurableApplicationContext context) throws Exception
    {
        // Any result other than false from a cycle fails the test.
        assertThat(context.getBean(ContinuousReindexingService.class).runCycle()).isFalse();
    }

    /** Commits the change in transaction 2, after the last cycle's window and before the next one's end. */
    private void change(Runnable change) throws Exception
    {
        transaction(2, System.currentTimeMillis() + 1);
        change.run();
        // The commit time was set a millisecond ahead; the pause lets the clock pass it so the
        // next cycle's window covers transaction 2.
        Thread.sleep(20);
    }

    /** Only the folder's own rows change, as the repository commits a rename. */
    private void renameProjects()
    {
        // Moving only the folder into transaction 2 means the second cycle reads just this node;
        // its descendants can change only through the cascade.
        db.update("update alf_node set transaction_id = 2 where id = 120");
        db.update("update alf_node_properties set string_value = 'Archive' where node_id = 120 and qname_id = ?", NAME);
        db.update("update alf_child_assoc set qname_localname = 'Archive', child_node_name = 'Archive' where id = 2");
        // Also stores a CASCADE_TX property holding 2, the number of the renaming transaction.
        stringProperty(120, CASCADE_TX, -1, 6, "2");
    }

    private void deleteRegion()
    {
        // The category gets the deleted type in transaction 2 and loses its properties and all
        // associations, including those to report.
        db.update("update alf_node set transaction_id = 2, type_qname_id = ? where id = 111", DELETED);
        db.update("delete from alf_node_properties where node_id = 111");
        db.update("delete from alf_child_assoc where parent_node_id = 111 or child_node_id = 111");
    }
}
