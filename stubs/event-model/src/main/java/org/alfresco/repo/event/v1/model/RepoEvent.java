/*
 * Stand-in for the content repository's event model: only the members that the batch indexing
 * program calls, written from its callers.
 */
package org.alfresco.repo.event.v1.model;

import java.time.ZonedDateTime;

/** An event of the repository: its data and the time it happened. */
public class RepoEvent<D extends DataAttributes<?>>
{
    private final D data;
    private final ZonedDateTime time;

    public RepoEvent(D data, ZonedDateTime time)
    {
        this.data = data;
        this.time = time;
    }

    public D getData()
    {
        return data;
    }

    public ZonedDateTime getTime()
    {
        return time;
    }

    @Override
    public String toString()
    {
        return "RepoEvent{time=" + time + ", data=" + data + '}';
    }
}
