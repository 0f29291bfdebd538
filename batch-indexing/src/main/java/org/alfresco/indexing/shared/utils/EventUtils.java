package org.alfresco.indexing.shared.utils;

import org.alfresco.reindexing.model.ReindexingEvent;

/**
 * Helpers for reading the event that the processor hands to the writers.
 */
public final class EventUtils
{
    private EventUtils()
    {
    }

    /**
     * The event time (the node's commit time) in epoch milliseconds.
     */
    public static long getEventTimestamp(ReindexingEvent event)
    {
        return event.getTime().toInstant().toEpochMilli();
    }
}
