/*
 * Fills in the two hooks of the paged base reader for one fixed commit-time range. getParams asks
 * for the next page number of the same range, and needMoreNodes keeps reading while pages come
 * back full. The page counter changes only inside getParams, which runs under the base reader's
 * synchronized read.
 */
package org.alfresco.reindexing.readers;

import org.alfresco.elasticsearch.db.connector.AlfrescoMetadataRepository;
import org.alfresco.elasticsearch.db.connector.NodeParams;

/**
 * Reads the nodes whose transaction commit time lies in [fromTime, toTime), page after page, until
 * a page comes back short.
 */
public class AlfrescoTimestampRangeItemReader extends AbstractAlfrescoNodeReader
{
    private final long fromTime;
    private final long toTime;
    /**
     * The next page number to request. It starts at 0 and goes up by one on each getParams call.
     */
    private int page;

    public AlfrescoTimestampRangeItemReader(AlfrescoMetadataRepository metadataRepository, long fromTime, long toTime,
                                            PageReadFailureListener pageReadFailureListener)
    {
        super(metadataRepository, pageReadFailureListener);
        this.fromTime = fromTime;
        this.toTime = toTime;
        setName("reindexByDateItemReader");
    }

    @Override
    protected NodeParams getParams()
    {
        // Post-increment: the first call asks for page 0 and leaves 1 for the next call.
        return NodeParams.searchByTimestampRange(fromTime, toTime).withPaging(page++, getPageSize());
    }

    @Override
    protected boolean needMoreNodes()
    {
        // A value of -1 before the first page forces a read, and a full page asks for another. A
        // short, empty or failed page (0) ends the reading. For example, with a page size of 1000,
        // pages of 1000, 1000 and 237 mean three pages are read. A range that holds exactly 2000
        // nodes reads a third, empty page.
        return getLastPageSize() < 0 || getLastPageSize() == getPageSize();
    }
}
