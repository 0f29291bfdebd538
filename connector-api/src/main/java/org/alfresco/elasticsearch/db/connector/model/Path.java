/*
 * An ordered chain of ChildAssocMetaData segments, rendered as a slash-separated path. add pushes
 * each segment onto the front, so the collection constructor reverses its input: [c, p, root] is
 * stored as [root, p, c]. asString renders each segment as mapped uri:name, and asStringNoPrefix
 * uses names alone. Equality and hashing compare the segments as ordered lists.
 */
package org.alfresco.elasticsearch.db.connector.model;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

import org.alfresco.elasticsearch.db.connector.PrefixUriMapper;

public class Path
{
    private ArrayDeque<ChildAssocMetaData> nodeMetadata;

    public Path()
    {
        nodeMetadata = new ArrayDeque<>();
    }

    public Path(final Collection<ChildAssocMetaData> nodeMetadata)
    {
        this();
        nodeMetadata.forEach(this::add);
    }

    public void add(ChildAssocMetaData childAssocMetaData)
    {
        // Segments added later come first, so add each ancestor after its child to get a
        // root-first path.
        nodeMetadata.addFirst(childAssocMetaData);
    }

    public boolean isEmpty()
    {
        return nodeMetadata.isEmpty();
    }

    public ArrayDeque<ChildAssocMetaData> getNodeMetadata()
    {
        // This returns the live deque, so changes to it change this path and its equality.
        return nodeMetadata;
    }

    public String asString(final PrefixUriMapper prefixUriMapper)
    {
        // An empty path renders as "/". Segments cm:a then cm:b render as "/cm:a/cm:b".
        return "/" + nodeMetadata.stream().map(childAssocMetaData -> childAssocMetaData.asString(prefixUriMapper))
                                          .collect(Collectors.joining("/"));
    }

    @Override
    public String toString()
    {
        return "Path: [" + nodeMetadata.toString() + "]";
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        Path path = (Path) o;
        // ArrayDeque does not override equals, so both deques are copied to lists to compare their
        // elements in order.
        return Objects.equals(nodeMetadata.stream().toList(), path.nodeMetadata.stream().toList());
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(nodeMetadata.stream().toList());
    }

    public String asStringNoPrefix()
    {
        return "/" + nodeMetadata.stream().map(ChildAssocMetaData::getName).collect(Collectors.joining("/"));
    }
}
