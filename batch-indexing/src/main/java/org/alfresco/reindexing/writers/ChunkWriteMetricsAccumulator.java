package org.alfresco.reindexing.writers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import org.alfresco.metrics.ReindexingMetrics;

/**
 * Collects what the writers record for a chunk, per writer label, until it is flushed into
 * {@link ReindexingMetrics}. Each value is handed on once.
 */
public class ChunkWriteMetricsAccumulator
{
    private final Map<String, LongAdder[]> byLabel = new ConcurrentHashMap<>();

    public void recordCount(String label, long successes, long failures)
    {
        LongAdder[] values = values(label);
        values[0].add(successes);
        values[1].add(failures);
    }

    public void recordDuration(String label, long nanos)
    {
        values(label)[2].add(nanos);
    }

    public void flushTo(ReindexingMetrics metrics)
    {
        byLabel.forEach((label, values) -> metrics.recordWrite(label,
                values[0].sumThenReset(), values[1].sumThenReset(), values[2].sumThenReset()));
    }

    private LongAdder[] values(String label)
    {
        return byLabel.computeIfAbsent(label, l -> new LongAdder[] { new LongAdder(), new LongAdder(), new LongAdder() });
    }
}
