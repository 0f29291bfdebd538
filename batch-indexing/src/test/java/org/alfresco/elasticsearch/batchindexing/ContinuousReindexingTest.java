/*
 * Drives the continuous reindexing service end to end against a test database and search cluster.
 * Each test writes rows, starts an application context with short polling intervals and waits
 * until the watermark in the state index, or node documents in the node index, reach an expected
 * state. The tests cover watermark bootstrap, indexing new commits with cache clearing, splitting
 * a wide gap into max-window chunks, retry with backoff, stopping on an unresolved namespace or a
 * concurrent watermark write, and the health indicator states. Waiting goes through await, which
 * probes every 200 ms for up to 30 s. A service started by a test is kept in a field so tearDown
 * can destroy it before cleanup.
 */
package org.alfresco.elasticsearch.batchindexing;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

import io.micrometer.core.instrument.MeterRegistry;
import org.alfresco.elasticsearch.batchindexing.config.ContinuousReindexingProperties;
import org.alfresco.elasticsearch.batchindexing.model.WatermarkDocument;
import org.alfresco.elasticsearch.batchindexing.observability.ContinuousReindexingMonitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.OpenSearchException;
import org.springframework.batch.core.job.AbstractJob;
import org.springframework.batch.core.job.Job;
import org.springframework.batch.core.job.JobExecution;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.batch.core.listener.JobExecutionListener;
import org.springframework.boot.health.actuate.endpoint.HealthEndpoint;
import org.springframework.boot.health.actuate.endpoint.IndicatedHealthDescriptor;
import org.springframework.boot.health.contributor.Status;
import org.springframework.context.ConfigurableApplicationContext;

/** Continuous mode: watermark bootstrap, cycles, catch-up, failures, health. */
class ContinuousReindexingTest extends IndexingTestSupport
{
    /**
     * C prefixes every continuous-mode property argument; HEALTH is the path of the monitor's
     * health contributor.
     */
    private static final String C = "--alfresco.reindex.continuous.", HEALTH = "continuousReindexingMonitor";
    /**
     * Set only by startService and assertStopsAndTerminates, so tearDown destroys only a service a
     * test started.
     */
    private ContinuousReindexingService service;

    @BeforeEach
    void fixture() throws Exception
    {
        createDatabase();
        // Transaction 1 at epoch 5000 ms is the earliest commit, the base of the
        // seed-from-earliest bootstrap.
        transaction(1, 5000);
        node(10, "root", FOLDER, 1, null);
    }

    @AfterEach
    void tearDown() throws Exception
    {
        if (service != null)
        {
            service.destroy(); // waits out a running cycle before the indexes go
        }
        cleanUp();
    }

    @Test
    void cycleIndexesNodesCommittedAfterTheWatermarkAdvancesItAndClearsCachesBeforeEachJob() throws Exception
    {
        ConfigurableApplicationContext c = run(C + "overlap=5s");
        startService(c); // what autoStart=true does at refresh
        // Waiting for a completed first cycle ensures the node added next is committed after that
        // cycle's window.
        await(() -> wm(c), w -> w != null && "COMPLETED".equals(w.getLastRunStatus()));
        // The same time serves as transaction 2's commit time and as the expected
        // METADATA_INDEXING_LAST_UPDATE.
        long t = System.currentTimeMillis();
        node(11, "doc", CONTENT, 2, "doc.txt");
        childAssoc(1, 10, 11, NS_CM, "doc.txt", true);
        transaction(2, t); // last, so the node shows up whole

        assertThat(await(() -> doc(c, "doc"), d -> d != null && d.containsKey("PATH")))
                .containsEntry("METADATA_INDEXING_LAST_UPDATE", t)
                .containsEntry("PATH", List.of("/cm:doc.txt"));
        // Waits for the run that read exactly the one new node.
        WatermarkDocument w = await(() -> wm(c), x -> x.getLastRunReadCount() == 1);
        assertThat(List.of(w.getLastRunStatus(), w.getLastRunWriteCount())).containsExactly("COMPLETED", 1L);
        // The successful window started at or before t and ended after it, and its end matches the
        // last run's end.
        assertThat(w.getLastSuccessfulFromTimeEpochMs()).isLessThanOrEqualTo(t);
        assertThat(w.getLastSuccessfulToTimeEpochMs()).isGreaterThan(t).isEqualTo(w.getLastRunToTimeEpochMs());

        // earlier cycles cached the association for 60 s: only clearing caches before each job shows the rename
        db.update("update alf_child_assoc set qname_localname = 'renamed.txt' where id = 1");
        // The node moves into transaction 3 so a later cycle reads it again with the renamed
        // association.
        transaction(3, System.currentTimeMillis());
        db.update("update alf_node set transaction_id = 3 where id = 11");
        await(() -> doc(c, "doc"), d -> List.of("/cm:renamed.txt").equals(d.get("PATH")));
    }

    @Test
    void bootstrapRefusesToStartWithoutStateIndexOrWithAWatermarkButNoNodeIndex() throws Exception
    {
        // Startup must fail when the state index may not be created automatically and does not
        // exist.
        assertRefuses("autoCreateStateIndex=false", C + "autoCreateStateIndex=false");
        ConfigurableApplicationContext c = run();
        assertThat(wm(c)).isNull(); // nothing to seed from
        seed(c, 5000);
        // With a watermark present but no node index, requiring that index makes startup fail.
        assertRefuses("but Alfresco index", C + "requireAlfrescoIndex=true");
        c.getBean(OpenSearchClient.class).indices().create(r -> r.index(indexName));
        // After the node index is created, startup succeeds with both checks enabled.
        run(C + "autoCreateStateIndex=false", C + "requireAlfrescoIndex=true");
    }

    @Test
    void bootstrapSeedsFromTheEarliestCommitElseFromTheIndexMaximumMinusOverlap() throws Exception
    {
        transaction(2, 9000);
        node(11, "doc", CONTENT, 2, "doc.txt");
        OpenSearchClient client = run().getBean(OpenSearchClient.class);
        // Two indexed values with a maximum of 900 000, the value the index-based bootstrap reads.
        for (long v : new long[] {900_000, 800_000})
        {
            client.index(i -> i.index(indexName).document(Map.of("METADATA_INDEXING_LAST_UPDATE", v)));
        }
        // The refresh makes both documents searchable before the next start bootstraps from them.
        client.indices().refresh(r -> r.index(indexName));

        WatermarkDocument w = wm(run(C + "seedFromEarliest=true", C + "overlap=1s")); // wins over the index
        // The earliest commit, 5000, minus the 1 s overlap gives 4000.
        assertThat(List.of(w.getLastSuccessfulToTimeEpochMs(), w.getLastRunStatus()))
                .containsExactly(4000L, WatermarkBootstrap.SEED_FROM_EARLIEST_STATUS);

        // Dropping the state index forces another bootstrap, now from the index maximum: 900 000
        // minus 1000 gives 899 000.
        client.indices().delete(d -> d.index(stateIndexName));
        w = wm(run(C + "overlap=1s"));
        assertThat(List.of(w.getLastSuccessfulToTimeEpochMs(), w.getLastRunStatus()))
                .containsExactly(899_000L, WatermarkBootstrap.BOOTSTRAP_STATUS);
    }

    @Test
    void gapWiderThanMaxWindowIsWorkedOffInContiguousChunksInOneTick() throws Exception
    {
        ConfigurableApplicationContext c = run(C + "overlap=0s", C + "maxWindow=2s");
        // The gap from the anchor to now is about 7 s. With a 2 s maximum window this gives three
        // full windows and a shorter final one, so at least four jobs run.
        long anchor = System.currentTimeMillis() - 7000;
        seed(c, anchor);
        long[] commits = {anchor + 500, anchor + 3500, anchor + 6500};
        for (int i = 0; i < 3; i++)
        {
            transaction(2 + i, commits[i]);
            node(11 + i, "n" + i, CONTENT, 2 + i, "n" + i);
        }
        List<long[]> windows = new CopyOnWriteArrayList<>();
        // Records the fromTime and toTime parameters of each launched job, in launch order.
        c.getBean("reindexByDateJob", AbstractJob.class).registerJobExecutionListener(new JobExecutionListener()
        {
            @Override
            public void beforeJob(JobExecution e)
            {
                windows.add(new long[] {e.getJobParameters().getLong("fromTime"), e.getJobParameters().getLong("toTime")});
            }
        });

        // One call must work off the whole gap without waiting for the scheduler.
        c.getBean(ContinuousReindexingService.class).runCycleSafe();

        assertThat(windows.size()).isGreaterThanOrEqualTo(4);
        assertThat(windows.get(0)[0]).isEqualTo(anchor);
        for (int i = 0; i + 1 < windows.size(); i++)
        {
            // Every window except the last is exactly 2000 ms, and each starts where the previous
            // one ended.
            assertThat(windows.get(i)[1] - windows.get(i)[0]).isEqualTo(2000);
            assertThat(windows.get(i + 1)[0]).isEqualTo(windows.get(i)[1]);
        }
        long[] last = windows.get(windows.size() - 1);
        // The final window only reaches the current time, so it is shorter than the maximum but
        // not empty.
        assertThat(last[1] - last[0]).isBetween(1L, 2000L);
        // The watermark advances to the end of the last window.
        assertThat(wm(c).getLastSuccessfulToTimeEpochMs()).isEqualTo(last[1]);
        for (int i = 0; i < 3; i++)
        {
            assertThat(doc(c, "n" + i)).containsEntry("METADATA_INDEXING_LAST_UPDATE", commits[i]);
        }
    }

    @Test
    void failedRunKeepsTheAnchorAndIsRetriedWithBackoff() throws Exception
    {
        ConfigurableApplicationContext c = run(C + "overlap=0s");
        long anchor = System.currentTimeMillis() - 2000;
        seed(c, anchor);
        transaction(2, anchor + 1000);
        node(11, "doc", CONTENT, 2, "doc.txt");
        db.execute("alter table alf_node rename to alf_node_off"); // every node query fails
        startService(c);

        // The first failed run is recorded with status FAILED.
        WatermarkDocument first = await(() -> wm(c), w -> "FAILED".equals(w.getLastRunStatus()));
        // The next retry is told apart from the first by a later updatedAt.
        WatermarkDocument second = await(() -> wm(c), w -> !first.getUpdatedAt().equals(w.getUpdatedAt()));
        // Neither failure moves the anchor: both keep the last successful end and start their run
        // at the anchor.
        assertThat(List.of(first, second)).allSatisfy(w -> assertThat(List.of(w.getLastRunStatus(),
                w.getLastSuccessfulToTimeEpochMs(), w.getLastRunFromTimeEpochMs())).containsExactly("FAILED", anchor, anchor));
        // the first retry waits pollingInterval x 2, not the 1 s polling interval
        assertThat(Duration.between(Instant.parse(first.getUpdatedAt()), Instant.parse(second.getUpdatedAt())))
                .isGreaterThan(Duration.ofMillis(1500));

        // Restoring the table lets a later retry succeed and index the node with its commit time.
        db.execute("alter table alf_node_off rename to alf_node");
        assertThat(await(() -> doc(c, "doc"), d -> d != null)).containsEntry("METADATA_INDEXING_LAST_UPDATE", anchor + 1000);
    }

    @Test
    void unresolvedNamespaceWithStopStopsTheServiceAndRunsTheTerminationAction() throws Exception
    {
        // An unresolved namespace with the stop policy, met through a node of unknown type, must
        // end the service.
        ConfigurableApplicationContext c = run("--alfresco.reindex.onUnresolvedNamespace=stop", C + "overlap=0s");
        long anchor = System.currentTimeMillis() - 2000;
        seed(c, anchor);
        transaction(2, anchor + 1000);
        node(11, "odd", UNKNOWN_TYPE, 2, "odd");
        assertStopsAndTerminates(c);
        WatermarkDocument w = wm(c);
        // The failed run leaves the last successful end at the anchor.
        assertThat(List.of(w.getLastRunStatus(), w.getLastSuccessfulToTimeEpochMs())).containsExactly("FAILED", anchor);
    }

    @Test
    void watermarkChangedByASecondWriterBetweenReadAndWriteStopsTheServiceAndRunsTheTerminationAction() throws Exception
    {
        ConfigurableApplicationContext c = run();
        seed(c, System.currentTimeMillis() - 2000);
        // A watermark written by another store between the service's read and its write.
        WatermarkDocument other = new WatermarkDocument();
        other.setLastSuccessfulToTimeEpochMs(1L);
        c.getBean("reindexByDateJob", AbstractJob.class).registerJobExecutionListener(new JobExecutionListener()
        {
            @Override
            public void beforeJob(JobExecution e)
            {
                // A separate store writes before the job starts, so the service's later write
                // meets a changed document.
                new ElasticsearchWatermarkStore(c.getBean(OpenSearchClient.class), stateIndexName, 1, 0).write(other);
            }
        });
        assertStopsAndTerminates(c);
        assertThat(wm(c).getLastSuccessfulToTimeEpochMs()).isEqualTo(1L); // the other writer's watermark stays
    }

    @Test
    void healthIsStartingThenProgressingOnChunkHeartbeatsThenStuck() throws Exception
    {
        // fromTime and toTime set a fixed window for a direct job launch, and stuckThreshold of 2
        // s keeps the wait for the stuck state short.
        ConfigurableApplicationContext c = start("--alfresco.reindex.fromTime=0", "--alfresco.reindex.toTime=10000",
                C + "pollingInterval=200ms", C + "catchUpPollingInterval=100ms", C + "maxPollingInterval=1s",
                C + "stuckThreshold=2s");
        HealthEndpoint endpoint = c.getBean(HealthEndpoint.class);
        // Before any activity the indicator reports UP with state starting.
        assertHealth(endpoint, Status.UP, "starting");

        assertThat(launch(c, "reindexByDate")).isZero(); // outside the service only the chunk heartbeat marks activity
        long activity = c.getBean(ContinuousReindexingMonitor.class).getLastActivityAtEpochMillis();
        assertThat(activity).isPositive();
        assertHealth(endpoint, Status.UP, "progressing");
        // The activity timestamp is also exported as a gauge with the same value.
        assertThat(c.getBean(MeterRegistry.class).get("alfresco.reindex.continuous.last.activity.timestamp").gauge()
                .value()).isEqualTo((double) activity);

        // With no further activity for longer than the stuck threshold, the status turns DOWN.
        await(() -> endpoint.healthForPath(HEALTH).getStatus(), Status.DOWN::equals);
        assertHealth(endpoint, Status.DOWN, "stuck");
    }

    /** Short intervals (a repeated argument would be joined with commas, not overridden). */
    private ConfigurableApplicationContext run(String... extra)
    {
        List<String> args = new ArrayList<>(List.of(C + "pollingInterval=1s", C + "catchUpPollingInterval=200ms",
                C + "maxPollingInterval=3s"));
        args.addAll(List.of(extra));
        return start(args.toArray(String[]::new));
    }

    private void startService(ConfigurableApplicationContext c)
    {
        service = c.getBean(ContinuousReindexingService.class);
        service.start();
    }

    private void assertStopsAndTerminates(ConfigurableApplicationContext c) throws Exception
    {
        CountDownLatch terminated = new CountDownLatch(1);
        // Built by hand with the latch's countDown as the termination action, so the test can wait
        // for that action to run.
        service = new ContinuousReindexingService(c.getBean(JobLauncher.class), c.getBean("reindexByDateJob", Job.class),
                c.getBean(ElasticsearchWatermarkStore.class), c.getBean(ContinuousReindexingProperties.class),
                terminated::countDown, c.getBean(ContinuousReindexingMonitor.class));
        service.start();
        // The termination action must run within 30 s, and the service must report that it no
        // longer runs.
        assertThat(terminated.await(30, SECONDS)).isTrue();
        assertThat(service.isRunning()).isFalse();
    }

    private void assertRefuses(String message, String... args)
    {
        // The refusal is checked on the root cause, as context startup wraps the exception.
        assertThatThrownBy(() -> run(args)).hasRootCauseInstanceOf(WatermarkAccessException.class)
                .rootCause().hasMessageContaining("Refusing to start").hasMessageContaining(message);
    }

    private void seed(ConfigurableApplicationContext c, long anchor)
    {
        WatermarkDocument w = new WatermarkDocument();
        w.setLastSuccessfulToTimeEpochMs(anchor);
        // Only the last successful end is set; it is the anchor the next cycle starts from.
        c.getBean(ElasticsearchWatermarkStore.class).write(w);
    }

    /** A store of its own, so the program's optimistic-locking state stays untouched. */
    private WatermarkDocument wm(ConfigurableApplicationContext c) throws Exception
    {
        return new ElasticsearchWatermarkStore(c.getBean(OpenSearchClient.class), stateIndexName, 1, 0).read().orElse(null);
    }

    private Map<String, Object> doc(ConfigurableApplicationContext c, String id) throws Exception
    {
        // A node index that does not exist yet makes the lookup throw, which is returned as null
        // so await keeps probing.
        try { return document(c, indexName, id); } catch (OpenSearchException noIndexYet) { return null; }
    }

    private static void assertHealth(HealthEndpoint endpoint, Status status, String state)
    {
        var h = (IndicatedHealthDescriptor) endpoint.healthForPath(HEALTH);
        assertThat(h.getStatus()).isEqualTo(status);
        assertThat(h.getDetails()).containsEntry("state", state);
    }

    private static <T> T await(Callable<T> probe, Predicate<T> done) throws Exception
    {
        // The probe repeats every 200 ms until done holds; after 30 s the assertion fails and
        // reports the last value seen.
        long deadline = System.currentTimeMillis() + 30_000;
        T value;
        while (!done.test(value = probe.call()))
        {
            assertThat(System.currentTimeMillis()).as("waiting, last seen %s", value).isLessThan(deadline);
            Thread.sleep(200);
        }
        return value;
    }
}
