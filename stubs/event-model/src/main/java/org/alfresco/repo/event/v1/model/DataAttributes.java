/*
 * Stand-in for the content repository's event model: only the members that the batch indexing
 * program calls, written from its callers.
 */
package org.alfresco.repo.event.v1.model;

/** The data part of an event, carrying the resource it is about. */
public interface DataAttributes<R>
{
    R getResource();
}
