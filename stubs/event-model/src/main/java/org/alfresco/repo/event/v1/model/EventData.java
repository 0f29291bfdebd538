/*
 * Stand-in for the content repository's event model: only the members that the batch indexing
 * program calls, written from its callers.
 */
package org.alfresco.repo.event.v1.model;

/** Event data that holds one resource. */
public class EventData<R> implements DataAttributes<R>
{
    private final R resource;

    public EventData(R resource)
    {
        this.resource = resource;
    }

    @Override
    public R getResource()
    {
        return resource;
    }

    @Override
    public String toString()
    {
        return "EventData{resource=" + resource + '}';
    }
}
