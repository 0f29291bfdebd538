package org.alfresco.elasticsearch.db.connector;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.alfresco.elasticsearch.db.connector.model.AlfrescoNode;
import org.alfresco.elasticsearch.db.connector.model.ChildAssocMetaData;
import org.alfresco.elasticsearch.db.connector.model.TagData;

/**
 * Reads node metadata for indexing. Node and child-association queries each take a parameter
 * object from this package.
 */
public interface AlfrescoMetadataRepository
{
    List<AlfrescoNode> getAlfrescoNodes(final NodeParams nodeParams);

    Set<ChildAssocMetaData> getChildAssocMetaData(final ChildAssocParams childAssocParams);

    Map<String, TagData> getAllTags();

    Long getDBIdFromNodeRef(final String nodeRef);

    /**
     * The earliest transaction commit time (ms) of the nodes that the node query covers, or null
     * when there are none.
     */
    Long getMinCommitTimeMs();
}
