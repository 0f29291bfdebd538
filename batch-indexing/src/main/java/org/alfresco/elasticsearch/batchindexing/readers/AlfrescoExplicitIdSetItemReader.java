/*
 * Sorts the given node IDs once, then hands them out in consecutive ascending slices as ID-search
 * parameters. A cursor shared by getParams and needMoreNodes advances with each slice until every
 * ID has been returned.
 */
package org.alfresco.elasticsearch.batchindexing.readers;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.alfresco.elasticsearch.db.connector.AlfrescoMetadataRepository;
import org.alfresco.elasticsearch.db.connector.NodeParams;
import org.alfresco.reindexing.readers.AbstractAlfrescoNodeReader;
import org.alfresco.reindexing.readers.PageReadFailureListener;
import org.springframework.util.ClassUtils;

/**
 * Alfresco reader that walks a fixed, explicitly provided set of node IDs in ascending order, one page at a time.
 */
public class AlfrescoExplicitIdSetItemReader extends AbstractAlfrescoNodeReader {

    private final List<Long> sortedIds;
    /**
     * Index of the first ID not yet returned; it only moves forward.
     */
    private int nextIndex;

    public AlfrescoExplicitIdSetItemReader(AlfrescoMetadataRepository metadataRepository, Set<Long> ids) {
        this(metadataRepository, ids, null);
    }

    public AlfrescoExplicitIdSetItemReader(AlfrescoMetadataRepository metadataRepository,
                                           Set<Long> ids,
                                           PageReadFailureListener pageReadFailureListener) {
        super(metadataRepository, pageReadFailureListener);
        this.sortedIds = ids.stream().sorted().collect(Collectors.toUnmodifiableList());
        setName(ClassUtils.getShortName(AlfrescoExplicitIdSetItemReader.class));
    }

    @Override
    protected NodeParams getParams() {
        var pageSize = getPageSize();
        // A zero page size would leave the cursor in place forever, and a negative one would make
        // subList fail.
        if (pageSize <= 0) {
            throw new IllegalStateException("pageSize must be greater than zero but was " + pageSize);
        }
        // Example: IDs {7,3,9,1,5} with page size 2 yield [1,3], [5,7], then [9], after which
        // nextIndex equals 5 and needMoreNodes is false.
        var end = Math.min(nextIndex + pageSize, sortedIds.size());
        var page = Set.copyOf(sortedIds.subList(nextIndex, end));
        nextIndex = end;
        return NodeParams.searchByIds(page);
    }

    @Override
    protected boolean needMoreNodes() {
        // An empty ID set makes this false from the start.
        return nextIndex < sortedIds.size();
    }
}
