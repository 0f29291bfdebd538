package org.alfresco.elasticsearch.batchindexing;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.alfresco.elasticsearch.batchindexing.config.ContinuousReindexingProperties;
import org.alfresco.elasticsearch.batchindexing.model.WatermarkDocument;
import org.alfresco.elasticsearch.batchindexing.observability.ContinuousReindexingMonitor;
import org.alfresco.reindexing.processors.UnresolvedNamespaceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.job.Job;
import org.springframework.batch.core.job.JobExecution;
import org.springframework.batch.core.job.parameters.JobParametersBuilder;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.batch.core.step.StepExecution;
import org.springframework.context.SmartLifecycle;

/**
 * Triggers repeated {@code reindexByDateJob} runs with catch-up, overlap, and gap detection.
 *
 * <h2>Algorithm overview</h2>
 * On each tick the service computes a time window {@code [fromTime, toTime]}:
 * <ol>
 *   <li>Read the watermark from the watermark store.</li>
 *   <li>Apply the configurable {@code overlap} to the watermark anchor
 *       so the window includes some previously processed time.</li>
 *   <li>Apply the {@code maxGapAge} cap so the window never starts
 *       further in the past than {@code now - maxGapAge}. Data before the cap
 *       is not reindexed.</li>
 *   <li>Decide between <em>poll mode</em> and <em>catch-up mode</em>:
 *       <ul>
 *         <li><b>Poll mode</b> (window fits within {@code maxWindow}):
 *             {@code toTime = now}. Normal steady-state operation.</li>
 *         <li><b>Catch-up mode</b> (window would exceed {@code maxWindow}):
 *             {@code toTime = fromTime + maxWindow}. The run covers one
 *             cap-sized chunk. After a successful catch-up run the next
 *             chunk runs after {@code catchUpPollingInterval}.</li>
 *       </ul>
 *   </li>
 *   <li>If {@code fromTime >= toTime}, the tick is idle.</li>
 * </ol>
 *
 * <h2>Watermark anchor semantics</h2>
 * On <strong>any</strong> job status (COMPLETED, FAILED, etc.) the service
 * always updates the <em>operational</em> metrics — {@code lastRunFrom/ToTimeEpochMs},
 * {@code lastRunStatus}, and all read/write/skip/filter counters — so that
 * they reflect the most recent run, including the time range it attempted.
 * The <em>logical anchor</em> fields ({@code lastSuccessfulFrom/ToTimeEpochMs})
 * are only advanced when the status is COMPLETED and are preserved unchanged
 * on failure, so the next run re-processes the same time window.
 *
 * <h2>Startup</h2>
 * The first cycle fires immediately on start, so any gap since the last
 * successful run (within {@code maxGapAge}) is processed right away.
 *
 * <h2>Failure handling</h2>
 * A failed cycle is retried with exponential backoff; see {@link #computeBackoff(int)}.
 * {@link #rescheduleWithDelay(long)} cancels the existing future before scheduling
 * the retry, so no duplicate retry chains can accumulate. A watermark version conflict
 * or a terminal unresolved namespace stops the service and runs the termination action.
 *
 * <h2>Runtime control</h2>
 * Implements {@link SmartLifecycle} so the service participates in Spring's
 * lifecycle. {@link #stop()} cancels the scheduled future; {@link #start()}
 * re-activates scheduling.
 */
public class ContinuousReindexingService implements SmartLifecycle
{
    /**
     * Production terminate action: starts a non-daemon thread that calls
     * {@code System.exit(1)}.
     */
    public static final Runnable TERMINATE_JVM = () -> {
        // System.exit blocks its caller until shutdown finishes, so it runs on its own thread and
        // the scheduler thread that triggered termination can return. Non-daemon, so the JVM
        // cannot end before this thread calls exit.
        Thread exit = new Thread(() -> System.exit(1), "continuous-reindex-terminate");
        exit.setDaemon(false);
        exit.start();
    };

    private static final Logger LOGGER = LoggerFactory.getLogger(ContinuousReindexingService.class);

    private final JobLauncher jobLauncher;
    private final Job reindexByDateJob;
    private final ElasticsearchWatermarkStore watermarkStore;
    private final ContinuousReindexingProperties properties;

    private final boolean autoStartup;

    /** Action taken when a terminal configuration/state error is detected during {@link #runCycle()}. */
    private final Runnable terminationAction;

    /** Receives per-cycle and per-job signals. */
    private final ContinuousReindexingMonitor monitor;

    /**
     * A single worker thread means cycles never overlap. A catch-up loop and its sleeps hold this
     * thread, which delays every other tick.
     */
    private final ScheduledExecutorService scheduler =
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "continuous-reindex");
            // Non-daemon thread; it is shut down explicitly in destroy()
            t.setDaemon(false);
            return t;
        });

    /**
     * Number of consecutive failures; reset to 0 on the first successful cycle.
     * Used to compute exponential backoff between retries.
     */
    private final AtomicInteger consecutiveFailureCount = new AtomicInteger(0);

    /**
     * {@code true} between a successful {@link #start()} and the next
     * {@link #stop()}.
     */
    private final AtomicBoolean running = new AtomicBoolean();

    /** Handle to the currently active scheduled task, used to cancel on {@link #stop()}. */
    private ScheduledFuture<?> scheduledFuture;

    public ContinuousReindexingService(
            JobLauncher jobLauncher,
            Job reindexByDateJob,
            ElasticsearchWatermarkStore watermarkStore,
            ContinuousReindexingProperties properties,
            Runnable terminationAction,
            ContinuousReindexingMonitor monitor)
    {
        this.jobLauncher = jobLauncher;
        this.reindexByDateJob = reindexByDateJob;
        this.watermarkStore = watermarkStore;
        this.properties = properties;
        // Read once at construction; later changes to autoStart do not affect isAutoStartup().
        this.autoStartup = properties.isAutoStart();
        this.terminationAction = terminationAction;
        // Only the monitor is null-checked, because it is called on every cycle.
        this.monitor = Objects.requireNonNull(monitor, "monitor");
    }

    /**
     * Starts the continuous reindexing scheduler.
     *
     * <p>The first cycle fires immediately (delay = 0) to recover any gap since the
     * last successful run. Subsequent cycles fire at {@code pollingInterval} between
     * completions.
     *
     * <p>Calling {@code start()} on an already-running service logs a debug message and
     * returns without rescheduling.
     */
    @Override
    public synchronized void start()
    {
        // compareAndSet lets exactly one of several concurrent start() calls schedule the task.
        if (!running.compareAndSet(false, true))
        {
            LOGGER.debug("Continuous reindexing service is already running \u2014 ignoring start() call");
            return;
        }

        LOGGER.info(
            "Starting continuous reindexing service "
                + "(pollingInterval={}, maxPollingInterval={}, catchUpPollingInterval={}, overlap={}, maxWindow={}, maxGapAge={})",
            properties.getPollingInterval(),
            properties.getMaxPollingInterval(),
            properties.getCatchUpPollingInterval(),
            properties.getOverlap(),
            properties.getMaxWindow(),
            properties.getMaxGapAge());

        // First cycle fires immediately; subsequent cycles wait for the previous
        // one to finish plus the configured pollingInterval.
        scheduledFuture = scheduler.scheduleWithFixedDelay(
            this::runCycleSafe,
            0,
            properties.getPollingInterval().toMillis(),
            TimeUnit.MILLISECONDS);
    }

    /**
     * Runs reindex cycles in a catch-up loop: while a cycle reports more pending
     * chunks, the next chunk runs after {@code catchUpPollingInterval} instead of
     * waiting for the full {@code pollingInterval}.
     *
     * <p>On failure the consecutive-failure count is incremented and the cycle is
     * rescheduled with a backoff delay. If {@link WatermarkConflictException} is thrown,
     * the service calls {@link #stop()} followed by {@link #terminationAction}.
     */
    void runCycleSafe()
    {
        // Signal a new tick to the monitor.
        monitor.notifyCycleStart();
        // runCycleSafe must not throw. If a periodic task from scheduleWithFixedDelay throws, the
        // executor suppresses all of its later runs. Only Exception subclasses are caught below.
        try
        {
            boolean catchingUp;
            do
            {
                // runCycle returns false both when idle and after a terminal namespace stop, which
                // ends the loop. An exception skips the counter reset below.
                catchingUp = runCycle();
                // A successful cycle clears any failure state
                if (consecutiveFailureCount.getAndSet(0) > 0)
                {
                    LOGGER.info("Continuous reindexing recovered after previous failures");
                }
                if (catchingUp)
                {
                    if (LOGGER.isDebugEnabled())
                    {
                        LOGGER.debug("Catch-up chunk done, next chunk in {}", properties.getCatchUpPollingInterval());
                    }
                    // Sleep for catchUpPollingInterval then run the next chunk on this thread.
                    Thread.sleep(properties.getCatchUpPollingInterval().toMillis());
                }
            }
            while (catchingUp);
            // scheduleWithFixedDelay already has the next execution pending —
            // on normal completion there is nothing more to do here.
        }
        catch (WatermarkConflictException e)
        {
            LOGGER.error(
                "FATAL: Watermark version conflict detected \u2014 another "
                    + "reindexing instance has updated the watermark since our last read. This instance is stale and "
                    + "will terminate to prevent data corruption. Details: {}",
                e.getMessage());
            // Stop first so that running is false before the termination action.
            // handleCycleFailure is not reached, so no retry is scheduled. The cancel does not
            // interrupt this run.
            stop();
            terminationAction.run();
        }
        catch (InterruptedException e)
        {
            // Restore the interrupt flag. An interrupt, for example during the catch-up sleep,
            // counts as a failed cycle and gets backoff.
            Thread.currentThread().interrupt();
            handleCycleFailure(e);
        }
        catch (Exception e)
        {
            // Covers job failures raised by throwCycleFailure, launcher exceptions and watermark
            // store errors; all of them get backoff.
            handleCycleFailure(e);
        }
        finally
        {
            // Paired with notifyCycleStart on every path, including conflict termination.
            monitor.notifyCycleEnd();
        }
    }

    /**
     * Runs a single reindexing cycle.
     *
     * @return {@code true} if more chunks are pending beyond what was processed
     *         this run (catch-up mode).
     * @throws WatermarkConflictException if another instance has updated the
     *                                    watermark concurrently.
     */
    boolean runCycle() throws Exception
    {
        // Read the current watermark; null when absent (first run).
        WatermarkDocument existingWatermark = watermarkStore.read().orElse(null);

        // All times are UTC LocalDateTime values and are converted back with ZoneOffset.UTC, so
        // the epoch values carry no local time-zone shift.
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        LocalDateTime fromTime = computeWindowStart(existingWatermark, now);

        // Decide execution mode.
        // Catch-up mode: window is too wide → cap toTime to fromTime + maxWindow.
        // Poll mode: window is small → use now.
        LocalDateTime maxToTime = fromTime.plus(properties.getMaxWindow());
        // toTime = min(fromTime + maxWindow, now). Example: anchor 10:00 and overlap 5m give from
        // 09:55. With maxWindow 1h and now 12:00, to is 10:55 (catch-up); with now 10:20, to is
        // 10:20 (poll).
        LocalDateTime toTime = maxToTime.isBefore(now) ? maxToTime : now;
        // Idle when the window is empty or inverted. With no stored anchor and zero overlap,
        // fromTime equals now, so every tick is idle; idle ticks write no watermark.
        if (!fromTime.isBefore(toTime))
        {
            LOGGER.debug("No new time window to scan (from={}, to={}). Idle.", fromTime, toTime);
            return false;
        }

        long fromEpochMs = fromTime.toInstant(ZoneOffset.UTC).toEpochMilli();
        long toEpochMs = toTime.toInstant(ZoneOffset.UTC).toEpochMilli();
        // Same test as the toTime choice above; true means now lies beyond this chunk's end.
        boolean catchingUp = maxToTime.isBefore(now);

        LOGGER.info(
            "Starting continuous reindexByDate cycle: from={} ({}), to={} ({}){}",
            fromTime, fromEpochMs,
            toTime, toEpochMs,
            catchingUp ? " [chunked gap recovery \u2014 more chunks pending]" : "");

        // Signal start of a Spring Batch job to the monitor.
        // The matching end is in the finally block so it is always signalled,
        // even if jobLauncher.run() throws.
        monitor.notifyJobStart();
        try
        {
            // If launching throws, no watermark is written and the exception reaches the backoff
            // in runCycleSafe.
            JobExecution jobExecution = jobLauncher.run(
                reindexByDateJob,
                new JobParametersBuilder()
                    .addLong("fromTime", fromEpochMs)
                    .addLong("toTime", toEpochMs)
                    // Unique real-time key: ensures every cycle is a fresh Spring Batch
                    // JobInstance even if fromTime/toTime are identical to a prior run.
                    .addLong("run.id", System.currentTimeMillis())
                    .toJobParameters());

            BatchStatus status = jobExecution.getStatus();
            LOGGER.info("Reindexing cycle completed with status: {}", status);

            // Extract metrics from the indexing step
            long[] metrics = collectStepMetrics(jobExecution);
            LOGGER.info(
                "Job metrics: readCount={}, writeCount={}, skipCount={}, filterCount={}",
                metrics[0],
                metrics[1],
                metrics[2],
                metrics[3]);

            // Written before the status check, so failed runs still record their metrics. A
            // WatermarkConflictException raised here reaches runCycleSafe, which stops the
            // service.
            updateWatermark(existingWatermark, status, fromEpochMs, toEpochMs, metrics);

            if (status != BatchStatus.COMPLETED)
            {
                // A terminal namespace failure returns false without throwing, so no backoff retry
                // is scheduled for it.
                if (terminateIfNamespaceUnresolved(jobExecution))
                {
                    return false;
                }
                // Throwing routes the failure to backoff; updateWatermark has already left the
                // anchor unchanged.
                throwCycleFailure(jobExecution, status);
            }

            // Only a COMPLETED job reports success to the monitor.
            monitor.notifyJobSuccess();
        }
        finally
        {
            // Always paired with notifyJobStart() above, even on exception.
            monitor.notifyJobEnd();
        }

        // catchingUp=true means there are more chunks to process.
        return catchingUp;
    }

    /**
     * Computes the start of the next window: the last successful toTime (or now on first run)
     * minus {@code overlap}, capped so it is never earlier than {@code now - maxGapAge}.
     */
    private LocalDateTime computeWindowStart(WatermarkDocument existingWatermark, LocalDateTime now)
    {
        // Compute the logical watermark anchor: last successful toTime, or now on first run.
        LocalDateTime watermark;
        // A stored value of 0 or less is treated like no watermark, and the anchor becomes now.
        if (existingWatermark != null && existingWatermark.getLastSuccessfulToTimeEpochMs() > 0)
        {
            watermark = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(existingWatermark.getLastSuccessfulToTimeEpochMs()),
                ZoneOffset.UTC);
        }
        else
        {
            // First run on a fresh installation: use now so the initial window only spans the overlap.
            watermark = now;
        }

        // Apply overlap backward from the anchor.
        LocalDateTime fromTime = watermark.minus(properties.getOverlap());

        // Cap recovery depth: never start the window earlier than now - maxGapAge.
        // Applied AFTER overlap so maxGapAge is the true worst-case recovery depth.
        Duration maxGapAge = properties.getMaxGapAge();
        // A zero maxGapAge disables the cap, so recovery can reach back any distance.
        if (!maxGapAge.isZero())
        {
            // Example: now 12:00 with maxGapAge 24h gives oldestAllowed 12:00 the previous day. An
            // anchor three days old is fast-forwarded to that point.
            LocalDateTime oldestAllowed = now.minus(maxGapAge);
            if (fromTime.isBefore(oldestAllowed))
            {
                LOGGER.warn(
                    "fromTime {} is older than maxGapAge={} (oldest allowed: {}). Fast-forwarding \u2014 data before {} will NOT be reindexed.",
                    fromTime, maxGapAge, oldestAllowed, oldestAllowed);
                fromTime = oldestAllowed;
            }
        }
        return fromTime;
    }

    /**
     * Extracts item-level metrics from the {@code reindexByDateStep} step execution.
     *
     * <p>The step name is a string literal that must match the job configuration;
     * otherwise this method returns zero values with a logged warning.
     *
     * <p>All values are 0 when the step is not found (e.g. a FAILED run where the
     * job died before the step was created); a warning is logged in that case.
     *
     * @return {@code [readCount, writeCount, skipCount, filterCount]}
     */
    private long[] collectStepMetrics(JobExecution jobExecution)
    {
        // The first step named reindexByDateStep is used. If the step is renamed in the job
        // config, every count silently becomes 0.
        StepExecution indexingStep = jobExecution.getStepExecutions().stream()
            .filter(s -> "reindexByDateStep".equals(s.getStepName()))
            .findFirst()
            .orElse(null);

        if (indexingStep == null)
        {
            LOGGER.warn(
                "StepExecution for '{}' not found in job execution \u2014 job may have failed before reaching the indexing step.",
                "reindexByDateStep");
            // These zeros are still written into the watermark as the last-run counts.
            return new long[] { 0L, 0L, 0L, 0L };
        }

        return new long[] {
            indexingStep.getReadCount(),
            indexingStep.getWriteCount(),
            indexingStep.getSkipCount(),
            indexingStep.getFilterCount() };
    }

    /**
     * Writes the new watermark regardless of job status.
     *
     * <p>Operational metrics ({@code lastRunFrom/ToTimeEpochMs}, {@code lastRunStatus},
     * and all counts) always reflect the attempted run.
     *
     * <p>Logical anchor fields ({@code lastSuccessfulFrom/ToTimeEpochMs}) are only
     * advanced on {@link BatchStatus#COMPLETED}. On failure they are preserved
     * from {@code existingWatermark}, so the next run retries the same time window.
     *
     * @param metrics {@code [readCount, writeCount, skipCount, filterCount]}
     */
    private void updateWatermark(
        WatermarkDocument existingWatermark,
        BatchStatus status,
        long fromEpochMs,
        long toEpochMs,
        long[] metrics)
    {
        // A fresh document is built each time. Any field not set below keeps WatermarkDocument's
        // initial value, not the previous stored value.
        WatermarkDocument newWatermark = new WatermarkDocument();

        // Operational metrics — always updated to reflect the attempted run.
        newWatermark.setLastRunFromTimeEpochMs(fromEpochMs);
        newWatermark.setLastRunToTimeEpochMs(toEpochMs);
        newWatermark.setLastRunStatus(status.toString());
        newWatermark.setLastRunReadCount(metrics[0]);
        newWatermark.setLastRunWriteCount(metrics[1]);
        newWatermark.setLastRunSkipCount(metrics[2]);
        newWatermark.setLastRunFilterCount(metrics[3]);

        // Logical anchor — carry forward by default; only advanced below on COMPLETED.
        if (existingWatermark != null)
        {
            // Copying the old anchor first is what lets a failed run keep the previous successful
            // window.
            newWatermark.setLastSuccessfulFromTimeEpochMs(existingWatermark.getLastSuccessfulFromTimeEpochMs());
            newWatermark.setLastSuccessfulToTimeEpochMs(existingWatermark.getLastSuccessfulToTimeEpochMs());
        }

        if (status == BatchStatus.COMPLETED)
        {
            newWatermark.setLastSuccessfulFromTimeEpochMs(fromEpochMs);
            newWatermark.setLastSuccessfulToTimeEpochMs(toEpochMs);
            LOGGER.info(
                "Watermark anchor advanced to {}",
                LocalDateTime.ofInstant(Instant.ofEpochMilli(toEpochMs), ZoneOffset.UTC));
        }

        // Written for every status, so lastRunStatus reflects failures too.
        watermarkStore.write(newWatermark);
    }

    /**
     * Stops this service only when the cycle failed because a node's type namespace was
     * unresolvable with {@code onUnresolvedNamespace=stop}. That is a terminal error, reported
     * via {@link UnresolvedNamespaceException}, so we halt instead of retrying forever.
     *
     * @return {@code true} when the failure was terminal and this service has been stopped (via
     *         {@link #stop()}) and the termination action run; {@code false} otherwise.
     */
    private boolean terminateIfNamespaceUnresolved(JobExecution jobExecution)
    {
        // getAllFailureExceptions includes both job-level and step-level failures, so an exception
        // raised inside a step is found.
        boolean unresolved = jobExecution.getAllFailureExceptions().stream()
            .anyMatch(ContinuousReindexingService::causedByTerminalUnresolvedNamespace);
        if (!unresolved)
        {
            return false;
        }
        LOGGER.error(
            "FATAL: a node's type namespace has no prefix mapping and "
                + "alfresco.reindex.onUnresolvedNamespace=stop. Add the namespace to the prefix map and "
                + "restart. Affected nodes are recorded in the dead-letter index.");
        // Stop before the action so that no further tick starts. The caller then returns false
        // instead of throwing, which avoids a backoff reschedule.
        stop();
        terminationAction.run();
        return true;
    }

    /**
     * {@code true} when the throwable's cause chain contains a terminal {@link UnresolvedNamespaceException}.
     * Job failure exceptions may be wrapped, so this walks {@link Throwable#getCause()}.
     */
    private static boolean causedByTerminalUnresolvedNamespace(Throwable throwable)
    {
        for (Throwable cause = throwable; cause != null; cause = cause.getCause())
        {
            if (cause instanceof UnresolvedNamespaceException unresolved && unresolved.isTerminal())
            {
                return true;
            }
        }
        return false;
    }

    private static void throwCycleFailure(JobExecution jobExecution, BatchStatus status)
    {
        // Messages are joined with "; ", for example "a; b". A null message appears as "null", and
        // no exceptions gives "no details".
        String failureMessages = jobExecution.getAllFailureExceptions().stream()
            .map(Throwable::getMessage)
            .reduce((a, b) -> a + "; " + b)
            .orElse("no details");

        throw new IllegalStateException(String.format(
            "Reindexing job finished with status %s. Watermark anchor NOT advanced \u2014 same window will be "
                + "retried with backoff. Failures: %s",
            status, failureMessages));
    }

    /**
     * Increments the consecutive-failure count, computes the next retry delay,
     * and reschedules the cycle. Logs the current failure state so
     * operators can distinguish a transient one-off from a persistent issue.
     */
    private void handleCycleFailure(Exception e)
    {
        // The first failure gives failures=1, so the first retry already waits twice
        // pollingInterval.
        int failures = consecutiveFailureCount.incrementAndGet();
        long backoff = computeBackoff(failures);

        LOGGER.warn(
            "Continuous reindexing cycle failed (consecutiveFailures={}). Next retry in {}ms. Error: {}",
            failures, backoff, e.getMessage(), e);

        rescheduleWithDelay(backoff);
    }

    /**
     * Computes the delay before the next cycle using exponential backoff:
     *
     * <pre>
     *   delay = min(pollingInterval × 2^min(failures, 20), maxPollingInterval)
     * </pre>
     *
     * Uses a 20-failure cap to prevent overflow when {@code failures} grows
     * very large.
     */
    long computeBackoff(int failures)
    {
        // Example: pollingInterval 30s with failures 3 gives 30s × 8 = 240s, which is then capped
        // by maxPollingInterval.
        long base = properties.getPollingInterval().toMillis();
        // Cap exponent at 20 to avoid overflow for large failure counts
        // pollingInterval=1ms / failures=20 → max ~18 minutes — still reasonable
        long backoff = base * (1L << Math.min(failures, 20));
        return Math.min(backoff, properties.getMaxPollingInterval().toMillis());
    }

    /**
     * Cancels the current scheduled future and reschedules with an initial delay.
     * Called only from {@code runCycleSafe()} on failure.
     *
     * <p>If the service has been stopped, the reschedule is skipped
     * so no new ticks are fired after {@link #stop()}.
     *
     * <p>The retry uses {@code scheduleWithFixedDelay}, which waits for the current
     * execution to finish before scheduling the next, so executions never overlap.
     */
    private synchronized void rescheduleWithDelay(long delayMs)
    {
        // stop() may have run on another thread while this cycle was failing. Rescheduling here
        // would restart ticks after the stop. Both hold this service's lock, so stop() cannot run
        // between this check and the new schedule and cancel only the old chain.
        if (!running.get())
        {
            LOGGER.debug("Service is stopped \u2014 skipping reschedule");
            return;
        }
        if (scheduledFuture != null)
        {
            // This cancels the chain that is running this very cycle. cancel(false) does not
            // interrupt it, but it drops that chain's next tick so only one chain remains.
            scheduledFuture.cancel(false);
        }
        // After the backoff delay the new chain returns to normal pollingInterval spacing. A later
        // success does not reschedule, so this chain keeps running.
        scheduledFuture = scheduler.scheduleWithFixedDelay(
            this::runCycleSafe, delayMs, properties.getPollingInterval().toMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the continuous reindexing scheduler.
     *
     * <p>Sets {@code running} to {@code false} and cancels the scheduled future so no new
     * ticks fire. The scheduler itself remains alive and can be restarted via {@link #start()}.
     *
     * <p>Calling {@code stop()} on an already-stopped service logs a debug message and returns.
     */
    @Override
    public synchronized void stop()
    {
        // compareAndSet keeps stop idempotent under concurrent calls.
        if (!running.compareAndSet(true, false))
        {
            LOGGER.debug("Continuous reindexing service is not running \u2014 ignoring stop() call");
            return;
        }
        LOGGER.info("Stopping continuous reindexing service...");
        if (scheduledFuture != null)
        {
            // cancel(false) lets an in-flight cycle, including its catch-up chunks and sleeps, run
            // to its end; only future ticks are dropped.
            scheduledFuture.cancel(false);
        }
        LOGGER.info("Continuous reindexing service stopped");
    }

    /**
     * Stops the service and then runs {@code callback}.
     */
    @Override
    public void stop(Runnable callback)
    {
        stop();
        // The SmartLifecycle contract requires the callback to run, or context shutdown waits on
        // this bean.
        callback.run();
    }

    /** Shuts down the underlying scheduler thread on application context close. */
    public void destroy()
    {
        // Under the executor's default policy, shutdown() also drops pending periodic ticks, while
        // a running cycle continues.
        scheduler.shutdown();
        try
        {
            // Allow up to 120 seconds for any in-flight reindex cycle to complete.
            if (!scheduler.awaitTermination(120, TimeUnit.SECONDS))
            {
                LOGGER.warn("Continuous reindexing executor did not terminate within 120s, forcing shutdown");
                // shutdownNow interrupts the worker thread, for example a catch-up sleep, and
                // runCycleSafe treats that as a failure.
                scheduler.shutdownNow();
            }
        }
        catch (InterruptedException e)
        {
            scheduler.shutdownNow();
            // Restore the interrupt status for the caller.
            Thread.currentThread().interrupt();
        }
    }

    /** Whether the service is currently active. */
    @Override
    public boolean isRunning()
    {
        return running.get();
    }

    /** Whether the service should start automatically with the application context. */
    @Override
    public boolean isAutoStartup()
    {
        return autoStartup;
    }

    /**
     * Startup phase — {@link Integer#MAX_VALUE} so the service starts after all other
     * lifecycle beans.
     */
    @Override
    public int getPhase()
    {
        // The highest phase also means this bean is stopped first on context shutdown, because
        // stop order is the reverse of start order.
        return Integer.MAX_VALUE;
    }
}
