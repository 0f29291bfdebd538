/*
 * Stand-in for the content repository's event model: only the members that the batch indexing
 * program calls, written from its callers.
 */
package org.alfresco.repo.event.v1.model;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * A node as an event carries it: id is the node uuid, nodeType and aspect names are prefixed
 * (such as cm:content), properties are keyed by prefixed name.
 */
public class NodeResource
{
    private String id;
    private String name;
    private String nodeType;
    private Set<String> aspectNames;
    private Map<String, Serializable> properties;
    private ContentInfo content;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getNodeType()
    {
        return nodeType;
    }

    public void setNodeType(String nodeType)
    {
        this.nodeType = nodeType;
    }

    public Set<String> getAspectNames()
    {
        return aspectNames;
    }

    public void setAspectNames(Set<String> aspectNames)
    {
        this.aspectNames = aspectNames;
    }

    public Map<String, Serializable> getProperties()
    {
        return properties;
    }

    public void setProperties(Map<String, Serializable> properties)
    {
        this.properties = properties;
    }

    public ContentInfo getContent()
    {
        return content;
    }

    public void setContent(ContentInfo content)
    {
        this.content = content;
    }

    @Override
    public String toString()
    {
        return "NodeResource{id=" + id + ", name=" + name + ", nodeType=" + nodeType + '}';
    }
}
