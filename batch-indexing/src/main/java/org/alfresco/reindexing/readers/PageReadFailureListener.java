package org.alfresco.reindexing.readers;

import org.alfresco.elasticsearch.db.connector.NodeParams;

/**
 * Told when a reader fails to read a page of nodes from the repository database.
 */
public interface PageReadFailureListener
{
    void onPageReadFailure(String readerName, NodeParams params, Throwable cause);
}
