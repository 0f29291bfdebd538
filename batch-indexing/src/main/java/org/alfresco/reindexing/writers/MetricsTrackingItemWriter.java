package org.alfresco.reindexing.writers;

import org.alfresco.reindexing.model.ReindexingEvent;
import org.springframework.batch.infrastructure.item.Chunk;
import org.springframework.batch.infrastructure.item.ItemWriter;

/**
 * Times each write of its delegate and records the duration under its label. Success and failure
 * counts are recorded by the delegates themselves, so nothing is counted twice.
 */
public class MetricsTrackingItemWriter implements ItemWriter<ReindexingEvent>
{
    private final ItemWriter<ReindexingEvent> delegate;
    private final ChunkWriteMetricsAccumulator accumulator;
    private final String label;

    public MetricsTrackingItemWriter(ItemWriter<ReindexingEvent> delegate, ChunkWriteMetricsAccumulator accumulator,
            String label)
    {
        this.delegate = delegate;
        this.accumulator = accumulator;
        this.label = label;
    }

    @Override
    public void write(Chunk<? extends ReindexingEvent> chunk) throws Exception
    {
        long start = System.nanoTime();
        try
        {
            delegate.write(chunk);
        }
        finally
        {
            accumulator.recordDuration(label, System.nanoTime() - start);
        }
    }
}
