/*
 * Records the wall-clock time of each reindex cycle and job event in shared atomic fields, and
 * passes every notify event on to the injected listeners in list order. health() then reads the
 * last activity time and compares how long the jobs have been idle with the configured threshold.
 * Callers must therefore invoke a marker at each boundary for the indicator to stay UP. A listener
 * that throws a RuntimeException is logged and skipped, and the remaining listeners still run.
 */
package org.alfresco.elasticsearch.batchindexing.observability;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import org.alfresco.elasticsearch.batchindexing.config.ContinuousReindexingProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.HealthIndicator;

/**
 * Health indicator and cycle-listener dispatcher for the continuous reindex jobs.
 *
 * <p>This is a <strong>stale-progress watchdog</strong>, not a job-outcome aggregator: it reports DOWN only when no
 * activity (a job or cycle marker) has been recorded for longer than the configured stuck-threshold. Progress is
 * tracked per job/cycle via the {@code notifyJob*} / {@code notifyCycle*} markers.
 */
public class ContinuousReindexingMonitor implements HealthIndicator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ContinuousReindexingMonitor.class);

    private final ContinuousReindexingProperties properties;
    /**
     * Source of epoch millis for both stamping events and measuring idle time; the public
     * constructor supplies the system clock.
     */
    private final LongSupplier nowMillisSupplier;
    private final List<ReindexCycleListener> listeners;

    /**
     * Zero means no event has been recorded yet, which health() reports as starting instead of
     * measuring idle time.
     */
    private final AtomicLong lastActivityAtEpochMillis = new AtomicLong();
    /**
     * Set only by notifyCycleEnd and read only through its getter; health() does not use it.
     */
    private final AtomicLong lastCycleFinishedAtEpochMillis = new AtomicLong();

    public ContinuousReindexingMonitor(ContinuousReindexingProperties properties,
                                       List<ReindexCycleListener> listeners) {
        this(properties, listeners, System::currentTimeMillis);
    }

    ContinuousReindexingMonitor(ContinuousReindexingProperties properties,
                                List<ReindexCycleListener> listeners,
                                LongSupplier nowMillisSupplier) {
        this.properties = properties;
        // List.copyOf takes a snapshot that rejects null elements, so later edits to the caller's
        // list do not change who is notified.
        this.listeners = List.copyOf(Objects.requireNonNull(listeners, "listeners"));
        this.nowMillisSupplier = nowMillisSupplier;
    }

    // ----- Job/cycle markers ---------------------------------------------------------------------------------------

    public void notifyCycleStart() {
        // Each marker stamps the time before notifying listeners, so a slow or failing listener
        // does not delay the recorded activity.
        lastActivityAtEpochMillis.set(nowMillisSupplier.getAsLong());
        invokeListeners("onCycleStart", ReindexCycleListener::onCycleStart);
    }

    public void notifyCycleEnd() {
        // The clock is read once so the activity and cycle-finished stamps hold the same value.
        long now = nowMillisSupplier.getAsLong();
        lastActivityAtEpochMillis.set(now);
        lastCycleFinishedAtEpochMillis.set(now);
        invokeListeners("onCycleEnd", ReindexCycleListener::onCycleEnd);
    }

    public void notifyJobStart() {
        lastActivityAtEpochMillis.set(nowMillisSupplier.getAsLong());
        invokeListeners("onJobStart", ReindexCycleListener::onJobStart);
    }

    public void notifyJobSuccess() {
        lastActivityAtEpochMillis.set(nowMillisSupplier.getAsLong());
        invokeListeners("onJobSuccess", ReindexCycleListener::onJobSuccess);
    }

    public void notifyJobEnd() {
        lastActivityAtEpochMillis.set(nowMillisSupplier.getAsLong());
        invokeListeners("onJobEnd", ReindexCycleListener::onJobEnd);
    }

    /** Any other lifecycle event that should reset the stuck-threshold window. */
    public void recordActivity() {
        lastActivityAtEpochMillis.set(nowMillisSupplier.getAsLong());
    }

    public long getLastActivityAtEpochMillis() {
        return lastActivityAtEpochMillis.get();
    }

    public long getLastCycleFinishedAtEpochMillis() {
        return lastCycleFinishedAtEpochMillis.get();
    }

    // ----- HealthIndicator -----------------------------------------------------------------------------------------

    @Override
    public Health health() {
        long lastActivityAt = lastActivityAtEpochMillis.get();
        Duration threshold = properties.getStuckThreshold();

        if (lastActivityAt == 0L) {
            // No activity recorded yet: healthy by default, reported as "starting".
            return Health.up()
                    .withDetail("state", "starting")
                    .withDetail("stuckThreshold", threshold.toString())
                    .build();
        }

        long now = nowMillisSupplier.getAsLong();
        // Example: last activity at 1,000,000 ms and now at 1,700,000 ms gives an idle time of
        // PT11M40S.
        Duration idle = Duration.ofMillis(now - lastActivityAt);
        // The comparison is strictly greater, so with a ten-minute threshold the example above
        // reports DOWN, while an idle time of exactly PT10M still reports UP.
        if (idle.compareTo(threshold) > 0) {
            return Health.down()
                    .withDetail("state", "stuck")
                    .withDetail("lastActivityAtEpochMillis", lastActivityAt)
                    .withDetail("idle", idle.toString())
                    .withDetail("stuckThreshold", threshold.toString())
                    .build();
        }
        return Health.up()
                .withDetail("state", "progressing")
                .withDetail("lastActivityAtEpochMillis", lastActivityAt)
                .withDetail("idle", idle.toString())
                .withDetail("stuckThreshold", threshold.toString())
                .build();
    }

    private void invokeListeners(String hookName, Consumer<ReindexCycleListener> hook) {
        // Listeners run one after another on the calling thread, in the order of the copied list.
        for (ReindexCycleListener listener : listeners) {
            try {
                hook.accept(listener);
            } catch (RuntimeException ex) {
                // Cycle-listener failures must not abort the cycle; log and continue.
                LOGGER.warn("Cycle listener {} failed {}: {}", listener.getClass().getSimpleName(), hookName,
                        ex.getMessage(), ex);
            }
        }
    }
}
