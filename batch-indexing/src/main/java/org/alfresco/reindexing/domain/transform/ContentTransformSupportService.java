package org.alfresco.reindexing.domain.transform;

import org.alfresco.reindexing.model.ReindexingEvent;
import org.alfresco.reindexing.processors.AlfrescoNodeProcessor;
import org.alfresco.repo.event.v1.model.ContentInfo;
import org.alfresco.repo.event.v1.model.NodeResource;

/**
 * Says which events have content whose text is to be fetched and indexed.
 */
public class ContentTransformSupportService
{
    /**
     * True for a live node whose content has a mimetype and a size above zero.
     */
    public boolean isContentTransformSupported(ReindexingEvent event)
    {
        NodeResource node = event.getData() == null ? null : event.getData().getResource();
        if (node == null || AlfrescoNodeProcessor.DELETED_NODE_TYPE.equals(node.getNodeType()))
        {
            return false;
        }
        ContentInfo content = node.getContent();
        return content != null && content.getMimeType() != null
                && content.getSizeInBytes() != null && content.getSizeInBytes() > 0;
    }
}
