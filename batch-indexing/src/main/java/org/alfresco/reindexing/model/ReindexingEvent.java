/*
 * Pairs a RepoEvent for a node resource with the node's database id, which the path writer uses to
 * look up parent associations. The getters read through to the wrapped event.
 */
package org.alfresco.reindexing.model;

import java.time.ZonedDateTime;

import org.alfresco.repo.event.v1.model.EventData;
import org.alfresco.repo.event.v1.model.NodeResource;
import org.alfresco.repo.event.v1.model.RepoEvent;

/**
 * One node's event as the processor hands it to the writers, with the node's database id.
 */
public class ReindexingEvent
{
    private final RepoEvent<EventData<NodeResource>> repoEvent;
    /**
     * Boxed. The path writer reads it into a primitive long to query parent associations.
     */
    private final Long nodeDbId;

    public ReindexingEvent(RepoEvent<EventData<NodeResource>> repoEvent, Long nodeDbId)
    {
        this.repoEvent = repoEvent;
        this.nodeDbId = nodeDbId;
    }

    public RepoEvent<EventData<NodeResource>> getRepoEvent()
    {
        return repoEvent;
    }

    /**
     * AlfrescoNodeProcessor always sets both the event and its data, so events for deleted nodes
     * carry a resource here too.
     */
    public EventData<NodeResource> getData()
    {
        return repoEvent.getData();
    }

    /**
     * For events built by AlfrescoNodeProcessor, this is the node's timestamp in UTC.
     */
    public ZonedDateTime getTime()
    {
        return repoEvent.getTime();
    }

    public Long getNodeDbId()
    {
        return nodeDbId;
    }

    @Override
    public String toString()
    {
        return "ReindexingEvent{nodeDbId=" + nodeDbId + ", repoEvent=" + repoEvent + '}';
    }
}
