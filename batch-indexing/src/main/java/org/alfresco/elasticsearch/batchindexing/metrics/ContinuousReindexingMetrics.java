/*
 * Publishes the continuous-reindexing monitor's two liveness timestamps as Micrometer gauges. All
 * the work happens in the constructor, so creating the object once with a registry is all that is
 * needed.
 */
package org.alfresco.elasticsearch.batchindexing.metrics;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import org.alfresco.elasticsearch.batchindexing.observability.ContinuousReindexingMonitor;

/**
 * Registers Micrometer {@link Gauge} meters exposing the scheduler's liveness timestamps.
 */
public class ContinuousReindexingMetrics {

  public ContinuousReindexingMetrics(ContinuousReindexingMonitor monitor, MeterRegistry registry) {
    // A gauge reads the monitor's getter each time it is sampled, so values are pulled live and
    // never cached here. Comparing this value with the current time shows whether the scheduler
    // has stalled.
    Gauge.builder(
            "alfresco.reindex.continuous.last.activity.timestamp",
            monitor,
            ContinuousReindexingMonitor::getLastActivityAtEpochMillis)
        .description(
            "Epoch milliseconds of the last sign of life from the continuous reindexing scheduler"
                + " (cycle start, cycle finish, or committed chunk). Zero means no cycle has run yet.")
        .register(registry);

    // This gauge moves only when a cycle finishes, so during a long cycle it can lag behind the
    // activity gauge.
    Gauge.builder(
            "alfresco.reindex.continuous.last.cycle.finished.timestamp",
            monitor,
            ContinuousReindexingMonitor::getLastCycleFinishedAtEpochMillis)
        .description(
            "Epoch milliseconds when the continuous reindexing scheduler last finished a cycle."
                + " Zero means no cycle has finished yet.")
        .register(registry);
  }
}
