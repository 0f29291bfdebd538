package org.alfresco.reindexing.readers;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.alfresco.elasticsearch.db.connector.AlfrescoMetadataRepository;
import org.alfresco.elasticsearch.db.connector.NodeParams;
import org.alfresco.elasticsearch.db.connector.model.AlfrescoNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.infrastructure.item.support.AbstractItemCountingItemStreamItemReader;

/**
 * Reads nodes page by page: while the buffer is empty and {@link #needMoreNodes()} holds, the
 * repository is asked for the page that {@link #getParams()} describes. Reads are synchronized, so
 * a multi-threaded step can share one reader.
 */
public abstract class AbstractAlfrescoNodeReader extends AbstractItemCountingItemStreamItemReader<AlfrescoNode>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractAlfrescoNodeReader.class);

    private final AlfrescoMetadataRepository metadataRepository;
    private final PageReadFailureListener pageReadFailureListener;
    private final Deque<AlfrescoNode> buffer = new ArrayDeque<>();
    private int pageSize = 1000;
    private int lastPageSize = -1;

    protected AbstractAlfrescoNodeReader(AlfrescoMetadataRepository metadataRepository,
                                         PageReadFailureListener pageReadFailureListener)
    {
        this.metadataRepository = metadataRepository;
        this.pageReadFailureListener = pageReadFailureListener;
    }

    /** The query of the next page. */
    protected abstract NodeParams getParams();

    /** Whether another page should be read once the buffer is empty. */
    protected abstract boolean needMoreNodes();

    @Override
    public synchronized AlfrescoNode read() throws Exception
    {
        return super.read();
    }

    @Override
    protected AlfrescoNode doRead()
    {
        while (buffer.isEmpty() && needMoreNodes())
        {
            NodeParams params = getParams();
            List<AlfrescoNode> page;
            try
            {
                page = metadataRepository.getAlfrescoNodes(params);
            }
            catch (RuntimeException e)
            {
                // A failed page ends the reading; the listener keeps what it covered.
                lastPageSize = 0;
                LOGGER.error("[{}] Failed to read the page {}; no further page is read", getName(), params, e);
                if (pageReadFailureListener != null)
                {
                    pageReadFailureListener.onPageReadFailure(getName(), params, e);
                }
                throw e;
            }
            lastPageSize = page.size();
            buffer.addAll(page);
        }
        return buffer.poll();
    }

    @Override
    protected void doOpen()
    {
        buffer.clear();
        lastPageSize = -1;
    }

    @Override
    protected void doClose()
    {
        buffer.clear();
    }

    /** The size of the last page read, 0 after a failed page, -1 before the first. */
    protected int getLastPageSize()
    {
        return lastPageSize;
    }

    public int getPageSize()
    {
        return pageSize;
    }

    public void setPageSize(int pageSize)
    {
        this.pageSize = pageSize;
    }
}
