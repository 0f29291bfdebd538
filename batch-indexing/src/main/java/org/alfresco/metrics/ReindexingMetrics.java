/*
 * Records reindexing progress as Micrometer meters. There are per-step counters for nodes read,
 * filtered, skipped and retried, and per-writer counters and a timer for writes. A step duration
 * timer is tagged with both step and status. Each call looks up or registers its meter by name and
 * tags, so no meter is held in a field, and repeated calls with the same tags add to one meter.
 */
package org.alfresco.metrics;

import java.time.Duration;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

/**
 * The reindexing counters and timers, registered in Micrometer.
 */
public class ReindexingMetrics
{
    private final MeterRegistry registry;

    public ReindexingMetrics(MeterRegistry registry)
    {
        this.registry = registry;
    }

    public void incrementRead(String step)
    {
        registry.counter("alfresco.reindex.nodes.read", "step", step).increment();
    }

    public void incrementFiltered(String step)
    {
        registry.counter("alfresco.reindex.nodes.filtered", "step", step).increment();
    }

    public void incrementSkipped(String step, long count)
    {
        registry.counter("alfresco.reindex.nodes.skipped", "step", step).increment(count);
    }

    public void incrementRetried(String step)
    {
        registry.counter("alfresco.reindex.retries", "step", step).increment();
    }

    /**
     * Both counters are incremented even for a count of zero, which still registers them for that
     * writer. The timer is recorded only for a positive duration, so a call with nanos of 0 leaves
     * the timer's count unchanged.
     */
    public void recordWrite(String writer, long successes, long failures, long nanos)
    {
        Counter.builder("alfresco.reindex.nodes.written").tag("writer", writer).register(registry).increment(successes);
        Counter.builder("alfresco.reindex.nodes.write.failed").tag("writer", writer).register(registry).increment(failures);
        if (nanos > 0)
        {
            Timer.builder("alfresco.reindex.write.duration").tag("writer", writer).register(registry).record(Duration.ofNanos(nanos));
        }
    }

    public void recordStep(String step, String status, Duration duration)
    {
        Timer.builder("alfresco.reindex.step.duration").tag("step", step).tag("status", status)
                .register(registry).record(duration);
    }
}
