/*
 * Connects the writers' ChunkWriteMetricsAccumulator to ReindexingMetrics. At the end of each
 * chunk, whether it succeeded or failed, it flushes the per-label counts and write nanoseconds,
 * and the flush resets them to zero.
 */
package org.alfresco.reindexing.listeners;

import org.alfresco.metrics.ReindexingMetrics;
import org.alfresco.reindexing.writers.ChunkWriteMetricsAccumulator;
import org.springframework.batch.core.listener.ChunkListener;
import org.springframework.batch.infrastructure.item.Chunk;

/**
 * Hands what the writers recorded for a chunk to the metrics, after the chunk and after a failed one.
 */
public class WriteMetricsFlushListener implements ChunkListener<Object, Object>
{
    private final ChunkWriteMetricsAccumulator accumulator;
    private final ReindexingMetrics reindexingMetrics;

    public WriteMetricsFlushListener(ChunkWriteMetricsAccumulator accumulator, ReindexingMetrics reindexingMetrics)
    {
        this.accumulator = accumulator;
        this.reindexingMetrics = reindexingMetrics;
    }

    @Override
    public void afterChunk(Chunk<Object> chunk)
    {
        // The accumulator is shared across threads, so one flush can also carry values that
        // another thread's chunk recorded. Each value is still handed on only once, since
        // sumThenReset clears it.
        accumulator.flushTo(reindexingMetrics);
    }

    @Override
    public void onChunkError(Exception exception, Chunk<Object> chunk)
    {
        // Flushing on error as well means a failed chunk's counts, failed writes included, are not
        // held back until a later chunk.
        accumulator.flushTo(reindexingMetrics);
    }
}
