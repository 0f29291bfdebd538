package org.alfresco.reindexing.writers;

import org.alfresco.reindexing.model.ReindexingEvent;
import org.springframework.batch.infrastructure.item.Chunk;
import org.springframework.batch.infrastructure.item.ItemWriter;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Writes the repository descriptor node into the index like any node, through the {@code writer}
 * bean. It is the writer of the first step of the node jobs.
 */
public class RepositoryDescriptorItemWriter implements ItemWriter<ReindexingEvent>
{
    private final ItemWriter<ReindexingEvent> writer;

    public RepositoryDescriptorItemWriter(@Qualifier("writer") final ItemWriter<ReindexingEvent> writer)
    {
        this.writer = writer;
    }

    @Override
    public void write(Chunk<? extends ReindexingEvent> chunk) throws Exception
    {
        writer.write(chunk);
    }
}
