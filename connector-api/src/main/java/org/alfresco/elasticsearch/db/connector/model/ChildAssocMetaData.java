/*
 * Represents one parent-child link: the child and parent ids, a qualified name split into
 * namespace URI and local name, and an optional parent UUID. equals and hashCode use childId,
 * parentId, uri and name but not parentUuid. So two links that differ only in parentUuid count as
 * duplicates in a HashSet. asString renders uri:name through a PrefixUriMapper, and Path joins
 * these segments.
 */
package org.alfresco.elasticsearch.db.connector.model;

import java.util.Objects;

import org.alfresco.elasticsearch.db.connector.PrefixUriMapper;

public class ChildAssocMetaData
{
    private Long   childId;

    private Long   parentId;

    private String uri;
    private String name;

    private String parentUuid;

    public ChildAssocMetaData()
    {
    }

    /**
     * The ids are primitives here, so null ids cannot be passed. Use the no-arg constructor and
     * setters to leave them unset.
     */
    public ChildAssocMetaData(long childId, long parentId, String uri, String name)
    {
        this.childId = childId;
        this.parentId = parentId;
        this.uri = uri;
        this.name = name;
    }

    /**
     * Only childId is set, so parentId, uri and name stay null. With name null, asString ends in
     * ":null".
     */
    public static ChildAssocMetaData createRootNode(Long id)
    {
        final ChildAssocMetaData node = new ChildAssocMetaData();
        node.setChildId(id);
        return node;
    }

    public Long getChildId()
    {
        return childId;
    }

    public Long getParentId()
    {
        return parentId;
    }

    public String getUri()
    {
        return uri;
    }

    public String getName()
    {
        return name;
    }

    public String getParentUuid()
    {
        return parentUuid;
    }

    public void setChildId(Long childId)
    {
        this.childId = childId;
    }

    public void setParentId(Long parentId)
    {
        this.parentId = parentId;
    }

    public void setUri(String uri)
    {
        this.uri = uri;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setParentUuid(String parentUuid)
    {
        this.parentUuid = parentUuid;
    }

    public String asString(final PrefixUriMapper prefixUriMapper)
    {
        // For example, a mapper that turns the uri into "cm" with name "docs" yields "cm:docs".
        return prefixUriMapper.getUriMapping(getUri()) + ":" + getName();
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
        ChildAssocMetaData that = (ChildAssocMetaData) o;
        // parentUuid is not compared, which matches hashCode below.
        return Objects.equals(childId, that.childId)
                && Objects.equals(parentId, that.parentId)
                && Objects.equals(uri, that.uri)
                && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(childId, parentId, uri, name);
    }

    @Override
    public String toString()
    {
        // Only the two ids are shown, so links that differ in uri or name print the same.
        return "ChildAssocMetaData{" +
                "childId=" + childId +
                ", parentId=" + parentId +
                '}';
    }
}
